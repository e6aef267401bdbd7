package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The {@link DBManager} of the Core Services Bundle. A DB opened by alias alone lives in the
 * manager's storage directory as &lt;alias&gt;.db; one opened by file keeps the alias it was
 * given, or the file's path. Each get counts a user; the last unget saves and closes the DB.
 */
public final class DBManagerImpl implements DBManager {

	private static final String SUFFIX = ".db";

	private final File dir;
	/** The files of every alias seen, open or not. */
	private final Map<String, File> files = new HashMap<String, File>();
	private final Map<String, DBImpl> active = new HashMap<String, DBImpl>();
	private final Map<String, Integer> users = new HashMap<String, Integer>();
	private ServiceRegistration<DBManager> reg;

	/**
	 * @param dir the storage directory of the DBs opened by alias
	 */
	public DBManagerImpl(File dir) {
		this.dir = dir;
	}

	/**
	 * Registers this manager as the DBManager service, to which {@link DBManagerRef} then
	 * delegates.
	 */
	public void register(BundleContext bc) {
		reg = bc.registerService(DBManager.class, this, null);
		DBManagerRef.dbManager = this;
	}

	/**
	 * Unregisters the service, after which {@link DBManagerRef} has no manager, and saves and
	 * closes the DBs still open.
	 */
	public synchronized void unregister() {
		if (DBManagerRef.dbManager == this) {
			DBManagerRef.dbManager = null;
		}
		reg.unregister();
		for (DBImpl db : active.values()) {
			db.close();
		}
		active.clear();
		users.clear();
	}

	public DB getCustomDB(File f) throws IOException {
		return getCustomDB(f, false);
	}

	public DB getCustomDB(File f, boolean crit) throws IOException {
		return getCustomDB(f.getPath(), f, crit);
	}

	public DB getCustomDB(String alias, File f) throws IOException {
		return getCustomDB(alias, f, false);
	}

	/**
	 * A directory given as the file holds the DB as &lt;alias&gt;.db.
	 */
	public synchronized DB getCustomDB(String alias, File f, boolean crit) throws IOException {
		DBImpl db = active.get(alias);
		if (db == null) {
			File file = f.isDirectory() ? new File(f, new File(alias).getName() + SUFFIX) : f;
			db = new DBImpl(file, crit);
			active.put(alias, db);
			files.put(alias, file);
		}
		users.merge(alias, 1, Integer::sum);
		return db;
	}

	public DB getCustomDB(String alias) throws IOException {
		return getCustomDB(alias, false);
	}

	public synchronized DB getCustomDB(String alias, boolean crit) throws IOException {
		File f = files.get(alias);
		return getCustomDB(alias, f != null ? f : new File(dir, alias + SUFFIX), crit);
	}

	public synchronized void ungetCustomDB(DB dbCustom) throws IOException {
		ungetCustomDB(aliasOf(dbCustom));
	}

	public synchronized void ungetCustomDB(String alias) throws IOException {
		Integer n = users.get(alias);
		if (n == null) {
			throw new IOException("Error: the DB " + alias + " is not in use");
		}
		if (n > 1) {
			users.put(alias, n - 1);
		} else {
			users.remove(alias);
			active.remove(alias).close();
		}
	}

	@Deprecated
	public synchronized void save() {
		for (DBImpl db : active.values()) {
			db.save();
		}
	}

	public synchronized String[] listCustomDBAliases() {
		TreeSet<String> ret = new TreeSet<String>(files.keySet());
		String[] names = dir.list();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].endsWith(SUFFIX)) {
				ret.add(names[i].substring(0, names[i].length() - SUFFIX.length()));
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	public synchronized String[] listActiveCustomDBAliases() {
		return new TreeSet<String>(active.keySet()).toArray(new String[active.size()]);
	}

	public synchronized boolean deleteCustomDB(DB db) {
		String alias = aliasOf(db);
		return alias != null && deleteCustomDB(alias);
	}

	public synchronized boolean deleteCustomDB(String alias) {
		File f = files.get(alias);
		if (f == null) {
			f = new File(dir, alias + SUFFIX);
		}
		if (active.containsKey(alias) || !f.isFile()) {
			return false;
		}
		files.remove(alias);
		return f.delete();
	}

	private String aliasOf(DB db) {
		for (Map.Entry<String, DBImpl> e : active.entrySet()) {
			if (e.getValue() == db) {
				return e.getKey();
			}
		}
		for (Map.Entry<String, File> e : files.entrySet()) {
			if (db instanceof DBImpl && e.getValue().equals(((DBImpl) db).getFile())) {
				return e.getKey();
			}
		}
		return null;
	}
}
