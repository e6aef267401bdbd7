package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for accessing DB.
 * 
 */
public interface DB {

	// value types
	public final static byte EMPTY = 0;	
	/**
	 * Every value type below is EMPTY plus an even offset, so STRING is 0 + 2 = 2, INT is 0 + 4 =
	 * 4 and EXTERN is 0 + 20 = 20. The codes are all distinct. Changing EMPTY shifts all of them
	 * but leaves DAMAGED at 32.
	 */
	public final static byte STRING = EMPTY + 2;
	/**
	 * Each sum is a constant expression that fits in a byte, so no cast is needed. An offset that
	 * pushed a sum past 127 would fail to compile.
	 */
	public final static byte INT = EMPTY + 4;
	public final static byte SHORT = EMPTY + 6;		
	public final static byte LONG = EMPTY + 8;		
	public final static byte BOOLEAN = EMPTY + 10;	
	public final static byte BYTE = EMPTY + 12;	
	public final static byte CHARACTER = EMPTY + 14;	
	public final static byte FLOAT = EMPTY + 16;	
	public final static byte DOUBLE = EMPTY + 18;	
	/**
	 * EXTERN, at 20, is the highest value type. Every value type code lies in the even range 2 to
	 * 20.
	 */
	public final static byte EXTERN = EMPTY + 20;
	/**
	 * DAMAGED is a literal rather than an offset from EMPTY, and at 32 it sits above every value
	 * type code. These are compile-time constants, so classes that use them hold copies of the
	 * numbers and must be recompiled if any value changes.
	 */
	public final static byte DAMAGED = 32;
	
	// find constants
	public final static byte NODE = 0;
	/**
	 * The find constants reuse the same byte values as the value types: NODE equals EMPTY at 0,
	 * and ALL equals STRING at 2. A byte therefore only makes sense when read against the set the
	 * receiving method expects.
	 */
	public final static byte KEY = 1; 
	/**
	 * ALL is 2, one above KEY, so the three find constants form the range 0 to 2.
	 */
	public final static byte ALL = 2;
	
	/**
	 * Sets value of DB element.
	 * @param key The value key and its path.
	 * @param value The value to set.
	 * @param type The type of the value
	 * @throws IOException If problem occurs while setting the value.
	 */
	void setValue(String[] key, Object value, byte type) throws IOException;
    
    /**
	 * Sets int value of DB element.
	 * @param key The value key and its path.
	 * @param value The value to set.
	 * @throws IOException If problem occurs while setting the value.
	 */
    void setValue(String[] key, int value) throws IOException;
    
    /**
	 * Sets long value of DB element.
	 * @param key The value key and its path.
	 * @param value The value to set.
	 * @throws IOException If problem occurs while setting the value.
	 */
    void setValue(String[] key, long value) throws IOException;
    
    /**
     * Sets double value of DB element.
	 * @param key The value key and its path.
	 * @param value The value to set.
	 * @throws IOException If problem occurs while setting the value.
     */
    void setValue(String[] key, double value) throws IOException;
	
	/**
	 * Gets a value from DB.
	 * @param key The name of the value to get including its path.
	 * @return The DB value or null if there is no such key.
	 * @throws IOException If the value obtaining and reconstructing fails.
	 * @throws IOException with message = ("Error ...") when there are error on restore
	 * @throws IOException with message = ("Damaged data ...") when there are damage data
	 */
	Object getValue(String[] key) throws IOException;
	
	/**
	 * Gets a value from DB.
	 * @param key The name of the value to get including its path.
	 * @param externalizable Instance of Externalizable which will be initialized with 
	 * the stored value
	 * @throws IOException If the value obtaining and reconstructing fails.
	 * @throws IOException with message = ("Error ...") when there are error on restore
	 * @throws IOException with message = ("Damaged data ...") when there are damage data
	 */
    void getValue(String[] key, Externalizable externalizable) throws IOException;
    
    /**
	 * Gets an array of values from DB.
	 * @param key The name of the value to get including its path.
	 * @param externalizables Instance of Externalizable which will be initialized with 
	 * the stored value
	 * @throws IOException If the value obtaining and reconstructing fails.
	 * @throws IOException with message = ("Error ...") when there are error on restore
	 * @throws IOException with message = ("Damaged data ...") when there are damage data
	 */
    void getValue(String[] key, Externalizable[] externalizables) throws IOException;
    
