package com.zalnoren.util.manparser;

/**
 * An attribute or directive of a manifest clause: its key and its value. An attribute value is a
 * String, or the typed value of a typed attribute; a directive value is a String.
 */
public class AttributePair {

    /**
     * The attribute or directive name.
     */
    public final String key;

    /**
     * The value.
     */
    public final Object value;

    AttributePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
