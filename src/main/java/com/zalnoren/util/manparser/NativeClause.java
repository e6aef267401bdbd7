package com.zalnoren.util.manparser;

import java.util.List;

import org.osgi.framework.VersionRange;

/**
 * A clause of a <code>Bundle-NativeCode</code> header. Its attributes select the platform:
 * <code>osname</code>, <code>osversion</code>, <code>processor</code>, <code>language</code> and
 * <code>selection-filter</code>, each of which may be given more than once.
 */
public class NativeClause extends ManifestClause {

    /**
     * The header's final clause "*", which makes the native code optional.
     */
    static final String OPTIONAL = "*";

    private static final String[] ATTRIBUTES = {
        "osname", "osversion", "processor", "language", "selection-filter"};

    NativeClause(String clause, List<String> paramKeys, List<Object> paramValues, List<String> dirKeys,
            List<String> dirValues, String raw) {
        super(clause, paramKeys, paramValues, dirKeys, dirValues, raw);
    }

    /**
     * Returns whether this is the optional clause "*".
     * 
     * @return <code>true</code> for the optional clause
     */
    public boolean isOptionalClause() {
        return OPTIONAL.equals(getClause());
    }

    /**
     * Builds the filter in the <code>osgi.native</code> namespace that this clause's attributes
     * select: values of one attribute are OR-ed, attributes are AND-ed. For example
     * <code>osname=Linux; osname=Win32; processor=x86</code> gives
     * <code>(&amp;(|(osgi.native.osname~=Linux)(osgi.native.osname~=Win32))(osgi.native.processor~=x86))</code>.
     * 
     * @return the filter, or <code>null</code> when the clause has none of the attributes
     */
    String generateFilter() {
        StringBuilder and = new StringBuilder();
        int count = 0;
        for (String attribute : ATTRIBUTES) {
            StringBuilder or = new StringBuilder();
            int n = 0;
            for (AttributePair p : parameters) {
                if (p.key.equals(attribute)) {
                    or.append(term(attribute, p.value.toString()));
                    n++;
                }
            }
            if (n > 0) {
                and.append(n == 1 ? or.toString() : "(|" + or + ')');
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        return count == 1 ? and.toString() : "(&" + and + ')';
    }

    /**
     * The filter term of one attribute value: <code>osversion</code> is a version range, and a
     * <code>selection-filter</code> is a filter already.
     */
    private static String term(String attribute, String value) {
        if (attribute.equals("osversion")) {
            return new VersionRange(value).toFilterString("osgi.native.osversion");
        }
        if (attribute.equals("selection-filter")) {
            return value;
        }
        return "(osgi.native." + attribute + "~=" + value + ')';
    }
}
