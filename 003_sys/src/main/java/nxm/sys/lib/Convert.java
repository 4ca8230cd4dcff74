package nxm.sys.lib;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Conversions between bytes, numbers, text and objects. Every pack/unpack is little-endian (the
 * byte order of the data files). Type letters: B int8, I int16, L int32, X int64, F float32,
 * D float64, A/S text.
 */
public class Convert {

	/**
	 * No instances; only static helpers.
	 */
	private Convert() { }

	// ---- pack / unpack (little-endian) ----

	public static void packB(byte[] b, int off, byte v) { b[off] = v; }

	public static void packI(byte[] b, int off, short v) {
		// Low byte first: 0x1234 is stored as 34 12.
		b[off] = (byte)v; b[off+1] = (byte)(v >> 8);
	}

	public static void packL(byte[] b, int off, int v) {
		b[off] = (byte)v; b[off+1] = (byte)(v >> 8); b[off+2] = (byte)(v >> 16); b[off+3] = (byte)(v >> 24);
	}

	public static void packX(byte[] b, int off, long v) {
		for (int i = 0; i < 8; i++) b[off+i] = (byte)(v >> (8*i));
	}

	/**
	 * Raw bits, so NaN payloads survive a pack and unpack unchanged.
	 */
	public static void packF(byte[] b, int off, float v) { packL(b, off, Float.floatToRawIntBits(v)); }

	public static void packD(byte[] b, int off, double v) { packX(b, off, Double.doubleToRawLongBits(v)); }

