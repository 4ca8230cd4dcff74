package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

public class icejvcc extends Primitive implements AsciiMap {
	Table TcvtKey = new Table(2, 64);
	boolean isRefCnt;
	String cfname = null;
	int indent;
	boolean debug;

	public void addMethod (String name, int id) {
		// CORE methods use the file name as prefix; other classes use file_class unless the class
		// is named like the file. With cfname "foo", cName "bar" and name "run" this gives
		// "foo_bar_run".
		String cname = cName.equals("CORE") ? cfname : 
			cfname.equals(cName) ? cName : cfname + "_" + cName;
		String mname = cname + "_" + name;
		tm.add(mname, id);
		aline(id).method = name;
	}

	/**
	 * Pattern words: "*" matches any token, "abc*" matches a prefix, anything else must match
	 * exactly; tokens past the pattern are ignored.
	 */
	boolean match (Tokens tokens, String line) {		
		Parser p = new Parser(line, ' ');
		if (tokens.len() < p.elements()) return false;
		for (int i = 0; i < p.elements(); i++) {
			String key = p.get(i + 1);
			if (key.equals("*")) continue;
			if (key.endsWith("*") &&
				tokens.get(i).startsWith(key.substring(0,key.length()-1))) continue;
			if (key.equals(tokens.get(i))) continue;
			return false;
		}
		return true;
	}

	String doPack(String s, char mode) {
		System.out.print("doPack " +mode +" " + s);
		return s;
	}

	String format(String si, final char mode) {
		Tokens t = new Tokens(si);
		return format(t, mode);
	}

