package nxm.sys.lib;

import java.nio.charset.StandardCharsets;

/**
 * Typed buffer of elements: mode (S scalar, C complex), type letter (B I L X F D, A/S text) and
 * size in elements. The bytes are little-endian (Convert).
 */
public class Data {
	public byte[] buf = new byte[0];
	public byte mode = 'S';
	public byte type = 'B';
	public int size;
	public int spa = 1;
	public int bpe = 1;
	private Object header;

	public Data() { }

	/** n elements of a format such as "CF" or "SD". */
	public Data(String format, int n) {
		mode = (byte)format.charAt(0);
		type = (byte)format.charAt(1);
		spa = getSPA(mode);
		bpe = spa * getBPS(type);
		size = n;
		// Bytes are n times bpe. For example "CF" with n 10 gives spa 2, bpe 8 and 80 bytes.
		buf = new byte[n * bpe];
	}

	/** Parses text: an integer gives a scalar L, a real a scalar D, other text type A. */
	public Data(String s) { parse(s); }

	private void parse(String s) {
		String t = s.trim();
		// Integers that fit an int become L. "3000000000" and "1e5" fall through to D.
		try { setScalar('L', Integer.parseInt(t)); return; } catch (NumberFormatException e) { }
		// Only text ending in a digit or '.' is tried as a double, so "Infinity" or "1f" stays
		// text.
		boolean num = !t.isEmpty() && (Character.isDigit(t.charAt(t.length()-1)) || t.endsWith("."));
		try { if (num) { setScalar('D', Double.parseDouble(t)); return; } } catch (NumberFormatException e) { }
		// The untrimmed text is kept.
		setText(s);
	}

	/** Scalar L holding the value (not an allocation). */
	public Data(int v) { setScalar('L', v); }
	public Data(double v) { setScalar('D', v); }
	public Data(float v) { setScalar('F', v); }

	public Data(byte[] a) { init('B', a.length); System.arraycopy(a, 0, buf, 0, a.length); }
	public Data(short[] a) { init('I', a.length); Convert.uncast(a, buf, true); }
	public Data(int[] a) { init('L', a.length); Convert.uncast(a, buf, true); }
	public Data(float[] a) { init('F', a.length); for (int i = 0; i < a.length; i++) Convert.packF(buf, i*4, a[i]); }
	public Data(double[] a) { init('D', a.length); for (int i = 0; i < a.length; i++) Convert.packD(buf, i*8, a[i]); }

	/** Copies nbytes of raw bytes from off as n elements of the given type. */
	public Data(byte[] b, int off, int nbytes, byte type, int n) {
		this.type = type;
		bpe = getBPS(type);
		size = n;
		// The buffer holds at least n elements; bytes past the copied ones are zero. Mode and spa
		// keep their defaults S and 1.
		buf = new byte[Math.max(nbytes, n * bpe)];
		System.arraycopy(b, off, buf, 0, Math.min(nbytes, b.length - off));
	}

	/** Value of any key type: Number, Boolean, Data, a primitive array, else its text parsed as Data(String). */
	public Data(Object o) {
		if (o instanceof Integer || o instanceof Short || o instanceof Byte) setScalar('L', ((Number)o).intValue());
		else if (o instanceof Long) { init('X', 1); Convert.packX(buf, 0, (Long)o); }
		else if (o instanceof Float) setScalar('F', ((Float)o).floatValue());
		else if (o instanceof Number) setScalar('D', ((Number)o).doubleValue());
		else if (o instanceof Boolean) setScalar('L', ((Boolean)o) ? 1 : 0);
		else if (o instanceof Data) { Data d = (Data)o; mode = d.mode; type = d.type; size = d.size; spa = d.spa; bpe = d.bpe; buf = d.buf.clone(); }
		else if (o instanceof byte[]) { byte[] a = (byte[])o; init('B', a.length); System.arraycopy(a, 0, buf, 0, a.length); }
		else if (o instanceof short[]) { short[] a = (short[])o; init('I', a.length); Convert.uncast(a, buf, true); }
		else if (o instanceof int[]) { int[] a = (int[])o; init('L', a.length); Convert.uncast(a, buf, true); }
		else if (o instanceof float[]) { float[] a = (float[])o; init('F', a.length); for (int i = 0; i < a.length; i++) Convert.packF(buf, i*4, a[i]); }
		else if (o instanceof double[]) { double[] a = (double[])o; init('D', a.length); for (int i = 0; i < a.length; i++) Convert.packD(buf, i*8, a[i]); }
		else parse(o == null ? "" : o.toString());
	}

	private void init(char t, int n) {
		mode = 'S'; type = (byte)t; spa = 1; bpe = getBPS(type); size = n; buf = new byte[n * bpe];
	}

	private void setScalar(char t, double v) { init(t, 1); Convert.putD(buf, 0, type, v); }

	private void setText(String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		init('A', b.length);
		// The buffer is the encoded text itself; size equals its byte count.
		buf = b;
	}

	/** Bytes per scalar: B 1, I 2, L 4, X 8, F 4, D 8, text (A, S) 1. */
	public static int getBPS(byte t) {
		switch (t) {
			case 'I': return 2;
			case 'L': case 'F': return 4;
			case 'X': case 'D': return 8;
			default: return 1;
		}
	}