	/** Stores s into len bytes, blank padded (truncated when longer). */
	public static void packS(byte[] b, int off, int len, String s) {
		// ISO-8859-1 gives one byte per character; characters outside it become '?'.
		byte[] sb = s.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < len; i++) b[off+i] = i < sb.length ? sb[i] : (byte)' ';
	}

	/** Copies len bytes of src as a text field, blank padded when src is shorter. */
	public static void packA(byte[] b, int off, int len, byte[] src) {
		for (int i = 0; i < len; i++) b[off+i] = (src != null && i < src.length) ? src[i] : (byte)' ';
	}

	public static byte unpackB(byte[] b, int off) { return b[off]; }

	/**
	 * The low byte is masked so it does not sign-extend. The high byte keeps its sign: 00 80 gives
	 * -32768.
	 */
	public static short unpackI(byte[] b, int off) { return (short)((b[off] & 0xFF) | (b[off+1] << 8)); }

	public static int unpackL(byte[] b, int off) {
		// The top byte is left unmasked because its sign bit is the int's sign.
		return (b[off] & 0xFF) | (b[off+1] & 0xFF) << 8 | (b[off+2] & 0xFF) << 16 | (b[off+3] << 24);
	}

	public static long unpackX(byte[] b, int off) {
		// The low word is masked to 32 bits so its sign bit does not fill the high word.
		return (unpackL(b, off) & 0xFFFFFFFFL) | ((long)unpackL(b, off+4) << 32);
	}

	public static float unpackF(byte[] b, int off) { return Float.intBitsToFloat(unpackL(b, off)); }

	public static double unpackD(byte[] b, int off) { return Double.longBitsToDouble(unpackX(b, off)); }

	/** String of len bytes, trailing NUL and blank padding dropped. */
	public static String unpackS(byte[] b, int off, int len) {
		// The length is clipped to the bytes that exist, so a field running past the end reads
		// less, and an offset past the end gives "".
		int n = Math.max(0, Math.min(len, b.length - off));
		while (n > 0 && (b[off+n-1] == 0 || b[off+n-1] == ' ')) n--;
		return new String(b, off, n, StandardCharsets.ISO_8859_1);
	}

	/** Swaps the bytes of n 2-byte words from off. */
	public static void swap2(byte[] b, int off, int n) {
		for (int i = 0; i < n; i++, off += 2) { byte t = b[off]; b[off] = b[off+1]; b[off+1] = t; }
	}

	/** Hex text of n bytes (in array order) with a "0x" prefix. */
	public static String bb2hex(byte[] b, int off, int n) {
		StringBuilder sb = new StringBuilder("0x");
		for (int i = 0; i < n; i++) sb.append(String.format("%02X", b[off+i] & 0xFF));
		return sb.toString();
	}

	/**
	 * Converts n scalars of type stype from src (at byte offset soff) into the Java array dst from
	 * element doff; the destination kind comes from the array class (dtype is only a hint).
	 */
	public static void bb2ja(byte[] src, int soff, byte stype, Object dst, int doff, byte dtype, int n) {
		int bps = Data.getBPS(stype);
		// The source steps by its scalar size and the destination by one element. A destination of
		// any other array class is left untouched.
		for (int i = 0; i < n; i++, soff += bps) {
			if (dst instanceof double[]) ((double[])dst)[doff+i] = getD(src, soff, stype);
			else if (dst instanceof float[]) ((float[])dst)[doff+i] = (float)getD(src, soff, stype);
			else if (dst instanceof int[]) ((int[])dst)[doff+i] = (int)getX(src, soff, stype);
			else if (dst instanceof short[]) ((short[])dst)[doff+i] = (short)getX(src, soff, stype);
			else if (dst instanceof long[]) ((long[])dst)[doff+i] = getX(src, soff, stype);
			else if (dst instanceof byte[]) ((byte[])dst)[doff+i] = (byte)getX(src, soff, stype);
		}
	}

	/** Scalar of type t at byte offset off as double. */
	static double getD(byte[] b, int off, byte t) {
		switch (t) {
			case 'F': return unpackF(b, off);
			case 'D': return unpackD(b, off);
			default: return getX(b, off, t);
		}
	}

	/** Scalar of type t at byte offset off as long (reals truncated). */
	static long getX(byte[] b, int off, byte t) {
		switch (t) {
			case 'I': return unpackI(b, off);
			case 'L': return unpackL(b, off);
			case 'X': return unpackX(b, off);
			case 'F': return (long)unpackF(b, off);
			case 'D': return (long)unpackD(b, off);
			// B and any unlisted letter read one signed byte.
			default: return b[off];
		}
	}

	/** Stores v as a scalar of type t at byte offset off. */
	static void putD(byte[] b, int off, byte t, double v) {
		switch (t) {
			case 'I': packI(b, off, (short)Math.round(v)); break;
			case 'L': packL(b, off, (int)Math.round(v)); break;
			case 'X': packX(b, off, Math.round(v)); break;
			case 'F': packF(b, off, (float)v); break;
			case 'D': packD(b, off, v); break;
			default: b[off] = (byte)Math.round(v);
		}
	}

	// ---- casts of byte buffers to arrays ----

	public static short[] castI(byte[] b, boolean read) {
		// An odd trailing byte is dropped: 5 bytes give 2 shorts.
		short[] a = new short[b.length >> 1];
		if (read) for (int i = 0; i < a.length; i++) a[i] = unpackI(b, i << 1);
		return a;
	}

	public static int[] castL(byte[] b, boolean read) {
		int[] a = new int[b.length >> 2];
		if (read) for (int i = 0; i < a.length; i++) a[i] = unpackL(b, i << 2);
		return a;
	}

	/** Gives back a castI array; true copies its contents into b. */
	public static void uncast(short[] a, byte[] b, boolean copy) {
		// With copy false, b is left as it was; changes to a reach b only when copy is true.
		if (copy) for (int i = 0; i < a.length; i++) packI(b, i << 1, a[i]);
	}

	/** Gives back a castL array; true copies its contents into b. */
	public static void uncast(int[] a, byte[] b, boolean copy) {
		if (copy) for (int i = 0; i < a.length; i++) packL(b, i << 2, a[i]);
	}

	// ---- numbers and text ----

	public static String d2s(double d) { return Double.toString(d); }

	public static String l2s(int l) { return Integer.toString(l); }

	/** "0x" and 8 zero-padded hex digits. */
	public static String l2x(int l) { return String.format("0x%08X", l); }

	public static Object d2o(double d) { return Double.valueOf(d); }

	public static Object l2o(int l) { return Integer.valueOf(l); }

	/**
	 * Int from text: blanks around, hex "0x..", a trailing L, reals (truncated) and sums of terms
	 * ("15+1"). A term that is not a number counts 0.
	 */
	public static int s2l(String s) {
		if (s == null) return 0;
		s = s.trim();
		long sum = 0;
		int i = 0;
		// A '+' splits terms unless it follows the e/E of a decimal exponent: "1e+3+2" gives 1002,
		// while in hex "0x1e+1" gives 31. '-' never splits, so "5-1" counts 0.
		for (int j = 1; j <= s.length(); j++) {
			boolean exp = "eE".indexOf(s.charAt(j-1)) >= 0 && !s.substring(i, j).trim().toLowerCase().startsWith("0x");
			if (j == s.length() || (s.charAt(j) == '+' && !exp)) {
				sum += term(s.substring(i, j).trim());
				i = j + 1;
			}
		}
		// The sum is kept as a long and wraps when cast to int.
		return (int)sum;
	}

	private static long term(String t) {
		if (t.endsWith("L") || t.endsWith("l")) t = t.substring(0, t.length()-1);
		if (t.isEmpty()) return 0;
		try {
			boolean neg = t.startsWith("-");
			String u = neg ? t.substring(1) : t;
			if (u.startsWith("0x") || u.startsWith("0X")) {
				// The sign is taken off before the radix-16 parse: "-0x10" gives -16. Hex that
				// does not fit a long falls through to 0.
				long v = Long.parseLong(u.substring(2), 16);
				return neg ? -v : v;
			}
			return Long.parseLong(t.startsWith("+") ? t.substring(1) : t);
		} catch (NumberFormatException e) {
			// Reals truncate toward zero: "2.9" gives 2 and "-2.9" gives -2.
			try { return (long)Double.parseDouble(t); } catch (NumberFormatException e2) { return 0; }
		}
	}

	/** Double from text; integer forms as s2l; 0 when not a number. */
	public static double s2d(String s) {
		if (s == null) return 0;
		// Text Double cannot parse ("0x10", "10L", "1+2") goes through s2l, so "0x10" gives 16.0.
		try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return s2l(s); }
	}

	/** Long from hex text, with or without "0x" (AUX addresses and sizes). */
	public static long s2xl(String s) {
		if (s == null) return 0;
		s = s.trim();
		if (s.endsWith("L") || s.endsWith("l")) s = s.substring(0, s.length()-1);
		if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
		// Unsigned parse, so "FFFFFFFFFFFFFFFF" gives -1. More than 16 digits gives 0.
		try { return Long.parseUnsignedLong(s, 16); } catch (NumberFormatException e) { return 0; }
	}

	/** true for true/on/yes/t/y or a non-zero number, false for false/off/no/f/n/0, else def. */
	public static boolean s2state(String s, boolean def) {
		if (s == null) return def;
		String u = s.trim().toUpperCase();
		if (u.equals("TRUE") || u.equals("ON") || u.equals("YES") || u.equals("T") || u.equals("Y")) return true;
		if (u.equals("FALSE") || u.equals("OFF") || u.equals("NO") || u.equals("F") || u.equals("N")) return false;
		// Numeric text is true when non-zero: "0.0" is false, "2" is true.
		try { return Double.parseDouble(u) != 0; } catch (NumberFormatException e) { return def; }
	}

	/** Int from Integer/Number/String/Data/Boolean; null gives 0. */
	public static int o2l(Object o) {
		if (o == null) return 0;
		if (o instanceof Number) return ((Number)o).intValue();
		if (o instanceof Data) return ((Data)o).toL();
		if (o instanceof Boolean) return ((Boolean)o) ? 1 : 0;
		return s2l(o.toString());
	}

	/** Double from Number/String/Data/Boolean; null gives 0. */
	public static double o2d(Object o) {
		if (o == null) return 0.0;
		if (o instanceof Number) return ((Number)o).doubleValue();
		if (o instanceof Data) return ((Data)o).toD();
		if (o instanceof Boolean) return ((Boolean)o) ? 1 : 0;
		return s2d(o.toString());
	}

	/** Text of an object; null gives "". */
	public static String o2s(Object o) { return o == null ? "" : o.toString(); }

	/**
	 * Table from a key file: a table literal "{K=V,...}", or lines KEY=VALUE ('!' and '#' start
	 * comments). A name that is itself a literal is parsed directly.
	 */
	public static Table o2t(String fn, Midas M) {
		String text = fn.trim();
		if (!text.startsWith("{")) {
			try {
				// A name not starting with '{' is read as a local path, and the whole file is read
				// at once.
				text = new String(Files.readAllBytes(Paths.get(fn)), StandardCharsets.ISO_8859_1).trim();
			} catch (IOException e) {
				if (M != null) M.error("Cannot read key file " + fn);
				// Throws even when M is null.
				throw new MidasException("Cannot read key file " + fn);
			}
		}
		// File text that is itself a literal is parsed the same way as a literal name.
		if (text.startsWith("{")) return new Table(text);
		Table t = new Table();
		for (String line : text.split("\\r?\\n")) {
			line = line.trim();
			// Only the first '=' splits, so "A=b=c" stores "b=c" under A. A line without '='
			// becomes a key with "".
			int e = line.indexOf('=');
			if (line.isEmpty() || line.startsWith("!") || line.startsWith("#")) continue;
			if (e < 0) t.put(line, "");
			else t.put(line.substring(0, e).trim(), line.substring(e+1).trim());
		}
		return t;
	}
}
