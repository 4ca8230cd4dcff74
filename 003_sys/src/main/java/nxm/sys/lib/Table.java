package nxm.sys.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered String-keyed map with typed getters; also the results tables. Dotted names
 * reach into sub-tables ("REG.X", "ENV.ICE.MAXALLOC"). A Table put into another one knows it as
 * its parent (getPrevious).
 */
public class Table {
	private final Map<String,Object> map = new LinkedHashMap<String,Object>();
	private Table parent;
	private String mode = "";

	public Table() { }

	/** Table from a literal "{K=V,K2={A=1},...}"; nested braces give sub-tables. */
	public Table(String literal) { append(literal); }

	/** Empty table (type and initial size are hints only). */
	public Table(int type, int n) { }

	/** Adds the entries of a literal "{A=1,B}"; an item without '=' is a key with value "". */
	public void append(String literal) {
		String s = literal == null ? "" : literal.trim();
		if (s.startsWith("{") && s.endsWith("}")) s = s.substring(1, s.length()-1);
		Parser p = new Parser(s, false);
		for (int i = 1; i <= p.elements(); i++) {
			String it = p.get(i);
			int e = topEquals(it);
			String k = e < 0 ? it : it.substring(0, e).trim();
			String v = e < 0 ? "" : it.substring(e+1).trim();
			// A value in braces becomes a nested Table. A value in double quotes loses one pair of
			// quotes.
			if (v.startsWith("{") && v.endsWith("}")) put(k, new Table(v));
			else if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) put(k, v.substring(1, v.length()-1));
			else put(k, v);
		}
	}

	/**
	 * '=' counts only before any bracket or quote, so "A={B=1}" splits at its first '=' but
	 * "{B=1}" alone is a key.
	 */
	private static int topEquals(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '=') return i;
			if (c == '{' || c == '(' || c == '[' || c == '"') return -1;
		}
		return -1;
	}

	/** Sub-table holding a dotted name and the rest of the name, or null. */
	private Object[] locate(String key) {
		// Prefixes are tried from the shortest: for "A.B.C", "A" comes before "A.B", and the first
		// one naming a Table wins.
		for (int i = key.indexOf('.'); i > 0; i = key.indexOf('.', i+1)) {
			Object v = map.get(key.substring(0, i));
			if (v instanceof Table) return new Object[] { v, key.substring(i+1) };
		}
		return null;
	}

	public synchronized Object get(String key) {
		if (key == null) return null;
		Object v = map.get(key);
		// The containsKey test lets an exact key that holds null win over a dotted lookup.
		if (v != null || map.containsKey(key)) return v;
		Object[] sub = locate(key);
		return sub == null ? null : ((Table)sub[0]).get((String)sub[1]);
	}

	/** Same as get. */
	public Object getKey(String key) { return get(key); }

	public synchronized boolean containsKey(String key) {
		if (map.containsKey(key)) return true;
		Object[] sub = locate(key);
		return sub != null && ((Table)sub[0]).containsKey((String)sub[1]);
	}

	/** Stores the value (a dotted name goes into an existing sub-table); returns the old value. */
	public Object put(String key, Object value) {
		Table t;
		String k;
		synchronized (this) {
			// An exact key is replaced in place. Otherwise a dotted name goes into an existing
			// sub-table. A name with no table prefix is stored flat under the whole dotted name.
			Object[] sub = map.containsKey(key) ? null : locate(key);
			if (sub == null) {
				// Only the first table to hold a Table becomes its parent; putting it elsewhere
				// later keeps that parent. A table put into itself gets no parent.
				if (value instanceof Table && ((Table)value).parent == null && value != this) ((Table)value).parent = this;
				return map.put(key, value);
			}
			t = (Table)sub[0];
			k = (String)sub[1];
		}
		// The sub-table put runs after this lock is released, so this method never holds two table
		// locks together.
		return t.put(k, value);
	}

	public Object remove(String key) { return remove(key, 0); }

	/** Removes an entry (dotted names reach sub-tables); flag 16 (force) is accepted. */
	public Object remove(String key, int flags) {
		Table t;
		String k;
		synchronized (this) {
			if (map.containsKey(key)) return map.remove(key);
			Object[] sub = locate(key);
			if (sub == null) return null;
			t = (Table)sub[0];
			k = (String)sub[1];
		}
		return t.remove(k, flags);
	}

	public synchronized int size() { return map.size(); }

	public synchronized String[] getKeys() { return map.keySet().toArray(new String[0]); }

	/** Snapshot copy (sub-tables copied too). */
	public synchronized Table copy() {
		Table t = new Table();
		t.mode = mode;
		// The copy keeps the original's parent, while each copied sub-table gets the copy as its
		// parent.
		t.parent = parent;
		for (Map.Entry<String,Object> e : map.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Table) { Table c = ((Table)v).copy(); c.parent = t; v = c; }
			t.map.put(e.getKey(), v);
		}
		return t;
	}

	/** Table one level up (this one at the top). */
	public Table getPrevious() { return parent == null ? this : parent; }

	/** Top-level table. */
	public Table getRoot() {
		Table t = this;
		while (t.parent != null && t.parent != this) t = t.parent;
		return t;
	}

	public void setMode(String mode) { this.mode = mode; }

	public String getS(String key) {
		Object v = get(key);
		return v == null ? null : v.toString();
	}

	public String getS(String key, String def) {
		Object v = get(key);
		return v == null ? def : v.toString();
	}

	public String getString(String key) { return getS(key); }

	public int getL(String key) { return Convert.o2l(get(key)); }

	public int getL(String key, int def) {
		Object v = get(key);
		return v == null ? def : Convert.o2l(v);
	}

	public double getD(String key) { return Convert.o2d(get(key)); }

	public double getD(String key, double def) {
		Object v = get(key);
		return v == null ? def : Convert.o2d(v);
	}

	public byte getB(String key, byte def) {
		Object v = get(key);
		if (v == null) return def;
		// An empty byte array gives def.
		if (v instanceof byte[]) return ((byte[])v).length > 0 ? ((byte[])v)[0] : def;
		return (byte)Convert.o2l(v);
	}

	public boolean getState(String key) { return getState(key, false); }

	/** "0", false, off, no or "" give false; absent gives def. */
	public boolean getState(String key, boolean def) {
		Object v = get(key);
		if (v == null) return def;
		if (v instanceof Boolean) return (Boolean)v;
		if (v instanceof Number) return ((Number)v).doubleValue() != 0;
		String s = v.toString().trim();
		// Empty or blank text is false.
		return !s.isEmpty() && Convert.s2state(s, true);
	}

	/** Value as Data (text is parsed: integer L, real D, else A). */
	public Data getData(String key) {
		Object v = get(key);
		if (v == null) return null;
		return v instanceof Data ? (Data)v : (v instanceof String ? new Data((String)v) : new Data(v));
	}

	public Iterator iterator() { return new Iterator(this); }

	/** Text form "{K=V,...}". */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String,Object> e : map.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			Object v = e.getValue();
			// Only a table holding itself directly is shortened to "{..}".
			sb.append(e.getKey()).append('=').append(v == this ? "{..}" : v == null ? "" : v.toString());
		}
		return sb.append('}').toString();
	}

	/** Walk over the entries in insertion order; entries removed during the walk are skipped. */
	public static class Iterator {
		public String key;
		public Object value;
		private final Table table;
		private final String[] keys;
		private int i;

		/**
		 * The keys are taken when the walk starts, so entries added later are not visited.
		 */
		Iterator(Table t) { table = t; keys = t.getKeys(); }

		/** Advances to the next entry (sets key and value); false at the end. */
		public boolean getNext() {
			synchronized (table) {
				while (i < keys.length) {
					String k = keys[i++];
					if (table.map.containsKey(k)) { key = k; value = table.map.get(k); return true; }
				}
			}
			key = null;
			value = null;
			return false;
		}
	}
}
