package com.zalnoren.util.process;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * @see MonitoredProcessCallback
 */
public class MonitoredProcess extends Process implements Runnable
{
    /** process synchronization object */
    private final Object threadMonitor = new Object();
    /** internal process object */
    protected final Process process;
    /** process monitor thread */
    private final Thread thread;
    /** callback for notify about process events */
    private final MonitoredProcessCallback callback;
    /** indicates is process running */
    private volatile boolean running;
    /** indicates is system.gc executed on closing process */
    private final boolean runGC;
    /** monitoring delay in millis */
    private final long monDelay;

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
    public MonitoredProcess( String[] command, long monDelay, boolean runGC, MonitoredProcessCallback callback) throws IOException
    {
        this( command, null, null, monDelay, runGC, callback);
    }// end MonitoredProcess.new
    
    /** 
     * Creates process with specified command, working directory and monitoring delay in millis
     * @param command a String array containing the program and its arguments
     * @param dir working directory
     * @param monDelay monitor delay millis
     * @param runGC runs garbage collector
     * @param callback callback for notify about process events
     * @throws IOException If an I/O error occurs
     * @throws SecurityException If a security manager exists and its checkExec method doesn't allow creation of the subprocess
     * @throws RuntimeException If application has insuficient resources to execute process
     */
    public MonitoredProcess( String[] command, File dir, long monDelay, boolean runGC, MonitoredProcessCallback callback)
    throws IOException
    {
        this( command, null, dir, monDelay, runGC, callback);
    }// end MonitoredProcess.new
    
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
    public MonitoredProcess( String[] command, String[] envp, File dir, long monDelay, boolean runGC,
    MonitoredProcessCallback callback) throws IOException
    {
        this.monDelay = monDelay;
        this.runGC = runGC;
        // The thread starts before the child exists. run() skips polling while process is null and
        // only waits.
        this.thread = new Thread( this, command[0]); //process thread
        this.thread.start();
        // Gives run() up to one second to set running before the child is started.
        swait( this.threadMonitor, 1000); // wait for running
        try{
            this.process = this.createProcess( command, envp, dir);// IOException SecurityException
        }catch( IOException e){
            // Stops the already started monitor thread. process is still null here, so destroy
            // skips the exit-value check.
            this.destroy( 1000);
            throw e;
        }catch( RuntimeException e){
            this.destroy( 1000); // sync
            throw e;
        }// end try -- catch
        
        // Assigned last, so failures during construction never reach the callback.
        this.callback = callback;
    }// end MonitoredProcess.new
    
    /**
     * Hook called on the monitor thread on every poll and once more after the child exits. An
     * exception from it ends monitoring and triggers destroy(-1).
     */
    protected void monitor() throws Exception
    {
    }// end monitor
    
// Process implementation

    public InputStream getErrorStream()
    {
        return this.process.getErrorStream();
    }// end getErrorStream

    public InputStream getInputStream()
    {
        return this.process.getInputStream();
    }// end getInputStream

    public OutputStream getOutputStream()
    {
        return this.process.getOutputStream();
    }// end getOutputStream

    public final int exitValue()
    {
        return this.process.exitValue();
    }// end exitValue

    /**
     * Kills only the child. destroy(int) also stops monitoring and fires the callbacks.
     */
    public final void destroy()
    {
        this.process.destroy();
    }// end destroy
    
    public final int waitFor() throws InterruptedException
    {
        return this.process.waitFor();
    }// end waitFor
    
// MonitoredProcess
    
