package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/** Ordered key/value list; keys may repeat. */
public class KeyVector {
	/**
	 * keys and values are parallel lists: index i pairs them, and every change updates both.
	 */
	private final List<String> keys = new ArrayList<String>();
	private final List<Object> values = new ArrayList<Object>();

	public KeyVector() { }

	/** Appends an entry. */
	public void add(String key, Object value) { keys.add(key); values.add(value); }

	/** Replaces the first entry with that key, else appends. */
	public void put(String key, Object value) {
		int i = findKey(key);
		// Only the first match is replaced; later entries with the same key stay.
		if (i < 0) add(key, value); else values.set(i, value);
	}

	public void clear() { keys.clear(); values.clear(); }

	public int size() { return keys.size(); }

	/** Index of the first entry with the key, -1 if none. */
	public int findKey(String key) {
		if (key == null) return -1;
		// Comparison is exact and case-sensitive; an entry added with a null key is never found.
		for (int i = 0; i < keys.size(); i++) if (key.equals(keys.get(i))) return i;
		return -1;
	}

	/** Same as findKey. */
	public int find(String key) { return findKey(key); }

	/** First value for the key, or null (also for a null key). */
	public Object get(String key) {
		int i = findKey(key);
		return i < 0 ? null : values.get(i);
	}

	public Object get(int i) { return values.get(i); }

	public String getKey(int i) { return keys.get(i); }

	/** Prints the entries. */
	public void dump() {
		for (int i = 0; i < keys.size(); i++) System.out.println(i + ": " + keys.get(i) + " = " + values.get(i));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) sb.append(i > 0 ? "," : "").append(keys.get(i)).append('=').append(values.get(i));
		return sb.append('}').toString();
	}
}
