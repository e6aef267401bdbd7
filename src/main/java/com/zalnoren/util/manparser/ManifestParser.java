package com.zalnoren.util.manparser;

import com.zalnoren.util.meta.TypedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses the value of a manifest header into a {@link ManifestHeader}. The syntax is the OSGi
 * one: clauses separated by ','; each clause holds one or more paths separated by ';', then its
 * parameters: attributes <code>key=value</code>, typed attributes <code>key:Type=value</code> and
 * directives <code>key:=value</code>. A double-quoted value may hold ',', ';' and '='.
 */
public final class ManifestParser {

    /**
     * Headers whose value is free text rather than clauses.
     */
    private static final Set<String> FREE_TEXT = new HashSet<String>(Arrays.asList(
        "Bundle-Name", "Bundle-Description", "Bundle-Copyright", "Bundle-Vendor",
        "Bundle-ContactAddress", "Bundle-DocURL", "Bundle-UpdateLocation"));

    private static final String NATIVE_CODE = "Bundle-NativeCode";

    private ManifestParser() {
    }

    /**
     * Parses a header.
     * 
     * @param name the header name, e.g. <code>Import-Package</code>
     * @param value the header value
     * @return the parsed header. A clause with several paths gives one clause per path, sharing
     *         the parameters, except in <code>Bundle-NativeCode</code>, where each clause is one
     *         {@link NativeClause} named by its paths joined with ';'.
     * @throws InvalidManifestException on a syntax error, with the clause that holds it as its line
     */
    public static ManifestHeader parse(String name, String value) throws InvalidManifestException {
        if (FREE_TEXT.contains(name)) {
            return new ManifestHeader(name, value);
        }
        List<ManifestClause> clauses = new ArrayList<ManifestClause>();
        for (String text : split(value, ',', null)) {
            String raw = text.trim();
            List<String> paths = new ArrayList<String>();
            List<String> paramKeys = new ArrayList<String>(), dirKeys = new ArrayList<String>();
            List<Object> paramValues = new ArrayList<Object>();
            List<String> dirValues = new ArrayList<String>();
            for (String part : split(raw, ';', raw)) {
                part = part.trim();
                String first = split(part, '=', raw).get(0);
                int eq = first.length() < part.length() ? first.length() : -1;
                if (eq < 0) {
                    if (part.isEmpty() || !paramKeys.isEmpty() || !dirKeys.isEmpty()) {
                        throw new InvalidManifestException("Path expected before the parameters", raw);
                    }
                    paths.add(part);
                } else if (eq > 0 && part.charAt(eq - 1) == ':') {
                    dirKeys.add(key(part.substring(0, eq - 1), raw));
                    dirValues.add(unquote(part.substring(eq + 1).trim(), raw));
                } else {
                    String key = part.substring(0, eq).trim();
                    int colon = key.indexOf(':');
                    String type = colon < 0 ? "String" : key.substring(colon + 1).trim();
                    paramKeys.add(key(colon < 0 ? key : key.substring(0, colon), raw));
                    paramValues.add(typed(type, unquote(part.substring(eq + 1).trim(), raw), raw));
                }
            }
            if (paths.isEmpty()) {
                throw new InvalidManifestException("Clause without a path", raw);
            }
            if (NATIVE_CODE.equals(name)) {
                clauses.add(new NativeClause(String.join(";", paths), paramKeys, paramValues, dirKeys, dirValues, raw));
            } else {
                for (String path : paths) {
                    clauses.add(new ManifestClause(path, paramKeys, paramValues, dirKeys, dirValues, raw));
                }
            }
        }
        return new ManifestHeader(clauses, name, value);
    }

    private static String key(String key, String raw) throws InvalidManifestException {
        key = key.trim();
        if (key.isEmpty() || key.indexOf('"') >= 0) {
            throw new InvalidManifestException("Invalid parameter name '" + key + "'", raw);
        }
        return key;
    }

    /**
     * Converts an attribute value to its type: String, Version, Long, Double, or List&lt;T&gt; of
     * these, whose elements are separated by ','.
     */
    private static Object typed(String type, String value, String raw) throws InvalidManifestException {
        try {
            if (type.equals("List") || type.startsWith("List<") && type.endsWith(">")) {
                String element = type.equals("List") ? "String" : type.substring(5, type.length() - 1).trim();
                List<Object> list = new ArrayList<Object>();
                for (String v : split(value, ',', raw)) {
                    list.add(typed(element, v.trim(), raw));
                }
                return list;
            }
            switch (type) {
            case "String": return value;
            case "Version": return TypedValue.getVersion(value);
            case "Long": return Long.valueOf(value);
            case "Double": return Double.valueOf(value);
            default: throw new IllegalArgumentException(type);
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidManifestException("Invalid value '" + value + "' of type " + type, raw);
        }
    }

    /**
     * Strips the double quotes of a quoted value and resolves its backslash escapes.
     */
    private static String unquote(String value, String raw) throws InvalidManifestException {
        if (!value.startsWith("\"")) {
            if (value.isEmpty() || value.indexOf('"') >= 0) {
                throw new InvalidManifestException("Invalid value '" + value + "'", raw);
            }
            return value;
        }
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (; i < value.length() && value.charAt(i) != '"'; i++) {
            char ch = value.charAt(i);
            sb.append(ch == '\\' && i + 1 < value.length() ? value.charAt(++i) : ch);
        }
        if (i != value.length() - 1) {
            throw new InvalidManifestException("Invalid quoted value " + value, raw);
        }
        return sb.toString();
    }

    /**
     * Splits text at the separator where it is outside double quotes. An unterminated quote is
     * reported with raw as its line, or, when raw is null, with the part where the quote opened.
     */
    private static List<String> split(String text, char separator, String raw) throws InvalidManifestException {
        List<String> ret = new ArrayList<String>();
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted && ch == '\\') {
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && ch == separator) {
                ret.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (quoted) {
            throw new InvalidManifestException("Unterminated quoted value", raw != null ? raw : text.substring(start).trim());
        }
        ret.add(text.substring(start));
        return ret;
    }
}