    /**
     * Kills process
     * @return process exit value, or Integer.MIN_VALUE if it is not available
     * @param destroyTimeout the maximum time period to wait for destroy
     */
    public final synchronized int destroy( final int destroyTimeout)
    {
        // Synchronized, so a caller and the monitor thread's final destroy(-1) run one after the
        // other. Only a call made while running closes IO and fires onClose. onCloseHang fires
        // only if the child has still not exited after that.
        final boolean wasRunning = this.running;
        if( this.running) this.closeAndDrainIO( destroyTimeout); // close IO (if not so)
        int ret = Integer.MIN_VALUE;
        if ( this.process != null){
            try{ ret = this.process.exitValue();
            }catch( IllegalThreadStateException t){
                // running
                if( wasRunning)
                    try{
                        final MonitoredProcessCallback listener = this.callback;
                        if( listener != null) listener.onCloseHang( this);
                    }catch( Throwable x){
                    }
            }// end try -- catch
        }// end if
        // Wakes the monitor thread if it is still waiting.
        if( this.thread.isAlive()) this.thread.interrupt(); // interrupt monitor thread
        if( this.runGC) System.gc();
        return ret;
    }// end destroy
    
    /**
     * Closes I/O streams, monitor thread waits processes exit
     * @param destroyTimeout the maximum time period to wait for exit
     */
    private void closeAndDrainIO( final int destroyTimeout)
    {
        // Cleared first so the run loop exits at its next check.
        this.running = false;
        try{
            if( this.thread.isAlive()){
                // The child is destroyed and its streams closed before the thread is woken, so the
                // thread's next poll sees the exit.
                if( this.process != null) closeProcessSafe( this.process);
                synchronized( this.threadMonitor){
                	this.threadMonitor.notifyAll();
                }// end sync
                // Waits up to destroyTimeout in all for the child to exit, then for the monitor
                // thread. A non-positive timeout skips both. run() passes -1 so the monitor thread
                // never joins itself.
                if( destroyTimeout > 0){
                    final long end = System.currentTimeMillis() + destroyTimeout;
                    try{ if( this.process != null) this.process.waitFor( destroyTimeout, TimeUnit.MILLISECONDS);
                        this.thread.join( Math.max( 1, end - System.currentTimeMillis()));
                    }catch( InterruptedException e){
                    }
                }// end if destroyTimeout
            }// end if
        }finally{
            // onClose fires even when the monitor thread had already ended.
            try{
                final MonitoredProcessCallback listener = this.callback;
                if( listener != null) listener.onClose( this);
            }catch( Throwable t){
            }// end try -- catch
        }// end try -- finally
    }// end closeAndDrainIO
    
    /**
     * Each close has its own try, so one failure does not skip the rest.
     */
    private static void closeProcessSafe( final Process process)
    {
        process.destroy();
        try{ process.getInputStream().close(); // close the input stream
        }catch( Throwable e){
        }
        try{ process.getOutputStream().close(); // close the output stream
        }catch( Throwable e){
        }
        try{ process.getErrorStream().close(); // close the error stream
        }catch( Throwable e){
        }
    }// end closeProcessSafe
    
    public final int waitFor( long time) throws InterruptedException
    {
        // Polls five times, e.g. waitFor(1000) checks every 200 ms, then joins the monitor thread
        // for up to one second.
        return waitFor( time, time / 5, 1000);
    }// end waitFor
    
    public final int waitFor( final long time, final long period, final long joinTime)
    throws InterruptedException
    {
        int ret = Integer.MIN_VALUE;
        if( time > 0){
            // n = time / p rounds down: time 1000 with period 300 gives 3 polls over 900 ms, and a
            // time below p still polls once. A period of 0 or less means 100 ms. Returns
            // Integer.MIN_VALUE if the child is still running.
            for( long i = 0, p = (period <= 0 ? 100 : period), n = Math.max( 1, time / p); i < n; i++) try{
                ret = this.process.exitValue();
                break; // terminate
            }catch( IllegalThreadStateException e){
                Thread.sleep( p);
            }// end for i -- try -- catch
        }else ret = this.process.waitFor();
        // Wakes the monitor thread so it notices the exit without waiting out monDelay.
        synchronized( this.threadMonitor){
        	this.threadMonitor.notifyAll();
        }// end sync
        if( this.thread.isAlive()) this.thread.join( joinTime);
        return ret;
    }// end waitFor
    