	// Translates one statement into Java ('J'), C ('C') or Verilog ('V') syntax
	String format(Tokens tokens, final char mode) {
		Tokens t = tokens.copyOf();
		int lindent = indent;
		int len = t.len();
		int ilb = 0, irb = 0, iqm = 0, ic = 0, packed = -1;

		if (mode == 'J' && t.eqs(0, "vprint")) t.rep(0, "if(VERBOSE!=0)System.out.printf");
		if (mode == 'C' && t.eqs(0, "vprint")) t.rep(0, "if(VERBOSE!=0)printf");

		for (int i = 0; i < len; i++) {
			if (mode == 'J' && t.eqs(i, "print")) t.rep(i,"System.out.printf");
			if (mode == 'C' && t.eqs(i, "print")) t.rep(i,"printf");			
			if (mode == 'J' && t.eqs(i, "sprint")) t.rep(i,"String.format");
			if (mode == 'C' && t.eqs(i, "sprint")) t.rep(i,"String_format");
			if (mode == 'C' && t.eqs(i, "sprint")) t.rep(i,"String_format");

			String sv = t.get(i);

			if (sv.equals("packL")) {
				int ib2 = t.findBalanced(")", i + 1);
				doPack(t.get(i, ib2), mode);
			}
			String st = isAlpha(sv) && sv.indexOf('.') < 0 ? getVar(sv) : "none";

			if (t.eqs(i, "{")) {
				indent++;
				if (mode == 'V') {
					// Verilog: the outermost '{' closes the module header with ';' and its '}'
					// becomes endmodule.
					t.rep(i, indent == 1 ? ";" : "begin");
				}
			}
			if (t.eqs(i, "}")) {
				indent--;
				if (mode == 'V') {
					t.rep(i, indent == 0 ? "endmodule" : "end");
				}
			}

			if (t.eqs(i, "[")) ilb = i;
			if (t.eqs(i, "]")) irb = i;
			if (t.eqs(i, ":")) ic = i;
			if (t.eqs(i, "?")) iqm = i;

			// bit selects on integer variables become getBit/setBit calls
			if (mode != 'V' && ilb > 0 && iqm < ilb && i == irb) {
				String var = t.get(ilb - 1);
				String vtype = getVar(var);
				if (vtype != null && !vtype.endsWith("[]") && !vtype.endsWith("*")) {
					if (vtype.toLowerCase().indexOf("int") < 0) {
						System.out.println("Attempting bit select of non-integer var="
								+ var + " type=" + vtype + " in " + t);
					} else if (i < len && t.eqs(i + 1, "=")) { 
						// A ':' after the '[' means a range select, giving three index arguments
						// instead of two.
						if (ic > ilb) {
							t.rep(irb, ",");
							t.rep(ic, ",");
							t.rep(ilb, ",");
							t.prec(ilb - 1, t.get(ilb - 1) + "=setBits(");
							t.pre(len - 1, ")");
							// The '=' comes after every rewritten position, so deleting it last
							// leaves the earlier indices valid.
							t.del(i + 1);
						} else {
							t.rep(ilb, ",");
							t.rep(irb, ",");
							t.prec(ilb - 1, t.get(ilb - 1) + "=setBit(");
							t.pre(len - 1, ")");
							t.del(i + 1);
						}
					} else {
						if (ic > ilb) {
							t.rep(irb, ")");
							t.rep(ic, ",");
							t.rep(ilb, ",");
							t.prec(ilb - 1, "getBits(");
						} else {
							t.rep(irb, ")");
							t.rep(ilb, ",");
							t.prec(ilb - 1, "getBit(");
						}
					}
				}
				// Reset so the next bracket pair is found from scratch.
				ilb = irb = iqm = ic = 0;
			}

			if (t.eqs(i, "T") && mode != 'V') {
				t.rep(i, mode == 'J' ? "true" : "1");
			}
			if (t.eqs(i, "F") && mode != 'V') {
				t.rep(i, mode == 'J' ? "false" : "0");
			}
			if (t.eqs(i, "packed")) {
				packed = i;
			}

			if (mode == 'V' && isSub(sv, ",i2f,d2f,d2i,f2i,f2d,i2d,")) {
				String cval = t.get(i + 2);
				if (!isAlpha(cval))
				if (sv.charAt(0) == 'd') {
					// Fixed-point scaling: d-conversions keep 32 fraction bits, f-conversions 16,
					// i-conversions none, so f2i(1.5) becomes 0x00018000 (1.5 * 65536 = 98304).
					t.rep(i + 2, String.format("0x%016x",
							(long) (Convert.s2d(cval) * (1L << 32))));
				} else if (sv.charAt(0) == 'f') {
					t.rep(i + 2, String.format("0x%08x",
							(int) (Convert.s2d(cval) * (1 << 16))));
				} else if (sv.charAt(0) == 'i') {
					t.rep(i + 2, String.format("0x%08x",
							(int) (Convert.s2d(cval) * (1 << 0))));
				}
			}

			if (mode == 'V' && isDigit(sv)) {
				if (!(sv.startsWith("0x") || sv.startsWith("0X"))) {
					if (sv.endsWith("F")) {
						// A trailing F marks a 16-fraction-bit constant: 1.5F becomes
						// c2f(32'h00018000).
						t.rep(i, String.format("c2f(32'h%08x)",
								(long) (Convert.s2d(sv.substring(0, sv.length() - 1)) * (1 << 16))));
					} else if (sv.endsWith("D")) {
						t.rep(i, String.format("c2d(64'h%016x)",
								(long) (Convert.s2d(sv.substring(0, sv.length() - 1)) * (1L << 32))));
					} else if (sv.indexOf(".") > 0) {
						t.rep(i, String.format("c2d(64'h%016x)",
								(long) (Convert.s2d(sv.substring(0, sv.length() - 0)) * (1L << 32))));
					}
				} else {
					// Hex width comes from the digit count: 0x1F becomes 8'h1F.
					t.rep(i, String.format("%d'h%s", (sv.length() - 2) * 4,
							sv.substring(2)));
				}
			}
		}

		if (packed >= 0 ) {
			int ieq = t.find("=",0);
			Tokens tn = new Tokens();
			String sep = mode == 'C' ? "->" : ".";
			if (mode == 'V') {
				t.rep(packed + 1, "{");
				t.rep(packed, "");
				t.rep(t.find(")",packed), "}");
			} else if (packed == 0) {
				String sn = t.get(ieq + 1);
				for (int i = 2; i < ( ieq - 1 ); i += 2) {
					String vn = t.get(i);
					tn.app(vn + "=" + sn + sep + vn + ";");
				}
				t = tn;
				len = t.len();
			} else if (packed == ieq + 1){
				String sn = t.get(ieq - 1);
				for (int i = (ieq + 3); i < len - 1; i += 2) {
					String vn = t.get(i);
					tn.app(sn + sep + vn + "=" + vn + ";");
				}
				t = tn;
				len = t.len();
			}
		}

		// A line that closes a block is printed at the reduced indent.
		if (indent < lindent)
			lindent = indent;
		String str = "";
		int nb = 0;
		for (int i = 0; i < lindent; i++)
			str = str + "  ";
		for (int i = 0; i < len; i++) {
			String s = t.get(i);
			if (s.equals("["))
				nb++;
			
			// This also sizes hex values made earlier in this call, so a 16-digit 0x constant
			// prints as 64'h.
			if (mode == 'V' && ( s.startsWith("0x") || s.startsWith("0X"))) {
				int n = (s.length() - 2) * 4;
				s = "" + n + "'h" + s.substring(2);
			}			
			
			final char lc = str.length() == 0 ? ' ' : str.charAt(str.length() - 1);
			final char nc = s.length() == 0 ? ' ' : s.charAt(0);
			// No space is added inside brackets, after '(' or '[', or before , ) ] [ and ;.
			if (nb <= 0 && lc != ' ' && lc != '(' && lc != '['
					&& nc != ',' && nc != ')' && nc != ']' && nc != '['
						&& nc != ';') {
				str = str + ' ';
			}
			if (s.equals("]"))
				nb--;
			str = str + s;
		}

		if (mode == 'C')
			str = str.replace(" . ", ".");
	
		if (mode == 'V') {
			str = str.replace(" . ", ".");
			// NL1 and NL4 markers become a newline plus 1 or 4 spaces.
			str = str.replace("NL1", "\n ");
			str = str.replace("NL4", "\n    ");
			str = str.replace("gint", "genvar");
		}

		return str;
	}

