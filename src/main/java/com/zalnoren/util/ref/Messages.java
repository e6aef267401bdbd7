/*
 * Holds the fixed message texts used by Log, MicroBench and ManagedLog as string constants, some
 * with {0} placeholders that NLS.fmt fills.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
    public static final String BUNDLE_NAME = "com.zalnoren.util.ref.messages";
    public static final String LOCALE = ""; //$NON-NLS-1$
    
    private Messages() { }

    // Log
    public static final String WRONG_KEYS_MAPPING = "There are wrong keys in the mapping";
    /**
     * Log.begin and Log.end fill {0} with the event name when MicroBench rejects a second begin or
     * an end without a begin.
     */
    public static final String WARN_MEASUREMENT_STATE = "Parallel/recursive measurement for {0} ignored!";
    public static final String ERROR_INIT_LISTENER = "Error initializing listener!";
    // MicroBench
    public static final String RECURSIVE_CALL_DETECTED = "Recursive call detected! Try using the Timer service for periodic timers.";
    // ManagedLog
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * ManagedLog.updated logs this when a configuration value cannot be applied, for example a
     * DEBUG entry that is not a Boolean.
     */
    public static final String CANNOT_UPDATE_PROPERTIES = "[PUtil][ManagedLog] Cannot update the properties!";
}