    /**
     * Test if the process is running or not
     * @return true if running
     */
    public final boolean isRunning()
    {
        return this.running;
    }// end isRunning
    
// Runnable

    public final void run()
    {
        // Set before notifying, so the waiting constructor sees running as true.
        this.running = true; // update
        synchronized( this.threadMonitor){ // notify is running
        	this.threadMonitor.notifyAll();
        }// end sync
        try{
            while( this.running){
                if( this.process != null){
                    // monitor() runs before the exit check and again after it, so output written
                    // just before exit is still read.
                    this.monitor(); // can broke
                    try{
                        this.process.exitValue(); // process destroyed
                        this.monitor();
                        break; // stops
                    }catch( IllegalThreadStateException e){
                        // still working
                    }// end try -- catch
                }// end if process is not null
                synchronized( this.threadMonitor){
                    // notifyAll on threadMonitor cuts this wait short. A monDelay of 0 waits until
                    // notified.
                    this.threadMonitor.wait( this.monDelay);
                }// end sync
            }// end for while( running)
        }catch( Throwable t){
        }finally{
            // Every exit path, including an exception from monitor(), ends here. -1 avoids joining
            // the current thread. After a destroy that already ran, waiting for its lock would hold
            // its join for the whole timeout, so it is not repeated.
            if( this.running) this.destroy( -1);
        }// end try -- finally
    }// end run
    
    /**
     * Returns string representation of this instance
     * @return string representation of this instance
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        synchronized( sb){
            final String name = this.getClass().getName();
            sb.append( name.substring( name.lastIndexOf( '.') + 1)).
               append( "[name=").append( this.thread.getName()).
               append( ", running=").append( this.running);
            if( !this.running && !this.process.isAlive()) sb.append( ", exit_code=").append( this.exitValue());
            return sb.append( ']').toString();
        }// end sync
    }// end toString
  
// others
    
    /**
     * Returns process by command
     * @param command command array of String representing the command
     * @param environ Array of String representing the environment
     * @param dir directory
     * @return process
     * @throws IOException 
     */
    private Process createProcess( String[] command, String[] environ, File dir) throws IOException
    {
        MonitoredRuntimeService r = null;
        // Uses a registered MonitoredRuntimeService when one is found. Any failure in the lookup
        // falls back to Runtime.exec.
        try{ r =(MonitoredRuntimeService) PrivilegedRunner.doPrivileged( null, SECURITY, 0, null);
        }catch( Exception t){
            r = null;
        }
        return( r != null) ? r.exec( command, environ, dir) : Runtime.getRuntime().exec( command, environ, dir);
    }// end createProcess
    
    /**
     * Privileged actions
     */
    private static final PrivilegedDispatcher SECURITY = new PrivilegedActions();
    static class PrivilegedActions implements PrivilegedDispatcher
    {
        public Object dispatchPrivileged( int code, Object param1, Object param2, Object param3, Object param4)
        {
            // Looks up the service through the bundle that contains this class.
            BundleContext bc = FrameworkUtil.getBundle( MonitoredProcess.class).getBundleContext();
            if( bc != null){
                ServiceReference sr = bc.getServiceReference( MonitoredRuntimeService.class.getName());
                if( sr != null) return bc.getService( sr);
            }// end if bundle context is not null
            return null;
        }// end dispatchPrivileged
    }// end PrivilegedActions
    
    /** 
     * Static utility for use a monitoring object
     * @param sync synchronization object
     */
    static final boolean swait( final Object sync, final long time)
    {
        // Returns false only on interrupt. A notify and a timeout both return true, so callers
        // cannot tell them apart.
        synchronized( sync){
            try{ sync.wait( time);
                return true;
            }catch( InterruptedException e){
                return false;
            }// end try -- catch
        }// end sync
    }// end swait
    
}// end MonitoredProcess
