package com.zalnoren.util.hash;

/**
 * A map from int keys to objects, not synchronized. The keys in use are held in {@link #keys}, in
 * the order they were put.
 */
public class HashIntObjNS {

	/**
	 * The keys in use. Read only.
	 */
	public int[] keys = new int[0];
	private Object[] values = new Object[0];

	/**
	 * Maps a key to a value, replacing the value it had.
	 * @param key the key
	 * @param value the value
	 */
	public void put(int key, Object value) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				values[i] = value;
				return;
			}
		}
		int[] k = new int[keys.length + 1];
		Object[] v = new Object[k.length];
		System.arraycopy(keys, 0, k, 0, keys.length);
		System.arraycopy(values, 0, v, 0, values.length);
		k[keys.length] = key;
		v[keys.length] = value;
		keys = k;
		values = v;
	}

	/**
	 * Returns the value of a key.
	 * @param key the key
	 * @return the value, or null if the key is not in use
	 */
	public Object get(int key) {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				return values[i];
			}
		}
		return null;
	}
}
