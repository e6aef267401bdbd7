package com.zalnoren.util.process;

/**
 * Callback for monitored process events
 * @see MonitoredProcess
 */
public interface MonitoredProcessCallback
{
    /**
     * Called when the process is closed
     * @param p the process
     */
    void onClose( MonitoredProcess p);

    /**
     * Called when the process has not exited after it was closed
     * @param p the process
     */
    void onCloseHang( MonitoredProcess p);
}// end MonitoredProcessCallback