	String fsubsV(String str) {
		// Plain substring replacement, so identifiers containing these words change too.
		str = str.replace("null", "0");
		str = str.replace("ulog", "logic ");
		str = str.replace("slog", "logic signed ");
		str = str.replace("flog", "logic signed ");
		str = str.replace("dlog", "logic signed ");
		return str;
	}

	String cvtKeyC (final String item) {
		if (item == null || item.length() == 0 || !isAlpha(item)) return item;
		if (item.indexOf('.') > 0) return item;
		String ss = item, s = ss;
		int array = 0;
		// Each trailing "[]" becomes one '*' in C, so a two-dimensional array gives the C type
		// plus "**".
		while (s.endsWith("[]")) { s = s.substring(0, s.length() - 2); array++; }
		TypeDef td = (TypeDef) TcvtKey.get(s);
		if (td == null) return item;
		// Counts uses of the type and, through skv, of the types it contains.
		if (isRefCnt) td.refcnt++;
		ss = td.c;
		while (array-- > 0) ss = ss + "*";
		if (td.skv != null)
			for (int i = 0; i < td.skv.size(); i++) {
				String type = (String) td.skv.get(i);
				TypeDef tdi = (TypeDef) TcvtKey.get(type);
				if (tdi != null && isRefCnt) tdi.refcnt++;
			}
		return ss;
	}

	String cvtKeyJ (final String item) {
		if (item == null || item.length() == 0) return item;
		String ss = item, s = ss;
		boolean array = item.endsWith("[]");
		if (array) s = s.substring(0, s.length() - 2);
		TypeDef td = (TypeDef) TcvtKey.get(s);
		if (td == null) return item;
		ss = td.j;
		if (array) ss = ss + "[]";
		return ss;
	}

	boolean isSub (final String item, final String list) {
		return list.indexOf("," + item + ",") >= 0;
	}

	int isSubIndex (final String item, final String list) {
		return list.indexOf("," + item + ",");
	}

	String svars = ",,";

	// Returns the declared type of a variable, or null if unknown
	String getVar (String name) {
		final int ip = name.indexOf('.');
		if (name.startsWith("plan->"))
			name = name.substring(6);		
		// "a.b" resolves a's type, then looks b up among that type's fields.
		if (ip > 0) {
			String s1 = name.substring(0, ip);
			String s2 = name.substring(ip + 1);
			String type = getVar(s1);
			if (type == null)
				return null;
			type = type.replace("[]", "");
			TypeDef td = (TypeDef) TcvtKey.get(type);
			if (td != null && td.s != null)
				return (String) td.skv.get(s2);
			return null;
		}
		int ia = name.indexOf('@');
		if (ia > 0) name = name.substring(0, ia);
		// The first table holding the name decides its type.
		int itv = tv.findKey(name);
		if (itv >= 0) {
			return (String) tv.get(itv);
		}
 		int itl = tl.findKey(name);
		if (itl >= 0) {
			return (String) tl.get(itl);
		}
		int itg = tg.findKey(name);
		if (itg >= 0) {
			return (String) tg.get(itg);
		}
		int itgp = tgp.findKey(name);
		if (itgp >= 0) {
			return (String) tgp.get(itgp);
		}
		if (isSub(name, cvars)) return "common";
		if (isSub(name, svars)) return name;
		if (name.equals("super"))
			return "Core";
		return null;
	}

	boolean isDecl(String item) {
		return TcvtKey.containsKey(item);
	}

