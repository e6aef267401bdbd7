package com.zalnoren.util.ref;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * {@link Log} with its levels controlled by configuration.  
 */
public class ManagedLog extends Log implements ManagedService 
{
    /**
     * This is bit 0 of the mask and hides Log.DEBUG (level 4) in this class. That is why the level
     * is always written Log.DEBUG here.
     */
    public static final int DEBUG = 0;
    public static final String DEBUG_PROP = "DEBUG";
    public static final int PRINT_ON_CONSOLE = 1;
    public static final String PRINT_ON_CONSOLE_PROP = "PRINT_ON_CONSOLE";

    /**
     * Keys are mask bit numbers; values are the configuration property names for those bits.
     */
    protected HashIntObjNS mapping;

    // property pointing to the configuration PID of this component
    // can be null
    protected String pid;

    // property pointing to the ManagedService which may be used by this service (can be null)
    protected ManagedService parentMS;

    /**
     * Bit 0 is the debug switch; the other bits are enabled per mapping key.
     */
    protected int mask = 0;

    protected ServiceRegistration serviceReg;

    /**
     * Creates a new logger instance.
     *
     * @param bc - the bundles module context 
     * @param mapping - maps the bit number in the configuration mask to the log level 
     * @param pid - the configuration PID used by this service or null if there's no such configuration PID.
     * Generally it will be the value of the property {@link Constants#SERVICE_PID}.
     * @param parentMS - the {@link ManagedService}, which has to be notified if any configuration data is updated.
     * This {@link ManagedService} is used to update one more configuration PID
     */

    public ManagedLog(BundleContext bc, HashIntObjNS mapping, String pid, ManagedService parentMS)
    {
        // super registers this Log in logs before the mapping is checked.
        super(bc);
        init(mapping, pid, parentMS);
    }

    /**
     * Creates a new logger instance.
     *
     * @param baseName - not used
     * @param sync - not used
     * @param bc - the bundles module context 
     * @param mapping - maps the bit number in the configuration mask to the log level 
     * @param pid - the configuration PID used by this service or null if there's no such configuration PID.
     * Generally it will be the value of the property {@link Constants#SERVICE_PID}.
     * @param parentMS - the {@link ManagedService}, which has to be notified if any configuration data is updated.
     * This {@link ManagedService} is used to update one more configuration PID
     */
    public ManagedLog(String baseName, boolean sync, BundleContext bc, HashIntObjNS mapping, String pid, ManagedService parentMS)
    {
        super(bc);
        init(mapping, pid, parentMS);
    }
    
    private void init(HashIntObjNS mapping, String pid, ManagedService parentMS)
    {
        this.mapping = mapping;
        this.pid = pid;
        this.parentMS = parentMS;
        // Closes first so a rejected instance does not stay registered as a Log.
        if(hasErrors())
        {
            close();
            throw new IllegalArgumentException(Messages.WRONG_KEYS_MAPPING);
        }

        // Published as ManagedService under the given PID so configuration updates reach
        // updated(). Without a PID there is no configuration to receive.
        if(bc != null && pid != null) {
            Hashtable props = new Hashtable(1,1);
            props.put(Constants.SERVICE_PID, pid);
            serviceReg = bc.registerService(ManagedService.class.getName(), this, props);
        }
    }


