package com.zalnoren.util.ref;

/**
 * This is the external view of the 
 * {@link com.zalnoren.util.ref.Log Log} class.
 *
 * @deprecated use {@link com.zalnoren.util.ref.Log Log} instead
 */
@Deprecated
public interface LogInterface 
{
    /**
     * Legacy flag, always false.
     */
    public boolean printOnConsole = false;

    /**
     * Legacy flag, always false.
     */
    public boolean debug = false;

    /**
     * The whole message is logged with error level if the ERROR level is allowed. 
     * If an Exception is passed, then its stack trace is also logged. 
     *  
     * @param message - the message to log. 
     * @param e - the exception to log  
     */
    public void error(String message, Throwable e);

    /**
     * The whole message is logged with warning level if the WARNING level is allowed. 
     * If an Exception is passed, then its stack trace is also logged. 
     *  
     * @param message - the message to log. 
     * @param e - the exception to log  
     */
    public void warning(String message, Throwable e);

    /**
     * The whole message is logged with info level if the INFO level is allowed.
     *  
     * @param message - the message to log 
     */
    public void info(String message);

    /**
     * The whole message is logged with debug level if the DEBUG level is allowed. 
     * If an Exception is passed, then its stack trace is also logged. 
     *  
     * @param message - the message to log
     * @param e - the exception to log
     */
    public void debug(String message, Throwable e);

    /**
     * Close the current logger and clear the services. 
     *
     */
    public void close();

    /**
     * Update the parameter.
     * @param value
     */
    public void setPrintOnConsole(boolean value);

    /**
     * Update the parameter.
     * @param value
     */
    public void setDebug(boolean value);

    /**
     * 
     * @return the debug p arameter.
     */
    public boolean getDebug();

    /**
     * 
     * @return if logger print on console.
     */
    public boolean getPrintOnConsole();
}