	boolean isAlpha(char c) {
		return Character.isAlphabetic(c) || c == '_';
	}

	boolean isAlpha(String item) {
		return item != null && item.length() > 0 && isAlpha(item.charAt(0));
	}

	boolean isDigit(String item) {
		if (item == null || item.length() == 0) return false;
		char c = item.charAt(0);
		// A leading sign is allowed before the digit.
		if ((c == '-' || c == '+') && item.length() > 1) c = item.charAt(1);
		return c >= '0' && c <= '9';
	}

	boolean isOperator(String item) {
		if (item == null || item.length() != 1) return false;
		final char c = item.charAt(0);
		return "+-/*=!|%&^<>".indexOf(c) >= 0;
	}

	boolean isNegTerm(String item) {
		// No previous token counts as the start of an expression.
		if (item == null)
			return true;
		if (item.length() != 1)
			return false;
		final char c = item.charAt(0);
		return "(,[{}/*=!|%&^<>".indexOf(c) >= 0;
	}

	// Length of the leading token of line; ltok is the preceding token
	int tokenLength(final String line, String ltok) {
		int i = 1;
		final int l = line.length();
		if (l == 0) return 0;
		char c = line.charAt(0);
		final char d = l > 1 ? line.charAt(1) : ' ';
		// '-' begins a number only when the previous token cannot end an operand: in "a-1" it is
		// an operator, in "(-1" or "=-1" it is a sign.
		final boolean isndigit = c == '-' && (d == '.' || d >= '0' && d <= '9') && isNegTerm(ltok);
		if (c >= '0' && c <= '9' || isndigit) {
			for (; i < l; i++) {
				char cl = c;
				c = line.charAt(i);
				// Hex digits, x, exponent and L are allowed; a sign is kept only right after E or
				// e, so 1e-5 stays one token.
				if (c == '.' || (c >= '0' && c <= '9')
						|| (c >= 'A' && c <= 'F') || (c>= 'a' && c <= 'f')
						|| c == 'X' || c == 'x'
						|| c == 'E' || c == 'e'
						|| c == 'L' || ((c == '-' || c == '+') && (cl == 'E' || cl == 'e')))
					continue;
				break;
			}
			return i;
		}
		if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c == '_')
				|| (c == '$') || (c == '#') || (c == '\'')) {
			for (; i < l; i++) {
				char cl = c;
				c = line.charAt(i);
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
						|| (c == '_') || (c == '$') || (c == '#') || (c == '\'')
						|| (c >= '0' && c <= '9') || c == '.')
					continue;
				// "name[]" is returned as one token.
				if (c == '[' && line.charAt(i + 1) == ']') return i + 2;
				if (cl != '.') break;
			}
			return i;
		}
		if (c == '[' && l > 1 && line.charAt(1) == ']') { return 2; }
		if ("+-/*=!|%&^<>".indexOf(c) >= 0) {
			for (; i < l; i++) {
				final char cl = c;
				c = line.charAt(i);
				// Operator characters join, but after '=' only another '=' does: "+=", "<=" and
				// "==" stay whole, while "=-" splits.
				if ((cl == '=' || "+-/*=!|%&^<>".indexOf(c) < 0) && (cl != '=' || c != '='))
					break;
			}
			return i;
		}
		// A string token includes both quotes; without a closing quote it runs to the end of the
		// line.
		if (c == '"') {
			for (; i < l; i++) {
				c = line.charAt(i);
				if (c == '"') {
					i++;
					break;
				}
			}
			return i;
		}
		return 1;
	}

	/**
	 * Returns the index just past the ')' that matches the first '(': "f(a(b))x" gives 7.
	 */
	public int indexOfRParen(String s) {
		int lp = s.indexOf('(');
		int paren = 1;
		int rp = lp + 1;
		while (paren > 0 && rp < s.length()) {
			char c = s.charAt(rp);
			if (c == '(') paren++;
			if (c == ')') paren--;
			rp++;
		}
		return rp;
	}

	/**
	 * Once a line is longer than 120 characters it is broken after the last comma seen, and the
	 * continuation is indented four spaces.
	 */
	public String wrap(String s) {
		int lw = 120;
		int ic = -1;
		int i = 0, il = 0;
		while (i < s.length()) {
			if (s.charAt(i) == ',') ic = i;
			if (il > lw && ic > 0) {
				s = s.substring(0, ic + 1) + "\n    " + s.substring(ic + 1);
				il = 5;
				i += il;
			}
			i++;
			il++;
		}
		return s;
	}


	String cvtKeyV(String item) {
		boolean array = item.endsWith("[]");
		if (array)
			item = item.substring(0, item.length() - 2);
		String s = item;
		TypeDef td = (TypeDef) TcvtKey.get(s);
		if (td != null) s = td.v;
		if (array) s = s + "[]"; 
		return s;
	}

	void addMethodHandleC(Tokens tokens, int i) {
		String item = tokens.get(i);
		if (item.equals("(")) {
			// C methods get plan as the first argument: "(" becomes "(plan," or "(plan" before
			// ")".
			item = "(plan";
			if (!tokens.eqs(i + 1, ")")) item = item + ',';
		}
		tokens.rep(i, item);
	}

	/**
	 * Wildcard imports are skipped; nested classes are loaded with '$', "Self" uses the imported
	 * class itself, and a load failure moves on to the next import.
	 */
	private String getField(final String className, final String fieldName) {
		if (className == null) return null;
		if (Character.isLowerCase(className.charAt(0))) return null;
		ClassLoader loader = this.getClass().getClassLoader();
		Class<?> c = null;
		for (int i = 0; i < tim.size(); i++) {
			String classPkg = (String) tim.get(i);
			if (classPkg.endsWith("*")) continue;
			if (!className.equals("Self"))
				classPkg += "$" + className;
			try {
				c = loader.loadClass(classPkg);
				if (c == null) continue;
				Object val = KeyObject.getKey( c, fieldName, null, this);
				if (val == null) continue;
				return val.toString();
			} catch (Exception e) {
				continue;
			}
		}
		return null;
	}

	/**
	 * Only ".core." imports count. "a.core.X.Y" registers type Y with C type "X_Y*" and loads
	 * "a.core.X$Y"; "a.core.X" is added to tim.
	 */
	private void checkImport( final String className ) {
		if ( className.endsWith("*")) return; 
		if (debug) System.out.println("Import " + className);
		final int id = className.lastIndexOf(".");

		final int ic = className.indexOf(".core.") ;
		if (ic < 0) return;

		final int ic1 = ic + 6;
		String clazzName = id < ic1 ? className :
			className.substring(0, id) + '$' + className.substring( id + 1 );

		final ClassLoader loader = this.getClass().getClassLoader();
		Class<?> c = null;

		try {
			c = loader.loadClass( clazzName );
		} catch (Exception e) {
		}
		if (c == null) {
			System.out.println("Err loading import: " + clazzName );
		}
		if ( id > ic1 ) {
			String name = className.substring(id+1);
			String cname = className.substring(ic1).replace(".","_");
			TypeDef td = new TypeDef(name,"8",name,cname + "*", cname, null);
			TcvtKey.put(name, td);
		} else {
			tim.add("Import", className);
		}
	}

	KeyVector tc; 
	KeyVector tg, tgs, tgp, tgps, tgm, tgms, tgn, tgns;
	KeyVector tv, tl, tm, tfq, tfqs, tim;

	/**
	 * The last tc entry starting at or before il wins.
	 */
	private void setClassNameAt(int il) {
		String name = null;
		for(int i = 0; i < tc.size(); i++)
			if ( Convert.o2l(tc.get(i)) <= il ) name = tc.getKey(i);
		setClassName(name);
	}

	boolean isCore, isComponent, isTypeDef;

	String cName = null, cType = "Class";
	private void setClassName( String name ) {
		// A null name is treated as CORE.
		isCore = name == null || name.equals("CORE");
		if (isCore) { 
			cName = cfname ; cType = "Class";
		} else {	
			cName = name; cType = "CoreComponent";
		}
		acName = cName;
		tg = (KeyVector) tgs.get( name );
		tgp = (KeyVector) tgps.get( name );
		tgm = (KeyVector) tgms.get( name );
		tfq = (KeyVector) tfqs.get( name );
		tgn = (KeyVector) tgns.get( name );

		int il = Convert.o2l(tc.get(name));
		Tokens tokens = atoken(il);
		
		// Token 5 of the class's declaration line decides its kind.
		isComponent = tokens.eqs(5, "CoreComponent");
		isTypeDef = tokens.eqs(5, "TypeDef");
	}

	String acName;
	private static Table nTab(String s) {
		Table t = new Table(2, 64); t.append(s);
		return t;
	}

	private String toList (Table t) {
		String s = "";
		String[] keys = t.getKeys();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) s+= ", ";
			s += keys[i]; s+= "="; s+= t.get(keys[i]);
		}
		return s;
	}

}
