package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The arguments of a command line: "NAME arg1 arg2 KEY=value /SWITCH /SWITCH=value".
 * Positional arguments take their names and defaults from the command's commands-file entry
 * ("KEY=default" fields; a field without a name is called P&lt;n&gt;).
 */
public class Args {

	/** Option tree of the command, e.g. "SYS". */
	public String option = "";

	private final Midas M;
	private final String name;
	private final List<String> given = new ArrayList<String>();
	private final LinkedHashMap<String, String> switches = new LinkedHashMap<String, String>();
	private final List<String> keys = new ArrayList<String>(), vals = new ArrayList<String>();
	private String[] names = new String[0], defs = new String[0];

	/** Parses a command line (the first word is the command name). */
	public Args(Midas M, String line) {
		this.M = M;
		List<String> tokens = new ArrayList<String>();
		int depth = 0, start = -1;
		boolean quote = false;
		// The loop runs one past the end with a virtual blank so the last token is flushed. Blanks
		// split only outside quotes and brackets, so {FN=x,FMT="A|SL"} stays whole. Quote marks
		// stay in the token for unquote.
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ' ';
			if (c == '"') quote = !quote;
			else if (!quote && (c == '{' || c == '(' || c == '[')) depth++;
			else if (!quote && (c == '}' || c == ')' || c == ']')) depth--;
			if (!quote && depth <= 0 && Character.isWhitespace(c)) {
				if (start >= 0) tokens.add(line.substring(start, i));
				start = -1;
			} else if (start < 0) start = i;
		}
		name = tokens.isEmpty() ? "" : tokens.remove(0).toUpperCase();
		for (String t : tokens) {
			int eq = t.indexOf('=');
			// "/tmp/x" is positional, but "/CSF={FN=/a/b}" is a switch, because slashes after '='
			// are not looked at.
			if (t.startsWith("/") && t.lastIndexOf('/', eq < 0 ? t.length() : eq) == 0) {	// a switch, not an absolute path
				// A bare switch maps to "" so it still counts as given. A repeated switch keeps
				// its last value.
				switches.put((eq < 0 ? t : t.substring(0, eq)).toUpperCase(), eq < 0 ? "" : unquote(t.substring(eq + 1)));
			} else given.add(t);
		}
		// With no names yet, positionals become P1, P2, and so on; setDefaults resolves them
		// again.
		resolve();
	}

	/** @return the command name (upper case) */
	String getName() {
		return name;
	}

	/** Takes the argument names and defaults from a commands-file defaults string ("A=1,B=,..."). */
	void setDefaults(String defaults) {
		// The -1 limit keeps empty fields so that positions match. Only one trailing empty field,
		// from a final comma, is dropped.
		String[] f = (defaults == null) ? new String[0] : defaults.split(",", -1);
		int n = f.length;
		if (n > 0 && f[n - 1].trim().length() == 0) n--;
		names = new String[n];
		defs = new String[n];
		for (int i = 0; i < n; i++) {
			int eq = f[i].indexOf('=');
			// A field with no '=', or one that starts with '=', is named P<i+1>, and the whole
			// field is its default.
			names[i] = eq > 0 ? f[i].substring(0, eq).trim().toUpperCase() : "P" + (i + 1);
			defs[i] = eq > 0 ? f[i].substring(eq + 1).trim() : f[i].trim();
		}
		resolve();
	}

	/** Assigns the given positional and KEY=value arguments to names. */
	private void resolve() {
		// Everything is rebuilt from given each time, so a later assignment of the same key wins.
		keys.clear();
		vals.clear();
		for (String t : given) {
			int eq = t.indexOf('=');
			// The key must start with a letter, so "1=2" is positional.
			if (eq > 0 && t.substring(0, eq).matches("[A-Za-z][A-Za-z0-9_:.]*")) {
				String key = t.substring(0, eq).toUpperCase();
				int k = indexOf(names, key);
				if (k < 0) k = keys.indexOf(key);
				if (k < 0) {
					keys.add(key);
					vals.add(null);
					k = keys.size() - 1;
				}
				// A named key fills the earlier slots with their names and null values: names
				// A,B,C with "C=5" give the values null,null,5.
				while (keys.size() <= k) {
					keys.add(names[keys.size()]);
					vals.add(null);
				}
				vals.set(k, unquote(t.substring(eq + 1)));
			} else {
				int p = 0;
				while (p < names.length && given(names[p]) != null) p++;
				int k = p < names.length ? keys.indexOf(names[p]) : -1;
				if (k >= 0) vals.set(k, unquote(t));
				else {
					k = keys.size();
					keys.add(p < names.length ? names[p] : "P" + (k + 1));
					vals.add(unquote(t));
				}
			}
		}
	}

	private static int indexOf(String[] a, String s) {
		for (int i = 0; i < a.length; i++) if (a[i].equals(s)) return i;
		return -1;
	}

	private static String unquote(String s) {
		return (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
	}

	/** @return the given value of a name (switches start with '/'), or null */
	private String given(String key) {
		key = key.toUpperCase();
		if (key.startsWith("/")) return switches.get(key);
		int k = keys.indexOf(key);
		return k < 0 ? null : vals.get(k);
	}

	/** @return the given value, else the commands-file default of a positional name, else null */
	private String raw(String key) {
		String v = given(key);
		if (v == null) {
			int k = indexOf(names, key.toUpperCase());
			if (k >= 0) v = defs[k];
		}
		return v;
	}

	/** @return the i-th positional argument (1-based), else its default, else "" */
	private String raw(int i) {
		// A null filler slot falls back to the default at the same position.
		String v = (i >= 1 && i <= vals.size()) ? vals.get(i - 1) : null;
		if (v == null) v = (i >= 1 && i <= defs.length) ? defs[i - 1] : "";
		return v;
	}

	private double toD(String key, String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			M.error("Bad number for " + key + ": " + v);
			return 0;
		}
	}

	private int toL(String key, String v) {
		try {
			// Long.decode takes "0x1F" and "#1F" and reads a leading 0 as octal, so "010" is 8.
			// Text such as "2.5" goes through toD and is truncated toward zero.
			return Long.decode(v.trim()).intValue();
		} catch (NumberFormatException e) {
			return (int) toD(key, v);
		}
	}

	private static boolean toState(String v) {
		// Any other text is true, including "" from a bare switch.
		return !v.matches("(?i)F|FALSE|0|NO|OFF");
	}

	/** Expands ^name references from the results. */
	public String evaluateCarets(String s) {
		StringBuilder sb = new StringBuilder();
		int i = 0, j;
		while ((j = s.indexOf('^', i)) >= 0) {
			sb.append(s, i, j);
			int k = j + 1;
			while (k < s.length() && (Character.isLetterOrDigit(s.charAt(k)) || s.charAt(k) == '_' || s.charAt(k) == '.')) k++;
			Object o = (k > j + 1) ? M.results.get(s.substring(j + 1, k)) : null;
			sb.append(o != null ? o.toString() : s.substring(j, k));
			i = k;
		}
		return sb.append(s.substring(i)).toString();
	}

	/** @return true when the argument or switch was given */
	public boolean find(String key) {
		return given(key) != null;
	}

	/** @return the given value of a name, or null when not given */
	public Object get(String key) {
		return given(key);
	}

	public String getCS(String key) {
		String v = raw(key);
		return v == null ? "" : v;
	}

	public String getCS(String key, String def) {
		String v = raw(key);
		// An empty value also gives def.
		return (v == null || v.length() == 0) ? def : v;
	}

	public String getCS(int i) {
		return raw(i);
	}

	public String getS(String key) {
		return getCS(key);
	}

	public String getS(String key, String def) {
		return getCS(key, def);
	}

	public String getS(int i) {
		return raw(i);
	}

	public String getU(String key) {
		return getCS(key).toUpperCase();
	}

	public String getU(String key, String def) {
		String v = getCS(key, def);
		return v == null ? null : v.toUpperCase();
	}

	public String getU(int i) {
		return raw(i).toUpperCase();
	}

	/** @return the value; an absent switch reads 0 */
	public double getD(String key) {
		String v = raw(key);
		return (v == null || v.length() == 0) ? 0 : toD(key, v);
	}

	public double getD(String key, double def) {
		String v = raw(key);
		return (v == null || v.length() == 0) ? def : toD(key, v);
	}

	public double getD(int i) {
		String v = raw(i);
		return v.length() == 0 ? 0 : toD("" + i, v);
	}

	/** @return the value; an absent switch reads -1, an empty positional argument 0 */
	public int getL(String key) {
		String v = raw(key);
		return v == null ? -1 : v.length() == 0 ? 0 : toL(key, v);
	}

	public int getL(String key, int def) {
		String v = raw(key);
		return (v == null || v.length() == 0) ? def : toL(key, v);
	}

	public int getL(int i) {
		String v = raw(i);
		return v.length() == 0 ? 0 : toL("" + i, v);
	}

	/** @return the length value of a switch, -1 when absent */
	public int getLength(String key) {
		// Unlike getL(key), an empty value also reads -1.
		return getL(key, -1);
	}

	/** @return the value as Data */
	public Data getData(String key) {
		return new Data(getCS(key));
	}

	/** @return the object named by the value in the results, or null */
	public Object getO(String key) {
		String v = raw(key);
		return (v == null || v.length() == 0) ? null : M.results.get(v.toUpperCase());
	}

	/** @return the value as a Table ("{K=V,...}" or a result name), or null */
	public Table getTable(String key) {
		String v = raw(key);
		if (v == null || v.length() == 0) return null;
		if (v.startsWith("{")) return new Table(v);
		Object o = M.results.get(v.toUpperCase());
		return (o instanceof Table) ? (Table) o : null;
	}

	public Time getTime(String key) {
		return new Time().fromString(getCS(key));
	}

	public Time getTime(String key, Time def) {
		String v = raw(key);
		return (v == null || v.length() == 0) ? def : new Time().fromString(v);
	}

	/** @return the switch state; "F", "FALSE", "0", "NO", "OFF" are false */
	public boolean getState(String key) {
		return getState(key, false);
	}

	public boolean getState(String key, boolean def) {
		String v = raw(key);
		// A bare switch reads true; def applies only when the switch is absent.
		return v == null ? def : toState(v);
	}

	/** @return the 1-based index of the value in a comma list, def when absent */
	public int getSelectionIndex(String key, String list, int def) {
		return getSelectionIndex(key, list, def, 0);
	}

	/** @return the 1-based index of the value in a comma list plus offset (offset alone when not in the list), def when absent */
	public int getSelectionIndex(String key, String list, int def, int offset) {
		String v = raw(key);
		if (v == null || v.length() == 0) return def;
		int i = index(list, v);
		if (i == 0) M.warning("Invalid " + key + "=" + v + ", choose from " + list);
		return i + offset;
	}

	/** @return the 1-based index of v in the list (exact, else as an abbreviation), 0 when absent */
	private static int index(String list, String v) {
		String[] items = list.split(",");
		// An exact match is tried first. After that, the first entry the value abbreviates wins,
		// so list order matters.
		for (int i = 0; i < items.length; i++) if (items[i].trim().equalsIgnoreCase(v.trim())) return i + 1;
		for (int i = 0; i < items.length; i++) if (items[i].trim().toUpperCase().startsWith(v.trim().toUpperCase())) return i + 1;
		return 0;
	}

	public int getChoice(String key, String list, int def) {
		return getSelectionIndex(key, list, def);
	}

	/** @return the OR of 1&lt;&lt;(index-1) of the names in the value, def when absent */
	public int getOptionMask(String key, String list, int def) {
		String v = raw(key);
		if (v == null || v.length() == 0) return def;
		int mask = 0;
		for (String item : v.split(",")) {
			int i = index(list, item);
			if (i == 0) M.error("Invalid " + key + "=" + item + ", choose from " + list);
			mask |= 1 << (i - 1);
		}
		return mask;
	}

	/** @return the two-letter format, checked against the allowed list ('#' = any type letter) */
	public String getFormat(String key, String allowed) {
		String v = getU(key);
		if (v.length() == 0) return v;
		for (String a : allowed.split(",")) {
			// An entry that is not exactly two characters never matches. '#' matches any letter in
			// its place, so "S#,CI" allows SB and CI.
			if (a.length() == 2 && v.length() == 2 && (a.charAt(0) == '#' || a.charAt(0) == v.charAt(0))
					&& (a.charAt(1) == '#' || a.charAt(1) == v.charAt(1))) return v;
		}
		M.error("Format " + v + " not allowed for " + key + " (" + allowed + ")");
		return v;
	}

	/** @return the name of the n-th positional argument */
	public String getKey(int n) {
		return (n >= 1 && n <= keys.size()) ? keys.get(n - 1) : null;
	}

	/** @return the number of positional arguments given */
	public int numberOf() {
		return keys.size();
	}

	/** @return the number of arguments given */
	public int getNArgs() {
		return keys.size();
	}

	/** @return true when given explicitly (not only defaulted) */
	public boolean isPresent(String key) {
		return given(key) != null;
	}

	/** Overwrites an argument value. */
	public void put(String key, String value) {
		key = key.toUpperCase();
		if (key.startsWith("/")) switches.put(key, value);
		else given.add(key + "=" + value);
		resolve();
	}

	public DataFile getDataFile(String key) {
		return new DataFile(M, getCS(key), "", "", 0);
	}

	public DataFile getDataFile(int i) {
		return new DataFile(M, raw(i), "", "", 0);
	}

	/** @return an output file modelled on the template, not yet opened */
	public DataFile getDataFile(String key, DataFile template, int flags) {
		return new DataFile(M, getCS(key), template, flags);
	}

	/** @return a file for the argument with the allowed (input) or created (output) types and formats, not yet opened */
	public DataFile getDataFile(String key, String types, String formats, int flags) {
		return new DataFile(M, getCS(key), types, formats, flags);
	}
}
