package com.zalnoren.util.process;

/**
 * Callback for terminal monitored process events
 * @see TerminalMonitoredProcess
 */
public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback
{
    /** Resets the state collected by this callback */
    void reset();

    /**
     * Called for each line of the process std. out
     * @param line the line
     * @param tmp the process
     */
    void onOutLine( String line, TerminalMonitoredProcess tmp);

    /**
     * Called for each line of the process std. err
     * @param line the line
     * @param tmp the process
     */
    void onErrLine( String line, TerminalMonitoredProcess tmp);
}// end TerminalMonitoredProcessCallback
