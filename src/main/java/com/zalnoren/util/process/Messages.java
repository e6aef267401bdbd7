/*
 * Holds the message bundle name, an empty locale value and the refusal text thrown by the terminal
 * process stream getters.
 */
package com.zalnoren.util.process;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
    public static final String BUNDLE_NAME = "com.zalnoren.util.process.messages"; //$NON-NLS-1$

    public static final String LOCALE = ""; //$NON-NLS-1$
    // Process
    public static final String NOT_ALLOWED = "not allowed";

    private Messages() {
    }
    
}// end Messages
