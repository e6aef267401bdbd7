/*
 * Wraps a parsed manifest clause or a whole header as an OSGi Capability and Requirement, so that
 * ManifestClause.match can compare two entries. The clause constructors copy the clause's
 * attributes and directives into hash tables. The header constructors instead build one LDAP
 * "filter" directive, OR-ing the filters of several clauses for the osgi.native and osgi.ee
 * namespaces. toString gives the header text for header-built entries, and the clause's raw text
 * otherwise.
 */
package com.zalnoren.util.manparser;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;

/**
 * Representation of a manifest clause or header that implements
 * <code>org.osgi.resource.Capability</code> and <code>org.osgi.resource.Requirement</code> so that instances
 * can be passed to the matching logic.
 * 
 * @see ManifestHeader
 * @see ManifestClause
 */
public class ManifestEntry implements Capability, Requirement {

    /**
     * Hashtable rejects null keys and values, so a clause attribute or directive whose value is
     * null makes the constructors throw NullPointerException.
     */
    private final Map<String, Object> attributes = new Hashtable<String, Object>(2);
    private final Map<String, String> directives = new Hashtable<String, String>(1);

    private String namespace;
    private Resource res;
    private ManifestClause clause;
    private String repr;

    ManifestEntry(ManifestClause clause, Resource res, String namespace) {
        this.res = res;
        this.namespace = namespace;
        this.clause = clause;
        this.repr = null;
        // The clause name is stored under the namespace key before the loop runs, so an attribute
        // with the same key as the namespace replaces it.
        attributes.put(namespace, clause.getClause());
        AttributePair[] attrs = clause.getAttributes();
        AttributePair[] dirs = clause.getDirectives();
        for (int i = 0; i < attrs.length; i++) {
            attributes.put(attrs[i].key, attrs[i].value);
        }
        for (int i = 0; i < dirs.length; i++) {
            directives.put(dirs[i].key, (String) dirs[i].value);
        }
    }

    /**
     * For any namespace other than these two, neither initializer runs: the maps stay empty and
     * namespace, res, clause and repr stay null.
     */
    ManifestEntry(ManifestHeader header, Resource r, String namespace) {
        if ("osgi.native".equals(namespace)) {
            initNativeHeader(header, r);
        } else if ("osgi.ee".equals(namespace)) {
            initEEHeader(header, r);
        }
    }

    void initNativeHeader(ManifestHeader nativeHeader, Resource r) {
        res = r;
        namespace = "osgi.native";
        repr = nativeHeader.toString();
        clause = null;
        List<ManifestClause> clauses = nativeHeader.getClauses();
        final int size = clauses.size();
        boolean isEmpty = true;
        StringBuffer sb = new StringBuffer();
        if (clauses.size() > 1) {
            sb.append("(|");
        }
        for (int i = 0; i < clauses.size(); i++) {
            NativeClause nc = (NativeClause) clauses.get(i);
            // An optional clause never adds to the filter; it only marks the whole requirement
            // optional when it is the last clause.
            if (nc.isOptionalClause()) {
                if (i == clauses.size() - 1) {
                    directives.put("resolution", "optional");
                }
            } else {
                String inner = nc.generateFilter();
                if (inner != null) {
                    sb.append(inner);
                    isEmpty = false;
                }
            }
        }
        if (size > 1) {
            sb.append(')');
        }

        // the filter is only set when at least one clause contributed to it
        if (!isEmpty && sb.length() > 3) {
            directives.put("filter", sb.toString());
        }
    }

    void initEEHeader(ManifestHeader eeHeader, Resource r) {
        res = r;
        namespace = "osgi.ee";
        repr = eeHeader.toString();
        this.clause = null;
        List<ManifestClause> clauses = eeHeader.getClauses();
        StringBuffer sb = new StringBuffer();
        // For example, clauses with raw text J2SE-1.4 and JavaSE-1.6 give
        // (|(&(osgi.ee=JavaSE)(version=1.4))(&(osgi.ee=JavaSE)(version=1.6))), because
        // generateEEFilter renames J2SE to JavaSE.
        if (clauses.size() > 1) {
            sb.append("(|");
        }
        for (ManifestClause c : clauses) {
            sb.append(c.generateEEFilter());
        }
        if (clauses.size() > 1) {
            sb.append(')');
        }
        // Unlike the native case, the filter is stored even when no clause was found.
        directives.put("filter", sb.toString());
    }

    /**
     * This constructor takes the namespace from the clause name and, unlike the three-argument
     * one, adds no attribute for it.
     */
    ManifestEntry(ManifestClause clause, Resource res) {
        this.res = res;
        this.clause = clause;
        namespace = clause.getClause();
        repr = null;
        AttributePair[] attrs = clause.getAttributes();
        AttributePair[] dirs = clause.getDirectives();
        for (int i = 0; i < attrs.length; i++) {
            attributes.put(attrs[i].key, attrs[i].value);
        }
        for (int i = 0; i < dirs.length; i++) {
            directives.put(dirs[i].key, (String) dirs[i].value);
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public Map<String, String> getDirectives() {
        return directives;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Resource getResource() {
        return res;
    }

    @Override
    public String toString() {
        // Header-built entries keep their header text in repr; clause-built ones leave repr null
        // and use the clause's raw text, or an empty string when it has none.
        return repr != null ? repr : clause.toString();
    }

}
