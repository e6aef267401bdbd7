package com.zalnoren.util.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns the child's stdin, stdout and stderr. The public stream getters throw, so output reaches
 * callers only through the callback or write with a response wait.
 */
public class TerminalMonitoredProcess extends MonitoredProcess
{
    /** synchronization object for IO */
    private final Object ioSync = new Object();
    /** read/write streams, std. out, err */
    private final OutputStream in;
    private final InputStream out, err;
    private final ByteArrayOutputStream outBuf, errBuf;
    /** wait state, last message */
    private long lastReadTime = 0;
    private String lastLine = null;
    private long waitResponse;
    /** callback (if specified) */
    private final TerminalMonitoredProcessCallback callback;
    
    /** 
     * Creates process with specified command and monitoring delay in millis
     * @param command a String array containing the program and its arguments
     * @param monDelay monitor delay millis
     * @param runGC runs garbage collector
     * @param callback callback for notify about process events
     * @throws IOException If an I/O error occurs
     * @throws SecurityException If a security manager exists and its checkExec method doesn't allow creation of the subprocess
     * @throws RuntimeException If application has insuficient resources to execute process
     */
    public TerminalMonitoredProcess( String[] command, long monDelay, boolean runGC,
    TerminalMonitoredProcessCallback callback) throws IOException
    {
        this( command, null, null, monDelay, runGC, callback);
    }// end TerminalMonitoredProcess.new
    
    /** 
     * Creates process & working dir with specified command and monitoring delay in millis
     * @param command a String array containing the program and its arguments
     * @param dir working directory
     * @param monDelay monitor delay millis
     * @param runGC runs garbage collector
     * @param callback callback for notify about process events
     * @throws IOException If an I/O error occurs
     * @throws SecurityException If a security manager exists and its checkExec method doesn't allow creation of the subprocess
     * @throws RuntimeException If application has insuficient resources to execute process
     */
    public TerminalMonitoredProcess( String[] command, File dir, long monDelay, boolean runGC,
    TerminalMonitoredProcessCallback callback) throws IOException
    {
        this( command, null, dir, monDelay, runGC, callback);
    }// end TerminalMonitoredProcess.new
    
    /** 
     * Creates process with specified command, working directory and monitoring delay in millis
     * @param command a String array containing the program and its arguments
     * @param envp array of strings, each element of which has environment variable settings in the format name=value
     * @param dir working directory
     * @param monDelay monitor delay millis
     * @param runGC runs garbage collector
     * @param callback callback for notify about process events
     * @throws NullPointerException if cmdarray is null, or one of the elements of cmdarray is null, or envp has any null elements 
     * @throws IOException If an I/O error occurs
     * @throws SecurityException If a security manager exists and its checkExec method doesn't allow creation of the subprocess
     * @throws RuntimeException If application has insuficient resources to execute process
     */
    public TerminalMonitoredProcess( String[] command, String[] envp, File dir, long monDelay, boolean runGC,
    TerminalMonitoredProcessCallback callback) throws IOException
    {
        super( command, envp, dir, monDelay, runGC, callback);
        // Streams come from the inner process, because this class's own getters throw.
        this.in  = this.process.getOutputStream();
        this.out = this.process.getInputStream();
        this.err = this.process.getErrorStream();
        this.outBuf = new ByteArrayOutputStream( 80);
        this.errBuf = new ByteArrayOutputStream( 80);
        this.callback = callback;
    }// end TerminalMonitoredProcess.new
    
    /**
     * Returns miliseconds for last read line
     * @return time in miliseconds
     */
    public final long getLastReadTime()
    {
        return this.lastReadTime;
    }// end getLastReadTime
    
    /**
     * Skips lines from std. out
     * @param lineRate line read rate (in milis)
     */
    public final void skipLines( long lineRate)
    {
        long start = System.currentTimeMillis();
        // Waits until lineRate ms pass with no line read, counted from the last read, or from this
        // call if nothing has been read yet. Returns early on interrupt or once the process has
        // stopped.
        while((System.currentTimeMillis() -(( this.lastReadTime == 0) ? start : this.lastReadTime)) < lineRate)
            if( !swait( this.ioSync, lineRate) || !this.isRunning()) return;
    }// end skipLines
    
    /**
     * Writes to process std. in
     * @param s String to write
     * @see write( String, long)
     * @throws IOException is i/o error occurs
     */
    public final void write( final String s) throws IOException
    {
        // Uses the platform default charset. -1 means do not wait for a response.
        this.write( s.getBytes(), -1);
    }// end write
    