    /**
	 * Gets an array of values from DB.
	 * @param key The name of the value to get including its path.
	 * @param b Buffer to fill in.
	 * @param offs Offset to evacuate to.
	 * @param len Maximum number of elements to place into <code>b</code>, starting at 
	 * <code>b[offs]</code>.
	 * @return The real number of bytes copied. This value is in the range 0 to <code>len</code>.
	 * @throws IOException If the value obtaining and reconstructing fails.
	 * @throws IOException with message = ("Error ...") when there are error on restore
	 * @throws IOException with message = ("Damaged data ...") when there are damage data
	 */
    int getValue(String[] key, byte[] b, int offs, int len) throws IOException;
    
	/**
	 * Gets an int value from DB.
	 * @param key The name of the value to get including its path.
	 * @return The DB value or 0 if there is no such key.
	 * @throws IOException If there is no such key.
	 */
    int getIntValue(String[] key) throws IOException;
    
	/**
	 * Gets a long value from DB.
	 * @param key The name of the value to get including its path.
	 * @return The DB value or 0L if there is no such key.
	 * @throws IOException If there is no such key.
	 */
    long getLongValue(String[] key) throws IOException;
    
	/**
	 * Gets a double value from DB.
	 * @param key The name of the value to get including its path.
	 * @return The DB value or 0.0 if there is no such key.
	 * @throws IOException If there is no such key.
	 */
    double getDoubleValue(String[] key) throws IOException;
 
    /**
	 * Checks whether an element is in the DB.
	 * @param key The element and its path.
	 * @return <code>true</code> if the element is in the DB and <code>false</code> otherwise.
	 * @throws IOException If access to the underlying storage fails.
	 */
	boolean isPresent(String[] key) throws IOException;
	
	/**
	 * Deletes an element from the DB.
	 * @param key The element and its path.
	 * @throws IOException If there is no such element or security fails.
	 * @throws IOException with message = ("Delete operation taked a lot ...")
	 */
	void delete(String[] key) throws IOException;
	
	/**
	 * Lists all elements at an existing path with a given type.
	 * 
	 * If the type is not a SubPath list recursively for any of the found subpaths till 
	 * enumerating all leaf elements.
	 * @param path The path to be listed.
	 * @param type Description of the type.
	 * @return Array of found elements.
	 * @throws IOException If the listing fails.
	 */
	String[] list(String path[], byte type) throws IOException;
	
	/**
	 * Gets an element type by its key.
	 * @param key The value key and its path.
	 * @return The value type or EMPTY if there is no such key
	 * @throws IOException If the type detection fails.
	 */
	byte getType(String[] key) throws IOException;	

	/** 
	 * Determine if the element referenced by the given pathname is a directory.
	 * @param key Element to be examined
	 * @return Returns <code>true</code> if the element exists and is a directory; <code>false</code> otherwise
	 * @throws IOException If the operation fails.
	 */
    boolean isArray(String[] key) throws IOException;
    
    /**
     * Moves a path in the DB.
     * @param from Source path.
     * @param to Destination path.
     * @throws IOException If the DB is critical or locked.
     */
    void move(String[] from, String[] to) throws IOException;
	
    /**
     * Searches for DB node.
     * @param key Root path to start from.
     * @return Current node or null if not found and last node.
     */
    DBNode getNode(String[] key) throws IOException;
    
	/**
	 * Locks the DB.
	 */
    void lock();

    /**
     * Unlocks the DB.
     */
    void unlock();

	/**
	 * Saves the DB using the DB filename.
	 */
    void save();
    
    /**
     * Backups the DB in its current state.
     */
    void backup();
    
    /**
     * Backups the DB in its current state.
     * @param out the backup stream
     * @throws IOException If the backup fails.
     */
    void backup(OutputStream out) throws IOException;

    /**
     * Restores the DB from a backup
     * @param in the restore stream
     * @throws IOException If the restore fails.
     */
    void restore(InputStream in) throws IOException;
    
    /**
     * Returns whether the DB is a critical one.
     * @return Returns true if the DB is critical and false otherwise
     */
    boolean isCritical();

    /**
     * Returns whether the DB is being closed.
     * @return Returns true if the DB is closed already and false otherwise
     */
	boolean isClosed();
    
    /**
     * Closes the DB.
     */
	void close();
}
