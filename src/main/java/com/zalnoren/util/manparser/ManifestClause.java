package com.zalnoren.util.manparser;

import com.zalnoren.util.meta.TypedValue;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;
import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;

/**
 * Defines the attributes and directives for a single manifest clause.
 */
public class ManifestClause {

    /**
     * The name that is valid for the clause.
     */
    private final String clause;

    /**
     * Unprocessed attributes-directives.
     */
    private final String raw;

    /**
     * The parameters with which the clause is defined.
     */
    protected AttributePair[] parameters;

    /**
     * The directives with which the clause is defined.
     */
    protected AttributePair[] directives;

    private static final String DEPLOYED_VERSION = "deployed-version";
    /**
     * Checked in this order when matching, so bundle-version is tried before version.
     */
    private static final String[] VERSION_ATTRIBUTES = {
        "bundle-version",
        "version"};

    /**
     * Constructor with simple arrays as input parameters.
     * 
     * @param clause the clause name.
     * @param parameters the parameters with which the clause is defined.
     * @param directives the directives with which the clause is defined.
     * @param raw the original attribute-directive list string, used in error reporting
     */
    ManifestClause(String clause, AttributePair[] parameters, AttributePair[] directives, String raw) {
        this.clause = clause;
        this.parameters = parameters;
        this.directives = directives;
        this.raw = raw;
    }

    /**
     * Constructor with {@link List} objects for the clause arrays.
     * 
     * @param clause the clause name
     * @param paramKeys list of parameter keys
     * @param paramValues list of parameter values
     * @param dirKeys list of directive keys
     * @param dirValues list of directive values
     * @param raw the original attribute-directive list string, used in error reporting
     */
    ManifestClause(String clause, List<String> paramKeys, List<Object> paramValues, List<String> dirKeys, List<String> dirValues, String raw) {
        this.clause = clause;

        // Keys and values are parallel lists; each values list needs at least as many entries as
        // its keys, and extra values are ignored.
        parameters = new AttributePair[paramKeys.size()];
        directives = new AttributePair[dirKeys.size()];
        ListIterator<String> it1 = paramKeys.listIterator();
        ListIterator<Object> it2 = paramValues.listIterator();
        int j = 0;
        while (it1.hasNext()) {
            parameters[j++] = new AttributePair(it1.next(), it2.next());
        }

        it1 = dirKeys.listIterator();
        ListIterator<String> i2 = dirValues.listIterator();
        j = 0;
        while (it1.hasNext()) {
            directives[j++] = new AttributePair(it1.next(), i2.next());
        }

        this.raw = raw;
    }

    // leaves parameters and directives to be filled in by subclasses
    ManifestClause(String clause, String raw) {
        // parameters and directives stay null here; the accessors below throw NullPointerException
        // until they are assigned.
        this.clause = clause;
        this.raw = raw;
    }

    /**
     * Returns the clause name.
     * 
     * @return the clause name
     */
    public String getClause() {
        return clause;
    }

    /**
     * Returns all attributes for the clause.
     * 
     * @return {@link AttributePair} array with the attributes
     */
    public AttributePair[] getAttributes() {
        return parameters;
    }

    /**
     * Returns all directives for the clause.
     * 
     * @return {@link AttributePair} array with the directives
     */
    public AttributePair[] getDirectives() {
        return directives;
    }

