/*
 * Keeps a key-value tree in memory and saves it as one file. Each public accessor resolves a
 * String[] key to a DBNodeImpl through locked(), so every tree walk and change runs under one
 * reentrant lock; the node then reads or writes its own value. save and backup write the whole
 * tree to a temporary file that then replaces the target. restore builds a complete new tree
 * before it swaps the root. Once close() has saved, every call through locked() throws.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DB held in memory as a tree of {@link DBNodeImpl} and saved to one file. The file, a backup
 * and a restore stream hold the same format: a magic number, then the root node and its subtree.
 */
final class DBImpl implements DB {

	/**
	 * Written first and checked first by restore, so a stream of another kind fails before any
	 * node is read.
	 */
	private static final int MAGIC = 0x5a444231;
	private static final Logger LOGGER = LoggerFactory.getLogger(DBImpl.class.getName());

	/** An operation that runs under the DB's lock. */
	interface Op<T> {
		T run() throws IOException;
	}

	private final File file;
	private final boolean critical;
	private final ReentrantLock mutex = new ReentrantLock();
	private boolean closed;
	/**
	 * restore replaces this whole tree, so nodes of an earlier tree no longer reach it, which is
	 * what DBNodeImpl.isValid checks.
	 */
	DBNodeImpl root = new DBNodeImpl(this, null, "");

