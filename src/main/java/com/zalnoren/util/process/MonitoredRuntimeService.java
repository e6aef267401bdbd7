package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;

/**
 * Optional platform service that starts the processes of {@link MonitoredProcess}; without it
 * they are started by Runtime.exec.
 */
public interface MonitoredRuntimeService
{
    /**
     * Starts a process
     * @param command the program and its arguments
     * @param envp the environment settings name=value, or null to inherit
     * @param dir the working directory, or null for the current one
     * @return the process
     * @throws IOException If an I/O error occurs
     */
    Process exec( String[] command, String[] envp, File dir) throws IOException;
}// end MonitoredRuntimeService
