package com.zalnoren.util.manparser;

/**
 * Thrown to indicate that there is a syntax error in the bundle's manifest file.
 */
public final class InvalidManifestException extends Exception {

    private static final long serialVersionUID = 7197865388675579695L;
    /**
     * Held here instead of passed to the superclass; getMessage is overridden to return it.
     */
    private String message;
    private String line;

    /**
     * Constructs a {@code InvalidManifestException} with the specified message.
     */
    public InvalidManifestException(final String pMessage) {
        // The offending line is unknown here, so getLine returns null.
        this(pMessage, null);
    }

    /**
     * Constructs a {@code InvalidManifestException} with the specified message and the current manifest
     * line containing the error.
     */
    public InvalidManifestException(final String pMessage, final String pLine) {
        message = pMessage;
        line = pLine;
    }

    /**
     * Returns the detailed message.
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * Returns the current manifest line containing the error or null if it is not known.
     */
    public String getLine() {
        return line;
    }

}
