/*
 * Each node holds a name, a type byte with its value, and a list of children that fixes sibling
 * order. A node joins its parent's list when it is constructed, so building or reading a tree
 * needs no separate attach step. Most public methods run under the owning DBImpl's lock through
 * db.locked, so they also fail once the DB is closed. setValue normalises values through convert
 * before storing them. write and read serialize a node and its subtree depth first in one matching
 * format.
 */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a {@link DBImpl} tree: a name, at most one typed value and the children in the order
 * they were added. An EXTERN value is kept as the bytes that the Externalizable objects wrote.
 */
final class DBNodeImpl implements DBNode {

	private final DBImpl db;
	private final String name;
	private DBNodeImpl parent;
	final List<DBNodeImpl> children = new ArrayList<DBNodeImpl>();
	private byte type = DB.EMPTY;
	private Object value;

	DBNodeImpl(DBImpl db, DBNodeImpl parent, String name) {
		this.db = db;
		this.parent = parent;
		this.name = name;
		if (parent != null) {
			// This is the only place a node joins a tree, so read and child attach nodes just by
			// constructing them.
			parent.children.add(this);
		}
	}

	public String getName() {
		return name;
	}

	/** The child of that name, created when <code>create</code> is true, or null. */
	DBNodeImpl child(String childName, boolean create) {
		// Linear search: the first child of that name wins. A created child is appended last, and
		// that order is what next() and the saved file follow.
		for (DBNodeImpl c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return create ? new DBNodeImpl(db, this, childName) : null;
	}

	/** The node at the path under this one, or null. */
	DBNodeImpl node(String[] path, boolean create) {
		DBNodeImpl n = this;
		// Stops at the first missing step when create is false; an empty path returns this node.
		for (int i = 0; n != null && i < path.length; i++) {
			n = n.child(path[i], create);
		}
		return n;
	}

	public DBNode next() throws IOException {
		return db.locked(() -> {
			if (parent == null) {
				return null;
			}
			int i = parent.children.indexOf(this);
			return i >= 0 && i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
		});
	}

	public DBNode firstChild() throws IOException {
		return db.locked(() -> children.isEmpty() ? null : children.get(0));
	}

	public DBNode find(String path) throws IOException {
		return db.locked(() -> node(path.split("/"), false));
	}

	public DBNode parent() throws IOException {
		return db.locked(() -> parent);
	}

	public Object getValue() throws IOException {
		// EXTERN bytes are cloned so a caller cannot change the stored state.
		return db.locked(() -> type == DB.EXTERN ? ((byte[]) value).clone() : value);
	}

	public int getIntValue() throws IOException {
		return number().intValue();
	}

	public long getLongValue() throws IOException {
		return number().longValue();
	}

	public double getDoubleValue() throws IOException {
		return number().doubleValue();
	}

	private Number number() throws IOException {
		Object v = getValue();
		// An EMPTY node reads as 0, while a STRING, BOOLEAN or CHARACTER value throws. A LONG read
		// through getIntValue keeps only its low 32 bits, as intValue does.
		if (v == null) {
			return 0;
		}
		if (!(v instanceof Number)) {
			throw new IOException("Error: the value of " + name + " is not a number");
		}
		return (Number) v;
	}

	public void getValue(Externalizable ext) throws IOException {
		getValue(new Externalizable[] { ext });
	}

	/** Restores the stored states into the objects, in order, while there are bytes left. */
	void getValue(Externalizable[] exts) throws IOException {
		// Only the array reference is taken under the lock. Stored arrays are always fresh ones
		// from convert or read, never changed in place, so decoding outside the lock sees fixed
		// bytes.
		byte[] b = db.locked(() -> {
			if (type != DB.EXTERN) {
				throw new IOException("Error: " + name + " holds no EXTERN value");
			}
			return (byte[]) value;
		});
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		try {
			// Decoding stops when either the objects or the bytes run out. With two objects stored
			// and three passed, the third keeps its state. A stored object cut short ends in
			// EOFException, reported as damaged data.
			for (int i = 0; i < exts.length && in.available() > 0; i++) {
				exts[i].readExternal(in);
			}
		} catch (EOFException e) {
			throw new IOException("Damaged data in " + name, e);
		}
	}

	public int getValue(byte[] b, int off, int len) throws IOException {
		byte[] v = db.locked(() -> {
			if (type == DB.STRING) {
				return ((String) value).getBytes(StandardCharsets.UTF_8);
			}
			if (type != DB.EXTERN) {
				throw new IOException("Error: " + name + " holds no byte value");
			}
			return (byte[]) value;
		});
		// Copies at most len bytes: a 10-byte value read with len 4 fills four bytes from off and
		// returns 4.
		int n = Math.min(len, v.length);
		System.arraycopy(v, 0, b, off, n);
		return n;
	}

	public void setValue(Object value, int type) throws IOException {
		// Conversion happens before the lock, so a caller's writeExternal runs unlocked. A failing
		// conversion leaves the old type and value in place.
		Object v = convert(value, (byte) type);
		db.locked(() -> {
			this.type = (byte) type;
			this.value = v;
			return null;
		});
	}

	public void setValue(int value) throws IOException {
		setValue(value, DB.INT);
	}

	public void setValue(long value) throws IOException {
		setValue(value, DB.LONG);
	}

	public void setValue(double value) throws IOException {
		setValue(value, DB.DOUBLE);
	}

	/** The value in the class that the type keeps it in. */
	private Object convert(Object value, byte type) throws IOException {
		try {
			switch (type) {
			// Numeric types convert through Number: 3.7 stored as INT becomes 3, and 300 stored as
			// BYTE becomes 44. BOOLEAN and CHARACTER need a value of that exact class.
			case DB.STRING: return value.toString();
			case DB.INT: return ((Number) value).intValue();
			case DB.SHORT: return ((Number) value).shortValue();
			case DB.LONG: return ((Number) value).longValue();
			case DB.BOOLEAN: return (Boolean) value;
			case DB.BYTE: return ((Number) value).byteValue();
			case DB.CHARACTER: return (Character) value;
			case DB.FLOAT: return ((Number) value).floatValue();
			case DB.DOUBLE: return ((Number) value).doubleValue();
			case DB.EXTERN:
				if (value instanceof byte[]) {
					return ((byte[]) value).clone();
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// An Object[] is written element by element into one byte array, which
				// getValue(Externalizable[]) splits again in the same order.
				for (Object e : value instanceof Object[] ? (Object[]) value : new Object[] { value }) {
					((Externalizable) e).writeExternal(out);
				}
				out.flush();
				return bytes.toByteArray();
			default:
				throw new IOException("Error while setting data: unknown type " + type);
			}
		} catch (ClassCastException | NullPointerException e) {
			throw new IOException("Error while setting data: " + value + " is not of type " + type, e);
		}
	}

	public void delete() throws IOException {
		db.locked(() -> {
			remove();
			return null;
		});
	}

	public void deleteAllBefore() throws IOException {
		db.locked(() -> {
			if (parent != null) {
				// Siblings before this one are removed from the front of the list until this node
				// is first; then this node goes too.
				while (parent.children.get(0) != this) {
					parent.children.get(0).remove();
				}
			}
			remove();
			return null;
		});
	}

	/** Gives this node's value and children to the target and takes this node out of the tree. */
	void moveTo(DBNodeImpl target) {
		target.type = type;
		target.value = value;
		// Children are re-parented before they are appended, so parent() and isValid on them
		// follow the target.
		for (DBNodeImpl c : children) {
			c.parent = target;
		}
		target.children.addAll(children);
		children.clear();
		remove();
	}

	/** Takes this node out of the tree. The root only loses its value and children. */
	void remove() {
		if (parent != null) {
			parent.children.remove(this);
			parent = null;
		} else {
			// The root has no parent to leave, so it is emptied instead and stays the DB's root.
			children.clear();
			type = DB.EMPTY;
			value = null;
		}
	}

	public byte getType() {
		return type;
	}

	public boolean isValid() throws IOException {
		return db.locked(() -> {
			DBNodeImpl n = this;
			// A node cut out by remove, or left over from a tree replaced by restore, does not
			// reach db.root and reports false.
			while (n.parent != null) {
				n = n.parent;
			}
			return n == db.root;
		});
	}

	/** Writes this node and its subtree. */
	void write(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeByte(type);
		switch (type) {
		case DB.EMPTY: break;
		case DB.STRING: bytes(out, ((String) value).getBytes(StandardCharsets.UTF_8)); break;
		case DB.INT: out.writeInt((Integer) value); break;
		case DB.SHORT: out.writeShort((Short) value); break;
		case DB.LONG: out.writeLong((Long) value); break;
		case DB.BOOLEAN: out.writeBoolean((Boolean) value); break;
		case DB.BYTE: out.writeByte((Byte) value); break;
		case DB.CHARACTER: out.writeChar((Character) value); break;
		case DB.FLOAT: out.writeFloat((Float) value); break;
		case DB.DOUBLE: out.writeDouble((Double) value); break;
		// Any type without its own case is written as length-prefixed bytes, which is how EXTERN
		// values are stored.
		default: bytes(out, (byte[]) value);
		}
		out.writeInt(children.size());
		for (DBNodeImpl c : children) {
			c.write(out);
		}
	}

	private static void bytes(DataOutput out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	/** Reads a node written by {@link #write(DataOutput)} and its subtree. */
	static DBNodeImpl read(DataInput in, DBImpl db, DBNodeImpl parent) throws IOException {
		DBNodeImpl n = new DBNodeImpl(db, parent, in.readUTF());
		n.type = in.readByte();
		switch (n.type) {
		case DB.EMPTY: break;
		case DB.STRING: n.value = new String(bytes(in), StandardCharsets.UTF_8); break;
		case DB.INT: n.value = in.readInt(); break;
		case DB.SHORT: n.value = in.readShort(); break;
		case DB.LONG: n.value = in.readLong(); break;
		case DB.BOOLEAN: n.value = in.readBoolean(); break;
		case DB.BYTE: n.value = in.readByte(); break;
		case DB.CHARACTER: n.value = in.readChar(); break;
		case DB.FLOAT: n.value = in.readFloat(); break;
		case DB.DOUBLE: n.value = in.readDouble(); break;
		case DB.EXTERN: n.value = bytes(in); break;
		default: throw new IOException("Damaged data: type " + n.type + " of " + n.name);
		}
		// Children are read in their written order and attach themselves to n through the
		// constructor, so the returned node is not needed.
		for (int i = in.readInt(); i > 0; i--) {
			read(in, db, n);
		}
		return n;
	}

	private static byte[] bytes(DataInput in) throws IOException {
		// The length prefix sizes the array; readFully needs all of it or throws EOFException,
		// which restore reports as a DB ending early.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}
}