	/** Scalars per element: S 1, C 2, a digit its value. */
	public static int getSPA(byte m) {
		if (m == 'C') return 2;
		// A digit mode gives that many scalars: '4' gives 4.
		if (m >= '1' && m <= '9') return m - '0';
		return 1;
	}

	private static final String ORDER = "BILFXD";

	/** The wider of two type letters (B < I < L < F < X < D). */
	public static byte promoteType(byte a, byte b) {
		// A letter not in ORDER (A, S) has index -1 and loses to any listed letter. On a tie, a is
		// kept.
		return ORDER.indexOf(a) >= ORDER.indexOf(b) ? a : b;
	}

	public String getFormat() { return "" + (char)mode + (char)type; }

	public Object getHeader() { return header; }

	public void setHeader(Object h) { header = h; }

	private int bps() { return getBPS(type); }

	/** Scalars held. */
	private int scalars() { return Math.min(size * spa, buf.length / bps()); }

	/** Scalar i as double. */
	double getScalar(int i) { return Convert.getD(buf, i * bps(), type); }

	/** Stores v as scalar i (converted to the type). */
	void setScalar(int i, double v) { Convert.putD(buf, i * bps(), type, v); }

	public int getB(int i) { return (byte)Convert.getX(buf, i * bps(), type); }
	public int getI(int i) { return (short)Convert.getX(buf, i * bps(), type); }
	public int getL(int i) { return (int)Convert.getX(buf, i * bps(), type); }
	public double getD(int i) { return getScalar(i); }
	public double getP(int i) { return getScalar(i); }

	public void setD(int i, double v) { setScalar(i, v); }
	public void setF(int i, float v) { setScalar(i, v); }
	public void setL(int i, int v) { if (type == 'X') Convert.packX(buf, i * 8, v); else setScalar(i, v); }

	/** Re-interprets the same bytes with n scalars per element. */
	public void setSPA(int n) {
		// Keeps the scalar count: 10 elements with spa 2 become 20 with spa 1. Integer division
		// drops a remainder: 5 with spa 1 become 2 with spa 2.
		size = size * spa / n;
		spa = n;
		mode = (byte)(n == 2 ? 'C' : 'S');
		bpe = spa * bps();
	}

	/** Sets the element count; buf grows (to at least 8 bytes) when too small, keeping its contents. */
	public void setSize(int n) {
		size = n;
		bpe = spa * bps();
		// At least 8 bytes, so one scalar of any type fits. The buffer never shrinks.
		int len = Math.max(8, n * bpe);
		if (buf.length < len) {
			byte[] b = new byte[len];
			System.arraycopy(buf, 0, b, 0, Math.min(len, buf.length));
			buf = b;
		}
	}

	/** Sets the type and re-sizes buf to size*spa*bps. */
	public void setType(byte t) {
		type = t;
		// Bytes are not converted; the old bytes are read as the new type.
		setSize(size);
	}

	/** Copies the elements, converted, into a primitive array (as many as fit). */
	public void toArray(Object a) {
		int n = Math.min(java.lang.reflect.Array.getLength(a), scalars());
		Convert.bb2ja(buf, 0, type, a, 0, type, n);
	}

	/**
	 * Text converts its characters. Numeric data with size 0 gives 0.
	 */
	public double toD() { return isText() ? Convert.s2d(toString()) : (size > 0 ? getScalar(0) : 0); }
	public float toF() { return (float)toD(); }
	public int toL() { return isText() ? Convert.s2l(toString()) : (size > 0 ? getL(0) : 0); }

	private boolean isText() { return type == 'A' || type == 'S'; }

	/** Buffer as double[] (true = with its contents). */
	public double[] castD(boolean read) {
		double[] a = new double[scalars()];
		if (read) for (int i = 0; i < a.length; i++) a[i] = getScalar(i);
		return a;
	}

	/** Buffer as float[] (true = with its contents). */
	public float[] castF(boolean read) {
		float[] a = new float[scalars()];
		if (read) for (int i = 0; i < a.length; i++) a[i] = (float)getScalar(i);
		return a;
	}

	/** Gives back a castD array; true copies its contents into the buffer. */
	public void uncast(double[] a, boolean copy) {
		if (copy) for (int i = 0; i < Math.min(a.length, scalars()); i++) setScalar(i, a[i]);
	}

	/** Gives back a castF array; true copies its contents into the buffer. */
	public void uncast(float[] a, boolean copy) {
		if (copy) for (int i = 0; i < Math.min(a.length, scalars()); i++) setScalar(i, a[i]);
	}

	/** The characters of buf for text data (padding dropped), else the number (a list in parentheses for several). */
	@Override
	public String toString() {
		if (isText()) return Convert.unpackS(buf, 0, buf.length);
		int n = scalars();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			if (i > 0) sb.append(',');
			if (type == 'F') sb.append(Float.toString((float)getScalar(i)));
			else if (type == 'D') sb.append(Convert.d2s(getScalar(i)));
			else sb.append(Convert.getX(buf, i * bps(), type));
		}
		// A single scalar prints bare and several print as "(1,2,3)". Zero scalars give "()".
		return n == 1 ? sb.toString() : "(" + sb + ")";
	}
}
