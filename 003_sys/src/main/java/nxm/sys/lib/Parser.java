package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Comma list parser, items numbered from 1. Separators inside (), {}, [] or "..." do not split.
 * Items are trimmed of blanks; empty items are kept unless asked otherwise.
 */
public class Parser {
	private final String text;
	private final char sep;
	private final boolean keepEmpty;
	private List<String> items;
	private int next = 1;

	public Parser(String s) { this(s, ',', true); }

	/** keepEmpty false drops empty items. */
	public Parser(String s, boolean keepEmpty) { this(s, ',', keepEmpty); }

	/** Splits on the given separator; a blank separator drops empty items. */
	public Parser(String s, char sep) { this(s, sep, sep != ' '); }

	private Parser(String s, char sep, boolean keepEmpty) {
		this.text = s == null ? "" : s;
		this.sep = sep;
		this.keepEmpty = keepEmpty;
		items = new ArrayList<String>();
		// Blank text gives no items, not one empty item.
		if (text.trim().isEmpty()) return;
		for (String it : split(text, sep)) {
			it = it.trim();
			if (keepEmpty || !it.isEmpty()) items.add(it);
		}
	}

	/** Splits s at top-level occurrences of sep (or of any blank when sep is ' '). */
	private static List<String> split(String s, char sep) {
		List<String> out = new ArrayList<String>();
		int depth = 0, start = 0;
		boolean quote = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Quotes toggle; brackets inside quotes do not count, and a closer at depth 0 is
			// ignored.
			if (c == '"') quote = !quote;
			else if (quote) continue;
			else if (c == '(' || c == '{' || c == '[') depth++;
			else if ((c == ')' || c == '}' || c == ']') && depth > 0) depth--;
			else if (depth == 0 && (c == sep || (sep == ' ' && Character.isWhitespace(c)))) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		// The last piece is always added, so "a," gives "a" and "".
		out.add(s.substring(start));
		return out;
	}

	/** Splits again on runs of blanks too ("NAME  SUPPORT,NARGS  DEF1 DEF2"). */
	public void clean() {
		List<String> out = new ArrayList<String>();
		if (!text.trim().isEmpty()) {
			for (String it : split(text, sep)) {
				int n = out.size();
				for (String w : split(it, ' ')) if (!w.isEmpty()) out.add(w);
				// An item with no words keeps an empty place, so the positions of later items do
				// not shift.
				if (out.size() == n && keepEmpty) out.add("");
			}
		}
		items = out;
		next = 1;
	}

	public int elements() { return items.size(); }

	/** Item i (1-based); "" past the end. */
	public String get(int i) { return (i >= 1 && i <= items.size()) ? items.get(i-1) : ""; }

	public boolean more() { return next <= items.size(); }

	public String next() { return get(next++); }

	public void reset() { next = 1; }

	/**
	 * Position (1-based) of item in list plus offset, case-insensitive, a unique abbreviation
	 * accepted. Empty item: def. A number: its value. Not found: offset.
	 */
	public static int find(String list, String item, int def, int offset) {
		if (item == null || item.trim().isEmpty()) return def;
		item = item.trim();
		// A numeric item returns its own value, with no offset added.
		try { return Integer.parseInt(item); } catch (NumberFormatException e) { }
		Parser p = new Parser(list);
		int found = 0;
		for (int i = 1; i <= p.elements(); i++) {
			if (p.get(i).equalsIgnoreCase(item)) return i + offset;
			// A second prefix match sets found to -1. For "ALPHA,BETA,ALTO", "B" gives 2+offset,
			// and the ambiguous "AL" gives offset.
			if (p.get(i).toUpperCase().startsWith(item.toUpperCase())) found = (found == 0) ? i : -1;
		}
		return found > 0 ? found + offset : offset;
	}

	/** Item at 1-based position i. */
	public static String get(String list, int i) { return new Parser(list).get(i); }

	/** Item at position index-offset (offset -1: index 0 is the first item). */
	public static String get(String list, int index, int offset) { return new Parser(list).get(index - offset); }

	/** Bit mask of the positions of the (comma separated) keys: bit pos-1+offset. */
	public static int mask(String list, String keys, int offset) {
		int m = 0;
		Parser p = new Parser(keys);
		for (int i = 1; i <= p.elements(); i++) {
			// Passing offset-1 gives k = pos-1+offset, and a key not found gives offset-1, which
			// the test drops. For "A,B,C" with key "B" and offset 0, bit 1 is set.
			int k = find(list, p.get(i), 0, offset - 1);
			if (k >= offset && !p.get(i).isEmpty()) m |= 1 << k;
		}
		return m;
	}

	/** Names of the set bits (bit 0 = first item), comma joined. */
	public static String mask2s(String list, int mask) {
		Parser p = new Parser(list);
		StringBuilder sb = new StringBuilder();
		// An int mask has 32 bits, so at most 32 items are checked.
		for (int i = 0; i < p.elements() && i < 32; i++) {
			if ((mask & (1 << i)) == 0) continue;
			if (sb.length() > 0) sb.append(',');
			sb.append(p.get(i+1));
		}
		return sb.toString();
	}
}
