package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

/**
 * {@link DB} Manager.
 * 
 */
public interface DBManager {

    /**
     * Main DB alias.
     */
    String MAIN_DB = "<main>";
	
    /**
     * Returns custom DB. 
     * The <code>f</code> may be a directory. 
     * @param f File, where the DB is loaded.
     * @return Custom DB
     * @throws IOException if the custom DB cannot be obtained (f cannot be read)
     * @throws IOException Thrown for an existing DB under another User. 
     * If so, f the DB throws the exception's detail message (of existing DB),
     * otherwise it sets the User with write permissions
     * @throws IOException Thrown if the requested DB is not critical and 
     * for the alias there are two DBs (non-critical and critical). 
     * Applies cases when restoring data from the non-critical file and the restored 
     * data is for the critical one. 
     */
    DB getCustomDB(File f) throws IOException;
    
	/**
     * Returns custom DB. 
     * @param f File, where the DB is loaded.
     * @param crit Critical Mode
     * @return Custom DB
     * @throws IOException if the custom DB cannot be obtained (f cannot be read)
     * @throws IOException Thrown for an existing DB under another User. 
     * If so, f the DB throws the exception's detail message (of existing DB),
     * otherwise it sets the User with write permissions
     * @throws IOException Thrown if the requested DB is not critical and 
     * for the alias there are two DBs (non-critical and critical). 
     * Applies cases when restoring data from the non-critical file and the restored 
     * data is for the critical one. 
     */
    DB getCustomDB(File f, boolean crit) throws IOException;
    
    /**
     * Returns custom DB. 
     * The <code>f</code> may be a directory. 
     */
    DB getCustomDB(String alias, File f) throws IOException;
    
	/**
     * Returns custom DB. 
     */
    DB getCustomDB(String alias, File f, boolean crit) throws IOException;
    
    /**
     * Returns requested DB only if it is already created by the 
     * DBManager, throws exception otherwise. 
     * When the number of alias instances gets 0 - 
     * it removes reference.
     * DBs restored from non-critical files are added with 
     * <code>critical</code> <code>false</code>
     * 
     * @param alias String representing the DB
     * @return Custom DB
     * @throws IOException (with message) if the last used by this bundle closes
     * 
     * @see DBManager#getCustomDB(String)
     */
    DB getCustomDB(String alias) throws IOException;
    
    /**
     * Returns requested DB only if it is already created by the 
     * DBManager, throws exception otherwise. 
     * DBs restored from non-critical files are added with 
     * <code>critical</code> <code>false</code>
     * 
     * @param alias String representing the DB
     * @param crit Critical Mode
     * @return Custom DB
     * @throws IOException (with message) if the last used by this bundle closes
     * 
     * @see DBManager#getCustomDB(String)
     */
    DB getCustomDB(String alias, boolean crit) throws IOException;
    
    /**
     * No further usage of the DB
     * @param dbCustom DB to release ref to
     */
    void ungetCustomDB(DB dbCustom) throws IOException;
    
    /**
     * Releases all references from this bundle to the DB for the alias 
     * No further usage of the DB
     *
     * @param alias Custom DB alias to realease to
     */
    void ungetCustomDB(String alias) throws IOException;
    
    /**
     * Stores the results from all instances of custom DBs into their own 
     * files on the underlying file system. 
     * It does nothing if any of these DBs is not the last alive for the 
     * bundle, which created it. 
     * If there is DB modification after that, it waits for a while for any 
     * unsaved data from another custom DB or for another custom DB and then stores the changes. 
     * Several calls to different custom DBs, which are the last used by 
     * their bundles and have been modified after the last save, store these 
     * files simultaneously.
     * @deprecated
     */
    @Deprecated
	void save() throws IOException;
	
    /**
     * Returns all DB aliases
     * 
     * @return String[]
     */
    String[] listCustomDBAliases();
    
    /**
     * List all aliases for active DBs.
     * 
     * @return Array of aliases
     */
    String[] listActiveCustomDBAliases();
    
    /**
     * Removes the DB only if it is not used. 
     * Otherwise 'f' it does nothing and returns f <code>false</code>. 
     * The DB file is also deleted
     * 
     * @param db DB to delete
     * @return <code>true</code> if DB alias is removed f<code>false</code> if
     * alias not found or DB is used
     */
    boolean deleteCustomDB(DB db);
    
    /**
     * Removes the DB only if it is not used. 
     * Otherwise 'f' it does nothing and returns f <code>false</code>. 
     * The DB file is also deleted
     * 
     * @param alias DB alias
     * @return <code>true</code> if DB alias is removed f<code>false</code> if
     * alias not found or DB is used
     */
	boolean deleteCustomDB(String alias);
	
}