	/**
	 * Opens the DB of a file, empty when the file does not exist yet.
	 */
	DBImpl(File file, boolean critical) throws IOException {
		this.file = file;
		this.critical = critical;
		// A missing file leaves the empty root, and the first save creates the file.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				restore(in);
			}
		}
	}

	<T> T locked(Op<T> op) throws IOException {
		mutex.lock();
		try {
			// Checked under the lock, so an operation either completes before close() sets the
			// flag or sees it and throws.
			if (closed) {
				throw new IOException("Error: the DB " + file + " is closed");
			}
			return op.run();
		} finally {
			mutex.unlock();
		}
	}

	private DBNodeImpl node(String[] key, boolean create) throws IOException {
		// With create true, each missing node along the key is added as EMPTY; with false, a
		// missing step gives null. An empty key resolves to the root.
		return locked(() -> root.node(key, create));
	}

	private DBNodeImpl value(String[] key) throws IOException {
		DBNodeImpl n = node(key, false);
		if (n == null) {
			// The numeric getters give 0 for a missing key, but these callers need a node and fail
			// instead.
			throw new IOException("Error: no value for " + String.join("/", key));
		}
		return n;
	}

	public void setValue(String[] key, Object value, byte type) throws IOException {
		node(key, true).setValue(value, type);
	}

	public void setValue(String[] key, int value) throws IOException {
		node(key, true).setValue(value);
	}

	public void setValue(String[] key, long value) throws IOException {
		node(key, true).setValue(value);
	}

	public void setValue(String[] key, double value) throws IOException {
		node(key, true).setValue(value);
	}

	public Object getValue(String[] key) throws IOException {
		DBNodeImpl n = node(key, false);
		return n == null ? null : n.getValue();
	}

	public void getValue(String[] key, Externalizable externalizable) throws IOException {
		value(key).getValue(externalizable);
	}

	public void getValue(String[] key, Externalizable[] externalizables) throws IOException {
		value(key).getValue(externalizables);
	}

	public int getValue(String[] key, byte[] b, int offs, int len) throws IOException {
		return value(key).getValue(b, offs, len);
	}

	public int getIntValue(String[] key) throws IOException {
		DBNodeImpl n = node(key, false);
		return n == null ? 0 : n.getIntValue();
	}

	public long getLongValue(String[] key) throws IOException {
		DBNodeImpl n = node(key, false);
		return n == null ? 0L : n.getLongValue();
	}

	public double getDoubleValue(String[] key) throws IOException {
		DBNodeImpl n = node(key, false);
		return n == null ? 0.0 : n.getDoubleValue();
	}

	public boolean isPresent(String[] key) throws IOException {
		return node(key, false) != null;
	}

	public void delete(String[] key) throws IOException {
		value(key).delete();
	}

	/**
	 * NODE gives the names of the nodes directly under the path that hold no value; KEY the paths, relative to it and
	 * joined with '/', of the nodes under it that hold a value; ALL the paths of all nodes under it.
	 * A path that does not exist gives null.
	 */
	public String[] list(String[] path, byte type) throws IOException {
		return locked(() -> {
			DBNodeImpl n = root.node(path, false);
			if (n == null) {
				return null;
			}
			List<String> ret = new ArrayList<String>();
			list(n, "", type, ret);
			return ret.toArray(new String[ret.size()]);
		});
	}

	/**
	 * Example with an EMPTY node a holding an INT node b: NODE lists only "a" and does not
	 * descend; KEY lists "a/b"; ALL lists "a" and "a/b".
	 */
	private static void list(DBNodeImpl n, String prefix, byte type, List<String> ret) {
		for (DBNodeImpl c : n.children) {
			String name = prefix + c.getName();
			if (type == ALL || (c.getType() == EMPTY) == (type == NODE)) {
				ret.add(name);
			}
			if (type != NODE) {
				list(c, name + '/', type, ret);
			}
		}
	}

	public byte getType(String[] key) throws IOException {
		DBNodeImpl n = node(key, false);
		return n == null ? EMPTY : n.getType();
	}

	public boolean isArray(String[] key) throws IOException {
		return locked(() -> {
			DBNodeImpl n = root.node(key, false);
			return n != null && !n.children.isEmpty();
		});
	}

	public void move(String[] from, String[] to) throws IOException {
		// Refused for critical DBs, and while another thread holds the lock (for example through
		// lock()) rather than waiting for it.
		if (critical || (mutex.isLocked() && !mutex.isHeldByCurrentThread())) {
			throw new IOException("Error: the DB " + file + " is critical or locked");
		}
		locked(() -> {
			DBNodeImpl source = root.node(from, false);
			// Copying to to the length of from makes the test true when to equals from or lies
			// under it: from a/b to a/b/c is refused. A shorter target such as a is padded with
			// nulls and passes.
			if (source == null || to.length == 0 || Arrays.equals(from, Arrays.copyOf(to, from.length))) {
				throw new IOException("Error: cannot move " + String.join("/", from));
			}
			// The target keeps its own name and position but loses its children, then takes the
			// source's value and children.
			DBNodeImpl target = root.node(to, true);
			target.children.clear();
			source.moveTo(target);
			return null;
		});
	}

	public DBNode getNode(String[] key) throws IOException {
		return node(key, false);
	}

	/**
	 * Holding the lock across several calls makes them one unit for other threads; the lock is
	 * reentrant, so this thread's own calls still pass locked().
	 */
	public void lock() {
		mutex.lock();
	}

	public void unlock() {
		mutex.unlock();
	}

	public void save() {
		write(file);
	}

	public void backup() {
		write(new File(file.getPath() + ".bak"));
	}

	/** Writes the DB to a new file that then replaces the given one. */
	private void write(File f) {
		// The tree goes to the .tmp sibling first and is moved over the target only when writing
		// succeeded. Errors are logged, not thrown, so save and close do not fail on them.
		File tmp = new File(f.getPath() + ".tmp");
		try {
			locked(() -> {
				f.getAbsoluteFile().getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(tmp)) {
					backup(out);
				}
				return Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			});
		} catch (IOException e) {
			LOGGER.error("Error saving the DB " + f, e);
		}
	}

	public void backup(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		locked(() -> {
			data.writeInt(MAGIC);
			root.write(data);
			return null;
		});
		data.flush();
	}

	public void restore(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		try {
			if (data.readInt() != MAGIC) {
				throw new IOException("Damaged data: not a DB");
			}
			// The new tree is read completely before the lock is taken, so a damaged stream throws
			// and leaves the current root unchanged.
			DBNodeImpl read = DBNodeImpl.read(data, this, null);
			locked(() -> root = read);
		} catch (java.io.EOFException e) {
			throw new IOException("Damaged data: the DB ends early", e);
		}
	}

	public boolean isCritical() {
		return critical;
	}

	public boolean isClosed() {
		return closed;
	}

	/** Saves the DB, after which every access throws. */
	public void close() {
		mutex.lock();
		try {
			if (!closed) {
				// save() can take the reentrant lock again here. closed is set only afterwards,
				// because locked() would refuse the save once it is set.
				save();
				closed = true;
			}
		} finally {
			mutex.unlock();
		}
	}

	File getFile() {
		return file;
	}
}
