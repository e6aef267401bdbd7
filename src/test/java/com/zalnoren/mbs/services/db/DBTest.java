/*
 * Exercises the custom database that DBManagerImpl keeps in a temporary directory, and checks what
 * the tests rely on. Values are stored under key paths and read back after reopening. Nodes are
 * walked in insertion order. Subtrees are listed, moved and deleted, backups are taken and
 * restored, and the manager counts the users of each alias. JUnit creates a new instance for each
 * test method, so each test gets its own directory and manager.
 */
package com.zalnoren.mbs.services.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class DBTest {

	private final File dir = Files.createTempDirectory("db").toFile();
	private final DBManager manager = new DBManagerImpl(dir);

	/**
	 * Declared only because the field initializer that creates the temporary directory can throw
	 * IOException, and every constructor must declare that.
	 */
	public DBTest() throws IOException {
	}

	/**
	 * Writes two ints, so one Point takes 8 bytes; readExternal must read them in the same order.
	 */
	static final class Point implements Externalizable {
		int x, y;

		public void writeExternal(DataOutput out) throws IOException {
			out.writeInt(x);
			out.writeInt(y);
		}

		public void readExternal(DataInput in) throws IOException {
			x = in.readInt();
			y = in.readInt();
		}
	}

	/**
	 * Turns the arguments into a key path; for example k("a", "b", "flag") is a path three levels
	 * deep.
	 */
	private static String[] k(String... path) {
		return path;
	}

	@Test
	public void savedTreeComesBackWhenReopened() throws Exception {
		DB db = manager.getCustomDB("app");
		db.setValue(k("a", "s"), "text", DB.STRING);
		db.setValue(k("a", "n"), 7L);
		db.setValue(k("a", "b", "flag"), Boolean.TRUE, DB.BOOLEAN);
		Point p = new Point();
		p.x = 3;
		p.y = -4;
		db.setValue(k("p"), p, DB.EXTERN);
		// This manager is the only user, so ungetting the alias is expected to close the database.
		manager.ungetCustomDB("app");
		assertTrue(db.isClosed());

		// A second manager over the same directory must find everything stored through the first
		// one.
		DB again = new DBManagerImpl(dir).getCustomDB("app");
		assertEquals("text", again.getValue(k("a", "s")));
		// The value was stored as the long 7L and is read back through getIntValue.
		assertEquals(7, again.getIntValue(k("a", "n")));
		assertEquals(DB.BOOLEAN, again.getType(k("a", "b", "flag")));
		Point q = new Point();
		again.getValue(k("p"), q);
		assertEquals(3, q.x);
		assertEquals(-4, q.y);

		DBNode a = again.getNode(k("a"));
		// The children must come back in insertion order (s, n, b), and next() after the last one
		// returns null.
		DBNode first = a.firstChild();
		assertEquals("s", first.getName());
		assertEquals("n", first.next().getName());
		assertEquals("b", first.next().next().getName());
		assertNull(first.next().next().next());
		assertSame(a, first.parent());
		// find takes a slash-separated path relative to the node.
		assertEquals(Boolean.TRUE, a.find("b/flag").getValue());
	}

	@Test
	public void listDeleteAndMove() throws Exception {
		DB db = manager.getCustomDB("tree");
		db.setValue(k("1", "c", "be", "x"), 1);
		db.setValue(k("2", "c", "me", "0"), 2);
		db.setValue(k("idc"), 5);
		// NODE lists only inner nodes, so the leaf key "idc" is left out; KEY lists only leaves as
		// slash paths; ALL lists both, depth-first.
		assertArrayEquals(new String[] { "1", "2" }, db.list(new String[0], DB.NODE));
		assertArrayEquals(new String[] { "c/be/x" }, db.list(k("1"), DB.KEY));
		assertArrayEquals(new String[] { "c", "c/be", "c/be/x" }, db.list(k("1"), DB.ALL));
		// A path that does not exist lists as null, not as an empty array.
		assertNull(db.list(k("9"), DB.NODE));
		assertTrue(db.isArray(k("1")));

		db.move(k("1", "c"), k("3", "d"));
		assertFalse(db.isPresent(k("1", "c")));
		assertEquals(1, db.getIntValue(k("3", "d", "be", "x")));
		try {
			// Moving a path into its own subtree must throw, and the data must stay where it was.
			db.move(k("3"), k("3", "d"));
			fail("moved a path into its own subtree");
		} catch (IOException expected) {
			assertEquals(1, db.getIntValue(k("3", "d", "be", "x")));
		}

		db.delete(k("2"));
		assertFalse(db.isPresent(k("2", "c", "me", "0")));
		try {
			db.delete(k("2"));
			fail("deleted a missing element");
		} catch (IOException expected) {
		}
		DBNode x = db.getNode(k("3", "d", "be", "x"));
		// Deleting through a node handle must leave that handle invalid.
		x.delete();
		assertFalse(x.isValid());
	}

	@Test
	public void externArraysBytesAndDamagedBackups() throws Exception {
		DB db = manager.getCustomDB("ext");
		Point a = new Point(), b = new Point();
		a.x = 1;
		b.x = 2;
		db.setValue(k("ps"), new Point[] { a, b }, DB.EXTERN);
		Point[] read = { new Point(), new Point() };
		db.getValue(k("ps"), read);
		assertEquals(2, read[1].x);
		byte[] buf = new byte[100];
		// Two Points of 8 bytes each give the 16 bytes copied into the buffer.
		assertEquals(16, db.getValue(k("ps"), buf, 0, 100));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		db.backup(out);
		db.delete(k("ps"));
		// The backup was taken before the delete, so restoring it brings the key back.
		db.restore(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(db.isPresent(k("ps")));
		try {
			db.restore(new ByteArrayInputStream(new byte[] { 1, 2 }));
			fail("restored garbage");
		} catch (IOException expected) {
		}
		try {
			// A string is refused when the requested type is INT.
			db.setValue(k("bad"), "x", DB.INT);
			fail("stored a string as int");
		} catch (IOException expected) {
		}
	}

	@Test
	public void managerCountsUsersAndDeletesOnlyUnused() throws Exception {
		DB db = manager.getCustomDB("shared");
		// Getting the same alias twice returns the same instance and counts two users.
		assertSame(db, manager.getCustomDB("shared"));
		db.setValue(k("v"), 1);
		manager.ungetCustomDB("shared");
		assertFalse(db.isClosed());
		// One user remains, so the database stays open and cannot be deleted yet.
		assertFalse(manager.deleteCustomDB("shared"));
		assertArrayEquals(new String[] { "shared" }, manager.listActiveCustomDBAliases());
		// Ungetting by instance releases the last user and closes the database.
		manager.ungetCustomDB(db);
		assertTrue(db.isClosed());
		assertArrayEquals(new String[] { "shared" }, manager.listCustomDBAliases());
		assertTrue(manager.deleteCustomDB("shared"));
		assertFalse(new File(dir, "shared.db").exists());
		try {
			// This static path fails with this exact message when no manager is registered.
			DBManagerRef.getCustomDB("shared");
			fail("no manager is registered");
		} catch (IOException e) {
			assertEquals("DBManager Instance not found !!!", e.getMessage());
		}
	}
}
