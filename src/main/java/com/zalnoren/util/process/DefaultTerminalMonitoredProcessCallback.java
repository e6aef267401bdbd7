package com.zalnoren.util.process;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal monitored process callback
 * @see TerminalMonitoredProcess
 * @see TerminalMonitoredProcessCallback
 */
public class DefaultTerminalMonitoredProcessCallback implements TerminalMonitoredProcessCallback
{
    /**
     * Getters return these live lists, not copies. The monitoring thread of
     * TerminalMonitoredProcess appends to them through onOutLine and onErrLine.
     */
    private final List<String> outLines = new ArrayList<String>();
    private final List<String> errLines = new ArrayList<String>();
    /**
     * Set by onClose and onCloseHang. Only reset clears them.
     */
    private boolean closed, closeHanged;
    
    /** @return returns true if this callback is notified as closed */
    public boolean isClosed()
    {
        return this.closed;
    }// end isClosed
    
    /** @return returns true if this callback is notified as close-hanged */
    public boolean isCloseHanged()
    {
        return this.closeHanged;
    }// end isCloseHanged
    
    /** @return the callback-d std lines */
    public List<String> getOutLines()
    {
        return this.outLines;
    }// end getOutLines
    
    /** @return the callback-d err lines */
    public List<String> getErrLines()
    {
        return this.errLines;
    }// end getErrLines
    
// TerminalMonitoredProcessCallback implementation

    @Override
    public void onClose(final MonitoredProcess p)
    {
        this.closed = true;
    }// end onClose

    @Override
    public void reset()
    {
        // Clears both flags and both lists so one instance can be reused for another process.
        this.closeHanged = false;
        this.closed = false;
        this.outLines.clear();
        this.errLines.clear();
    }// end reset
    
    @Override
    public void onCloseHang(final MonitoredProcess p)
    {
        this.closeHanged = true;
    }// end onCloseHang

    @Override
    public void onOutLine(final String line, final TerminalMonitoredProcess tmp)
    {
        this.outLines.add(line);
    }// end onOutLine
    
    @Override
    public void onErrLine(final String line, final TerminalMonitoredProcess tmp)
    {
        this.errLines.add(line);
    }// end onErrLine
    
}// end DefaultTerminalMonitoredProcessCallback