    /**
     * Writes to process std. in and, possibly, wait for response
     * @param s string to write
     * @param waitForResponse wait time for response
     * @return command response (returned by process) or null if not specified response timeout
     * @throws IOException is i/o error occurs
     */
    public final String write( final String s, final long waitForResponse) throws IOException
    {
        return this.write( s.getBytes(), waitForResponse);
    }// end write
    
    /**
     * Writes byte array to process std. in and, possibly, wait for response
     * @param bb bytes to write
     * @param waitForResponse wait time for response
     * @return command response (returned by process) or null if not specified response timeout
     * @throws IOException is i/o error occurs
     */
    public final String write( byte[] bb, long waitForResponse) throws IOException
    {
        String ret = null;
        synchronized( this.ioSync){
            try{
                this.in.write( bb);
                this.in.flush(); // flush to ensure data delivering to process
            }catch( IOException e){
                // A failed write destroys the process before the error is rethrown.
                this.destroy( 1000); // sync
                throw e;
            }catch( RuntimeException e){
                this.destroy( 1000); // sync
                throw e;
            }// end try -- catch
            // Read by the monitor thread. While positive, it pauses after each stdout line so the
            // writer can take it. It is cleared once the writer has taken the response.
            this.waitResponse = waitForResponse;
            if( waitForResponse > 0){ // sync version
                swait( this.ioSync, waitForResponse);
                // After a timeout this may be a line from before this write, or null if no line
                // has arrived yet.
                ret = this.lastLine;
                this.waitResponse = -1;
                // Releases the monitor thread, which is paused in swait after delivering the line.
                this.ioSync.notifyAll(); // processed notification (out-safe. This is local copy)
            }// end if waitForResponse > 0 (sync version)
        }// end sync
        return ret;
    }// end write
    
// MonitoredProcess

    /** @throws UnsupportedOperationException */
    public InputStream getInputStream()
    {
        throw new UnsupportedOperationException( Messages.NOT_ALLOWED);
    }// end getInputStream
    
    /** @throws UnsupportedOperationException */
    public OutputStream getOutputStream()
    {
        throw new UnsupportedOperationException( Messages.NOT_ALLOWED);
    }// end getOutputStream
    
    /** @throws UnsupportedOperationException */
    public InputStream getErrorStream()
    {
        throw new UnsupportedOperationException( Messages.NOT_ALLOWED);
    }// end getErrorStream
    
    /** reads the currently available process output lines */
    protected final void monitor() throws Exception
    {
        // Reads only while available() reports bytes, stdout before stderr. readLine still blocks
        // on a partial line until a terminator or EOF arrives.
        while( this.out.available() > 0){
            this.lastReadTime = System.currentTimeMillis();
            String line = readLine( this.out, this.outBuf);
            // The callback runs outside ioSync.
            if( this.callback != null) this.callback.onOutLine( line, this);
            synchronized( this.ioSync){
                this.lastLine = line;
                this.ioSync.notifyAll(); // message arrived, sync version
                if( this.waitResponse > 0){
                    swait( this.ioSync, this.waitResponse);
                }// end if waitResponse > 0
            }// end sync
        }// end while out not available
        while( this.err != null && this.err.available() > 0){
            this.lastReadTime = System.currentTimeMillis();
            String line = readLine( this.err, this.errBuf);
            if( this.callback != null) this.callback.onErrLine( line, this);
        }// end while err not available
    }// end monitor
    
    /**
     * Reads up to '\n', '\r' or EOF and decodes with the default charset. "\r\n" and "\n\r" count
     * as one terminator only if the partner byte is already available, e.g. "ab\r\ncd" gives "ab".
     * EOF with nothing buffered gives "". The stream must support mark, as process streams do.
     */
    static final String readLine( final InputStream is, final ByteArrayOutputStream sb) throws IOException
    {
        int ch, next = 0;
        for( ; true;){
            switch(( ch = is.read())){
                case '\n': next = '\r'; break; // skip next '\r' if exists
                case '\r': next = '\n'; break; // skip next '\n' if exists
                case -1  : next =    0; break; // nothing to skip
                default  : sb.write( ch); continue;
            }// end switch
            break;
        }// end for
        final String ret = sb.toString();
        sb.reset();
        // skip next
        if( next != 0 && is.available() > 0){
            // A byte that is not the partner stays in the stream as the start of the next line.
            is.mark( 1);
            if( is.read() != next) is.reset();
        }// end if
        return ret;
    }// end readLine
    
}// end TerminalMonitoredProcess