    /**
     * Returns the value for the specified attribute.
     * 
     * @param name the attribute name
     * @return the value for the specified attribute or <code>null</code> if not available
     */
    public Object getAttribute(String name) {
        // If a key repeats, the first pair with that name wins.
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].key.equals(name)) {
                return parameters[i].value;
            }
        }
        return null;
    }

    /**
     * Returns the value for the specified attribute.
     * 
     * @param name the attribute name
     * @return the String representation of the attribute value or <code>null</code> if not available
     */
    public String getAttributeAsString(String name) {
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].key.equals(name)) {
                // A value that is not a String makes this throw ClassCastException.
                return (String) parameters[i].value;
            }
        }
        return null;
    }

    /**
     * Returns the value for the specified directive.
     * 
     * @param name the directive name
     * @return the String representation of the directive value or <code>null</code> if not available
     */
    public String getDirective(String name) {
        for (int i = 0; i < directives.length; i++) {
            if (directives[i].key.equals(name)) {
                return (String) directives[i].value;
            }
        }
        return null;
    }

    /**
     * Returns whether the specified attribute is available.
     * 
     * @param name the attribute name whose status is requested
     * @return <code>true</code> if it is present or <code>false</code> otherwise
     */
    public boolean hasAttribute(String name) {
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].key.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the specified directive is available.
     * 
     * @param name the directive name whose status is requested
     * @return <code>true</code> if it is present or <code>false</code> otherwise
     */
    public boolean hasDirective(String name) {
        for (int i = 0; i < directives.length; i++) {
            if (directives[i].key.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of attributes and directives for the clause.
     * 
     * @return the sum of attributes and directives
     */
    public int size() {
        return parameters.length + directives.length;
    }

    /**
     * Returns the number of attributes defined for the clause.
     * 
     * @return number of attributes
     */
    public int attributeCount() {
        return parameters.length;
    }

    /**
     * Returns the number of directives defined for the clause.
     * 
     * @return number of directives
     */
    public int directiveCount() {
        return directives.length;
    }

    /**
     * Static method which matches the capability <code>c</code> with the given requirement <code>r</code>.
     * 
     * @param c the capability
     * @param r the requirement
     * @return <code>true</code> if <code>c</code> satisfies <code>r</code> or <code>false</code> otherwise.
     */
    public static boolean match(Requirement r, Capability c) {
        return match(r, c, false, false);
    }

    /**
     * Static method which matches the capability <code>c</code> with the given requirement <code>r</code>.
     * 
     * @param c the capability
     * @param r the requirement
     * @param strictVers if <code>false</code> a capability version higher than the required version also matches,
     *        otherwise the versions must be equal
     * @param skipFilter if <code>true</code> the filter of the Requirement <code>r</code> will not be checked.
     * @return <code>true</code> if <code>c</code> satisfies <code>r</code> or <code>false</code> otherwise.
     */
    public static boolean match(Requirement r, Capability c, boolean strictVers, boolean skipFilter) {
        Map<String, Object> ca = null;

        //In case the capability has a directive 'effective' its value should equal to 'resolve'
        //in order to match the requirement.
        Map<String, String> cdirs = c.getDirectives();
        // A capability without an effective directive is treated as effective at resolve time.
        if (cdirs != null) {
            String effective = cdirs.get("effective"); //$NON-NLS-1$
            if (effective != null) {
                if (!effective.equals("resolve")) { //$NON-NLS-1$
                    return false;
                }
            }
        }

        if (!skipFilter) {
            //First try to do a match using the filter if available.
            Map<String, String> rdirs = r.getDirectives();
            String filter = null;
            if (rdirs != null) {
                filter = rdirs.get("filter"); //$NON-NLS-1$
            }
            ca = c.getAttributes();
            // When the requirement has a filter, the filter alone decides; the attribute
            // comparison below is skipped.
            if (filter != null) {
                try {
                    //Prefer the bundle context's filter implementation when one is available.
                    Bundle bundle = FrameworkUtil.getBundle(ManifestClause.class);
                    BundleContext bundleContext = (bundle != null) ? bundle.getBundleContext() : null;
                    return (bundleContext != null) ? (bundleContext.createFilter(filter).matches(ca)) : FrameworkUtil.createFilter(filter).matches(ca);
                } catch (Exception e) {
                    //TODO log E! Unsupported filter syntax '...' and consider the capability does not match.
                    return false;
                }
            }
        }

        // Reuses the attributes already read for the filter check.
        ca = (ca != null) ? ca : c.getAttributes();
        Map<String, Object> attr = r.getAttributes();

        if (attr != null) {
            // A non-empty requirement never matches a capability without attributes; an empty
            // requirement matches even then.
            if ((ca != null) && ((!ca.isEmpty()) || (attr.isEmpty()))) {
                // Iterate over all specified attributes of the requirement.
                for (Map.Entry<String, Object> entry : attr.entrySet()) {
                    String key = entry.getKey();
                    Object expVal = entry.getValue();

                    // Version attributes are compared as versions; everything else with equals
                    // against the capability value.
                    boolean isVersEntry = (key.equals("bundle-version")) || (key.equals("version")) || (key.equals(DEPLOYED_VERSION)); //$NON-NLS-1$
                    if (!isVersEntry) {
                        if (!expVal.equals(ca.get(key))) {
                            return false;
                        }
                    } else {
                        //Try a single Version first and fall back to a VersionRange
                        Version v = null;
                        VersionRange vr = null;
                        // A single version is tried first; a range such as "[1.0,2.0)" fails that
                        // parse and is read as a VersionRange. A value that parses as neither is
                        // skipped.
                        try {
                            v = (Version) (expVal instanceof Version ? expVal : expVal instanceof String ? TypedValue.getVersion((String) expVal)
                                                                    : TypedValue.getVersion(expVal.toString()));
                        } catch (Exception e) {
                            try {
                                vr = new VersionRange(expVal.toString());
                            } catch (Exception e2) {
                                //TODO log E! Unsupported value for '...' attributess.
                                continue;
                            }
                        }

                        //check that the capability satisfy the version part of the requirement
                        boolean found = false;
                        // Looks at bundle-version, then version; a capability value that does not
                        // parse is skipped, and either one satisfying the requirement is enough.
                        for (int i = 0; i < VERSION_ATTRIBUTES.length; i++) {
                            Object cver = ca.get(VERSION_ATTRIBUTES[i]);
                            if (cver != null) {
                                Version vt = null;
                                try {
                                    vt = (Version) (cver instanceof Version ? cver
                                                                            : cver instanceof String ? TypedValue.getVersion((String) cver)
                                                                                                                    : TypedValue.getVersion(cver.toString()));
                                } catch (Exception e) {
                                  //TODO log W! Ignoring invalid value in 'bundle-version' or 'version' of Capability: '...' 
                                    continue;
                                }
                                // Non-strict, the required version is a minimum: required 1.0
                                // matches capability 1.2; strict needs equality. A required range
                                // must include the capability version.
                                if ((v != null) && ((!strictVers && v.compareTo(vt) < 0) || (v.equals(vt)))) {
                                    found = true;
                                } else if (vr != null && vr.includes(vt)) {
                                    found = true;
                                }
                                if (found) {
                                    break;
                                }
                            }
                        }

                        // Also reached when the capability has neither version attribute.
                        if (!found) {
                            //TODO log I! Version constraint: '...' does not match any Capability of: '...'
                            return false;
                        }
                    }
                }
            } else {
                // the capability has no attributes to match against
                return false;
            }
        }

        return true;
    }

    private String fixJVMName(String ee) {
        // Only an exact, case-insensitive "J2SE" is renamed; longer combined names keep it.
        return "J2SE".equalsIgnoreCase(ee) ? "JavaSE" : ee;
    }

    /**
     * Builds an LDAP filter in the <code>osgi.ee</code> namespace from the raw execution environment string.
     * 
     * @return the filter string
     */
    String generateEEFilter() {
        String eeConst = "osgi.ee";
        String versConst = "version";

        String ee1 = null, vers1 = null, ee2 = null, vers2 = null;
        // Splits the raw text at the first '/' into two parts, then each part at its first '-'
        // into name and version; e.g. "CDC-1.0/Foundation-1.0" gives CDC and Foundation, each with
        // version 1.0.
        int ind = raw.indexOf('/');

        // raw must be non-null here.
        String raw1 = ind != -1 ? raw.substring(0, ind).trim() : raw, raw2 = ind != -1 ? raw.substring(ind + 1).trim() : null;
        // first handle parts with '-'
        ind = raw1.indexOf('-');
        ee1 = ind != -1 ? raw1.substring(0, ind).trim() : raw1;
        vers1 = ind != -1 ? raw1.substring(ind + 1).trim() : null;
        if (raw2 != null) {
            ind = raw2.indexOf('-');
            ee2 = ind != -1 ? raw2.substring(0, ind).trim() : raw2;
            vers2 = ind != -1 ? raw2.substring(ind + 1).trim() : null;
        }

        String ee = null, vers = null;
        // A missing version counts as proper; only a present but unparseable one does not.
        boolean proper1 = isProperVersion(vers1), proper2 = isProperVersion(vers2);
        String fallbackEE = raw1 + (raw2 != null ? '/' + raw2 : "");
        // With no valid version anywhere, the whole raw text becomes the EE name.
        if (!proper1 && !proper2) {
            ee = fallbackEE; // all go into a single filter string
        } else {
            // A part whose version does not parse keeps its full text as name and contributes no
            // version.
            if (!proper1) {
                ee1 = raw1;
                vers1 = null;
            }
            if (!proper2) {
                ee2 = raw2;
                vers2 = null;
            }
            String normalEE = ee1 + (ee2 != null ? '/' + ee2 : "");
            // Only the second part carries a version.
            if (vers1 == null) {
                if (!proper2) {
                    ee = fallbackEE;
                } else {
                    ee = normalEE;
                    vers = vers2;
                }
            } else if (vers2 == null) {
                if (!proper1) {
                    ee = fallbackEE;
                } else {
                    ee = normalEE;
                    vers = vers1;
                }
            } else if (!TypedValue.getVersion(vers1).equals(TypedValue.getVersion(vers2))) {
                ee = fallbackEE;
            } else {
                // when we get here both vers1 && vers2 are provided and are valid. The other cases may leave them null
                ee = normalEE;
                vers = vers1;
            }
        }

        ee = fixJVMName(ee);

        // E.g. "J2SE-1.5" yields "(&(osgi.ee=JavaSE)(version=1.5))"; without a version only the
        // name is tested.
        if (vers == null) {
            return "(" + eeConst + '=' + ee + ')';
        }
        return "(&(" + eeConst + '=' + ee + ")(" + versConst + '=' + vers + "))"; //$NON-NLS-1$
    }

    /**
     * Checks whether the given string is <code>null</code> or a valid version.
     * 
     * @param vers the version string
     * @return <code>true</code> if it is <code>null</code> or a valid version, <code>false</code> otherwise
     */
    private boolean isProperVersion(String vers) {
        // A part without '-' has no version to check.
        if (vers == null) {
            return true; // null is OK
        }
        try {
            new Version(vers); // this may fail if we supply gibberish
            return true;
        } catch (IllegalArgumentException ignore) {
            return false;
        }
    }

    /**
     * Returns the raw String representation of the clause.
     * 
     * @return the raw version if available or an empty String otherwise
     */
    @Override
    public String toString() {
        return raw == null ? "" : raw; //$NON-NLS-1$
    }
}