    /**
     * Checks the keys of the mapping. 
     * @return - true if there are wrong keys in the mapping
     */
    protected boolean hasErrors()
    {
        // Without a PID or mapping no keys are used, so nothing is checked.
        if(pid == null || mapping == null)
            return false; // no keys used

        for(int i = 0; i < mapping.keys.length; i++)
            if(mapping.keys[i] < 0 || mapping.keys[i] > 31)
                return true;
        return false;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.ref.Log#getDebug()
     */
    public boolean getDebug() {
        // Reads only the mask bit, not the level held by Log.
        return (mask & (1 << DEBUG)) > 0;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.ref.Log#setDebug(boolean)
     */
    public void setDebug(boolean value) {
        // The mask bit and the base log level are switched together.
        mask = value ? (mask | (1 << DEBUG)) : (mask & ~(1 << DEBUG));
        super.setDebug(value);
    }

    /**
     * Tells if the debug functionality for this class and level is enabled
     */
    public boolean getLevel(int level)
    {
        // Needs both the debug bit and the level's bit. Example: mask 0b101 enables level 2 but
        // not level 1.
        return getDebug() && (mask & (1 << level)) != 0;
    }

    /* (non-Javadoc)
     * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
     */
    public void updated(Dictionary props) throws ConfigurationException 
    {
        // A deleted configuration clears the mask but leaves the log levels, and the parent is not
        // notified.
        if(props == null)
        {
            mask = 0;
            return;
        }

        try
        {
            // A value that is not a Boolean throws ClassCastException. It is logged below and the
            // remaining updates are skipped.
            Boolean tmp = (Boolean)props.get(DEBUG_PROP);
            if(tmp != null) 
                setDebug(tmp.booleanValue());

            tmp = (Boolean)props.get(PRINT_ON_CONSOLE_PROP);
            if(tmp != null) 
                setPrintLevel(tmp.booleanValue() ? Log.DEBUG : Log.ERR - 1);

            updateMappings(props);

            // Realigns the base log level with mask bit 0, which updateMappings() never touches.
            setDebug(getDebug());
        } catch(Exception exc) {
            error(Messages.CANNOT_UPDATE_PROPERTIES, exc);
        }

        // The parent is notified even if this update failed.
        if(parentMS != null)
            parentMS.updated(props);
    }


    /**
     * Updates the debug masks for this object only.
     * Clients might overwrite this method.
     * @param props
     */
    protected void updateMappings(Dictionary props)
    {
        // Without a mapping only the debug bit is configured.
        for(int i = 0; mapping != null && i < mapping.keys.length; i++)
        {
            // A missing or false property clears the bit.
            if(mapping.keys[i] == 0)
                continue; // never set debug for 0
            String confKey = (String)mapping.get(mapping.keys[i]);
            Boolean tmp = (Boolean)props.get(confKey);
            mask = (tmp != null && tmp.booleanValue()) ? 
                    (mask | (1 << mapping.keys[i])) : (mask & ~(1 << mapping.keys[i])); 
        }
    }




    /**
     * Log debug message.
     * @param header - the header of the message 
     * @param level - the debug level of the message 
     * @param message - the textual part of the message
     * @param e - may be null if there is no throwable to be written
     */
    public void logDebug(String header, int level, String message, Throwable e)
    {
        // Log.DEBUG is the level; a bare DEBUG here would be the mask bit.
        msg(Log.DEBUG, header, level, message, e);
    }

    /**
     * Log info message.
     * @param header - the header of the message 
     * @param level - the debug level of the message 
     * @param message - the textual part of the message
     */
    public void logInfo(String header, int level, String message)
    {
        msg(INFO, header, level, message, null);
    }

    /**
     * Log error message.
     * @param header - the header of the message 
     * @param level - the debug level of the message 
     * @param message - the textual part of the message
     * @param e - may be null if there is no throwable to be written
     */
    public void logError(String header, int level, String message, Throwable e)
    {
        msg(ERR, header, level, message, e);
    }

    /**
     * Log warning message.
     * @param header - the header of the message 
     * @param level - the debug level of the message 
     * @param message - the textual part of the message
     * @param e - may be null if there is no throwable to be written
     */
    public void logWarning(String header, int level, String message, Throwable e)
    {
        msg(WARN, header, level, message, e);
    }


    /**
     * Returns the name mapped to the given level.
     * @param level
     * @return the mapped name or "UNKNOWN"
     */
    protected String getDisplayName(int level)
    {
        try {
            // Any lookup failure, including a mapping cleared by close(), gives UNKNOWN.
            String tmp = (String)mapping.get(level);
            return (tmp == null) ? Messages.UNKNOWN : tmp;
        } catch(Exception exc) {
            return Messages.UNKNOWN;
        }
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.ref.Log#close()
     */
    public void close()
    {
        super.close();
        if(serviceReg != null){
            serviceReg.unregister();
            serviceReg = null;
        }
        pid = null;
        mapping = null;
        parentMS = null;
    }


    /**
     * Shared by all calls on this instance, so every use holds its lock.
     */
    private final StringBuffer sb = new StringBuffer();
    // The new line string is obtained from the relevant system property to ensure it is 
    // appropriate for external log file processors such as flf
    private static final String LF;
    static
    {
        // ManagedLog must be loaded from a bundle for this initializer to succeed.
        BundleContext bundleContext = FrameworkUtil.getBundle(ManagedLog.class).getBundleContext();
        LF = PropertyUtils.getProperty(bundleContext, "line.separator", "\n"); //$NON-NLS-1$
    }
    
    /** 
     * @param code logging level
     * @param header constant log prefix
     * @param level debug level
     * @param message log message
     * @param e throwable to log
     */
    private void msg(int code, String header, int level, String message, Throwable e)
    {
        // DEBUG messages also need their level bit; other codes only need the log level.
        boolean ignore = (code == Log.DEBUG) && !getLevel(level);
        if(code <= getLogLevel() && !ignore)
        {
            String msg = null;
            // the shared buffer is guarded by its own lock
            synchronized (sb)
            {
                try
                {
                    // Example: header "H", level 2 mapped to "NET", message "m" gives "[H]",
                    // "[NET]", "m", each followed by LF.
                    sb.append('[').append(header).append(']').append(LF)
                    .append('[').append(getDisplayName(level)).append(']').append(LF)
                    .append(message + LF);
                }
                finally 
                {
                    // Emptied in finally so a failed append never leaks text into the next
                    // message.
                    msg = sb.toString();
                    sb.setLength(0);
                }
            }
            msg(code, msg, e);
        }
    }
}
