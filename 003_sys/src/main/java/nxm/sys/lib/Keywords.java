package nxm.sys.lib;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keywords of a data file: the main keywords of the fixed header (text) and the extended keywords
 * (typed records after the data).
 */
public class Keywords {

	final Map<String,Object> main = new LinkedHashMap<>();
	final Map<String,Object> ext = new LinkedHashMap<>();

	public Keywords() { }

	/** Value of a main keyword, null if absent. */
	public String getMain (String name) {
		Object o = main.get(name);
		return (o == null) ? null : o.toString();
	}

	/** Adds a main keyword. */
	public Object put (String name, String value) {
		return main.put(name,value);
	}

	/**
	 * Parses nbytes of extended keyword records: length (L), bytes after the value (I), name
	 * length (B), type letter, value, name, padding to 8 bytes. One byte order (rep is 'E').
	 */
	public void init (byte[] buf, int nbytes, byte rep) {
		ext.clear();
		// A record needs its full 8-byte header before any field is read.
		for (int p = 0; buf != null && p+8 <= nbytes; ) {
			int len = Convert.unpackL(buf,p);
			int lext = Convert.unpackI(buf,p+4);
			int ltag = buf[p+6]&0xFF;
			char type = (char)buf[p+7];
			// Bytes of the value. Example: value of 4 bytes, name "ABC", len 16, lext 12, dlen 4.
			int dlen = len-lext;
			// Parsing stops at the first bad record; len > 8 also keeps p moving forward.
			if (len <= 8 || dlen < 0 || p+8+dlen+ltag > nbytes) break;
			ext.put(new String(buf,p+8+dlen,ltag), value(buf,p+8,dlen,type));
			p += len;
		}
	}

	private static Object value (byte[] b, int off, int n, char type) {
		switch (type) {
		case 'A': return trim(new String(b,off,n));
		case 'B': return (int)b[off];
		case 'I': return (int)Convert.unpackI(b,off);
		case 'L': return Convert.unpackL(b,off);
		case 'X': return Convert.unpackX(b,off);
		case 'F': return (double)Convert.unpackF(b,off);
		case 'D': return Convert.unpackD(b,off);
		// Other type letters are read by size: 2 bytes with unpackI, 4 or more with unpackL, else
		// null.
		default: return (n == 2) ? (int)Convert.unpackI(b,off) : (n >= 4) ? Convert.unpackL(b,off) : null;
		}
	}

	static String trim (String s) {
		int i = s.length();
		while (i > 0 && (s.charAt(i-1) == 0 || s.charAt(i-1) == ' ')) i--;
		return s.substring(0,i);
	}

	/** Value of a keyword, extended first, then main; null if absent. */
	Object get (String name) {
		Object o = ext.get(name);
		// An extended keyword hides a main keyword of the same name.
		return (o != null) ? o : main.get(name);
	}

	/** Main keywords as stored at header byte 164: "A=1=B=two". */
	String mainText() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String,Object> e : main.entrySet()) {
			// '=' separates entries as well as a key from its value.
			if (sb.length() > 0) sb.append('=');
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** Extended keywords as records (integers 'L', other numbers 'D', the rest 'A'). */
	byte[] extBytes() {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (Map.Entry<String,Object> e : ext.entrySet()) {
			Object v = e.getValue();
			byte[] d;
			char t;
			if (v instanceof Integer || v instanceof Short || v instanceof Byte) { t = 'L'; d = new byte[4]; Convert.packL(d,0,((Number)v).intValue()); }
			else if (v instanceof Number) { t = 'D'; d = new byte[8]; Convert.packD(d,0,((Number)v).doubleValue()); }
			else { t = 'A'; d = String.valueOf(v).getBytes(); }
			String name = e.getKey();
			// Rounds the 8-byte header plus value plus name up to 8. Example: "hi" named "X" gives
			// (2+1+15)/8*8 = 16.
			int len = (d.length+name.length()+15)/8*8;
			byte[] r = new byte[len];
			Convert.packL(r,0,len);
			// lext covers everything after the value (name and padding), so init gets dlen =
			// len-lext back.
			Convert.packI(r,4,(short)(len-d.length));
			r[6] = (byte)name.length();
			r[7] = (byte)t;
			System.arraycopy(d,0,r,8,d.length);
			System.arraycopy(name.getBytes(),0,r,8+d.length,name.length());
			out.write(r,0,len);
		}
		return out.toByteArray();
	}
}
