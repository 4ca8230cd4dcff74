package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/** Small string helpers. */
public class StringUtil {

	private StringUtil() { }

	/** Compares dotted versions ("1.8.0_45", "17.0.2") by number; <0 when a is older than b. */
	public static int compareVersions(String a, String b) {
		String[] x = a.split("[._\\-+]"), y = b.split("[._\\-+]");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing parts count as 0, so "1.8" equals "1.8.0".
			long u = i < x.length ? lead(x[i]) : 0, v = i < y.length ? lead(y[i]) : 0;
			if (u != v) return u < v ? -1 : 1;
		}
		return 0;
	}

	private static long lead(String s) {
		int i = 0;
		while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
		// Only leading digits count: "45b" is 45 and "ea" is 0. At most 18 digits are read, so
		// parseLong cannot overflow.
		return i == 0 ? 0 : Long.parseLong(s.substring(0, Math.min(i, 18)));
	}

	public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }

	/** True if name matches pattern, where * matches any run and ? one character. */
	public static boolean isWildcardMatch(String pattern, String name) {
		return match(pattern, 0, name, 0);
	}

	private static boolean match(String p, int i, String s, int j) {
		while (i < p.length()) {
			char c = p.charAt(i);
			if (c == '*') {
				// '*' tries every remainder, from empty to the whole rest of the name.
				for (int k = j; k <= s.length(); k++) if (match(p, i + 1, s, k)) return true;
				return false;
			}
			if (j >= s.length() || (c != '?' && c != s.charAt(j))) return false;
			i++; j++;
		}
		// A match also needs the whole name to be used up, so "a?" does not match "abc".
		return j == s.length();
	}

	public static boolean isWildcardString(String s) {
		return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
	}

	public static String padRight(String s, int width) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < width) sb.append(' ');
		return sb.toString();
	}

	/** Literal (not regex) replacement of every occurrence. */
	public static String replaceAll(String s, String from, String to) {
		// A null s, or a null or empty from, returns s unchanged.
		return (s == null || from == null || from.isEmpty()) ? s : s.replace(from, to);
	}

	/** Splits on a literal separator; empty pieces are kept. */
	public static String[] split(String s, String sep) {
		List<String> out = new ArrayList<String>();
		int i = 0, j;
		// Separators at the ends give empty pieces: split(",a,", ",") is "", "a", "".
		while ((j = s.indexOf(sep, i)) >= 0) { out.add(s.substring(i, j)); i = j + sep.length(); }
		out.add(s.substring(i));
		return out.toArray(new String[0]);
	}
}
