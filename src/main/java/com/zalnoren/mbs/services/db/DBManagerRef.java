package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

/**
 * This class is created to provide validation for the {@link DBManager} interface.
 * 
 * @deprecated
 */
@Deprecated
public final class DBManagerRef {
    
    /**
     * This field is package-private and not final, so only code in this package can assign it.
     * While it is null, every public method below throws IOException from check().
     */
    static DBManager dbManager;
	
	/**
	 * The class holds only static delegates and is never instantiated.
	 */
	private DBManagerRef() {}
	
    /**
     * Returns {@link DBManager#getCustomDB(File)} if there is DBManager instance, otherwise 
     * throws exception.
     * @param f the db file
     * @return the custom DB
     * @throws IOException with message = ("DBManager Instance not found !!!") 
     */
    public static DB getCustomDB(File f) throws IOException {
		// Calling check() first means a missing manager shows up as an IOException with a fixed
		// message, not as a NullPointerException.
		return check().getCustomDB(f);
	}
    
    /**
     * Returns {@link DBManager#getCustomDB(File, boolean)} if there is DBManager instance, otherwise 
     * throws exception.
     * @param f the db file
     * @param crit is this DB critical
     * @return the custom DB
     * @throws IOException with message = ("DBManager Instance not found !!!") 
     */
    public static DB getCustomDB(File f, boolean crit) throws IOException {
    	return check().getCustomDB(f, crit);
    }
    
    /**
	 * Returns {@link DBManager#getCustomDB(String, File)} if there is DBManager instance, otherwise 
	 * throws exception.
	 * @param f the db file
	 * @param alias the alias
	 * @return the custom DB
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static DB getCustomDB(String alias, File f) throws IOException {
		return check().getCustomDB(alias, f);
	}
	
    /**
	 * Returns {@link DBManager#getCustomDB(String, File, boolean) } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @param f the db file
	 * @param alias the alias
	 * @param crit is this DB critical
	 * @return the custom DB
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static DB getCustomDB(String alias, File f, boolean crit) throws IOException {
		return check().getCustomDB(alias, f, crit);
	}
	
    /**
	 * Returns {@link DBManager#getCustomDB(String) } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @param alias the alias
	 * @return the custom DB
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
    public static DB getCustomDB(String alias) throws IOException {
		return check().getCustomDB(alias);
	}
    
    /**
	 * Returns {@link DBManager#getCustomDB(String, boolean) } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @param alias the alias
	 * @param crit is this DB critical
	 * @return the custom DB
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
    public static DB getCustomDB(String alias, boolean crit) throws IOException {
    	return check().getCustomDB(alias, crit);
    }
    
	/**
	 * Returns {@link DBManager#ungetCustomDB(DB) } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @param db the DB
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static void ungetCustomDB(DB db) throws IOException {
		// Like every delegate here, this passes the caller's argument through unchanged. Null
		// handling is left to the manager.
		check().ungetCustomDB(db);
	}
	
	/**
	 * Returns {@link DBManager#ungetCustomDB(String) } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @param alias the DB alias
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
    public static void ungetCustomDB(String alias) throws IOException {
		check().ungetCustomDB(alias);
	}
	
	/**
	 * Returns {@link DBManager#save() } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static void save() throws IOException {
		// This delegates to DBManager.save(), which is itself deprecated.
		check().save();
	}
	
	/**
	 * Returns {@link DBManager#listCustomDBAliases() } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @return list with custom DB aliases
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static String[] listCustomDBAliases() throws IOException {
		// DBManager.listCustomDBAliases() declares no exception. The IOException in this signature
		// comes only from check().
		return check().listCustomDBAliases();
	}
	
	/**
	 * Returns {@link DBManager#listActiveCustomDBAliases() } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @return list with active custom DB aliases
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static String[] listActiveCustomDBAliases() throws IOException {
		return check().listActiveCustomDBAliases();
	}
	
	/**
	 * Returns {@link DBManager#deleteCustomDB(DB) } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @param db custom DB object
	 * @return the result of the operation
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static boolean deleteCustomDB(DB db) throws IOException {
		// DBManager.deleteCustomDB(DB) declares no exception either, so the only IOException here
		// is a missing manager.
		return check().deleteCustomDB(db);
	}
		
	/**
	 * Returns {@link DBManager#deleteCustomDB(String) } if there is DBManager 
	 * instance, otherwise throws exception.
	 * @param alias the DB alias
	 * @return the result of the operation
	 * @throws IOException with message = ("DBManager Instance not found !!!") 
	 */
	public static boolean deleteCustomDB(String alias) throws IOException {
		return check().deleteCustomDB(alias);
	}
	
	/*
	 * Checks DBManager instance
	 */
	private static DBManager check() throws IOException {
		// This is the single point that turns an absent manager into an IOException for all the
		// delegates.
		if (dbManager == null) {
			throw new IOException("DBManager Instance not found !!!");
		}
		return dbManager;
	}
	
}
