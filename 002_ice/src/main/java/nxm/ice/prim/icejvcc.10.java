package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

public class icejvcc extends Primitive implements AsciiMap {

	KeyVector tc; // global table of dependencies
 
	String genLC = null;
	
	int vxdelay; // xdelay for the update statement

	Vector<Line>alines=new Vector<Line>();;
	
	private class Line {
		Tokens	at;			// assigns 
		Tokens	ut;
		Tokens	vt;
		int il=0, iu=0, iv=0, itop=0, iacc=0;	// line number of this function
		int genLevel=0,pipeLevel=0; // generate and pipeline level in loops
		int loopLevel=0, ifLevel=0;
		String idelay="0", odelay="0", xdelay="0"; // input and output delay, +1
		String args=null; // input and output variable lists
		String func=null;
		String method=null;
		String unroll=null;
		String assigns=null; // alternative way of saying assignments
		String genvar, genlen; // generate variable
		KeyVector dep=null; // key=variable, value="I", "O", or "" for neither
		int depoff[]; // for function call loop var offsets
		public Line (Tokens t) {at=t;}
		void addA (Tokens t) {assigns=t.toString();}
		void addA (String s) {addA (new Tokens(s));}
		/**
		 * iu and iv come from counters shared by every line, so they number lines in call order.
		 */
		void addU (Tokens t) {ut=t; iu=nut++;};
		void addV (Tokens t) {vt=t; iv=nvt++;}
		void addV (String s) {addV (s,0,0);}
		/**
		 * The extra delay defaults to one less than the output delay, never below 0: odel=3 gives
		 * 2.
		 */
		void addV (String s, int odel) {addV (s,odel,Math.max(0,odel-1));}
		void addV (String s, int odel, int xdel) {
			// This sets the outer field shared by all lines, not a per-line value.
			vxdelay = xdel;
			if (genLevel==2 && odel==1 && genLC!=null)
				odelay = genLC;
			else
				odelay = odel+"";
			// With null or empty s only the delays change and vt is kept.
			if (s!=null && s.length()>0)
				addV (new Tokens (il, s));
		}
		/**
		 * Returns the first dependency whose value contains "O", or "bogus" when there is none.
		 */
		String outVar () {
			if (dep!=null)
				for (int i=0; i<dep.size(); i++) {
					String io=(String)dep.get(i);
					if (io.indexOf("O")>=0) return dep.getKey(i);
				}
			return "bogus";
		}
		boolean isFuncExact (String fnc) {
			return func != null && func.equals(fnc);
		}
		boolean isFunc (String fnc) {
			return func != null && func.startsWith(fnc);
		}
		boolean hasFunc (String fnc) {
			return func != null && func.indexOf(fnc)>=0;
		}
		public boolean hasComment (String tag) {
			return at.hasComment(tag);
		}
		public String getComment (String tag) {
			return at.getComment(tag);
		}
		public int getCommentN (String tag) {
			return at.getCommentN(tag);
		}
		public int getCommentN (String tag, int def) {
			return at.getCommentN(tag,def);
		}
		public void addComment (String tag) {
			if (at.comment==null) at.comment="";
			// The tag is added in the "jvc." form that findComment looks for.
			at.comment += " jvc."+tag;
		}
	}
	
	private class Tokens {
		StringBuffer sb;
		String comment=null;
		public Tokens () {sb=new StringBuffer(80); }
		public Tokens (StringBuffer line) { sb=new StringBuffer (line);}
		public Tokens (String line) { tokenize (line);}
		public Tokens (int il, String line) { subrep (il,line);}
		public void tokenize (String line) {
			sb = new StringBuffer (line.length()+40);
			int i=line.indexOf("//");
			// The comment keeps its leading "//" and is removed before tokenizing.
			if (i>=0) comment=line.substring(i);
			if (i>=0) line=line.substring(0,i);
			String token;
			line = line.trim();
			token=null;
			while (line.length()>0) {
				i = tokenLength (line,token);
				token = line.substring(0,i);
				if (sb.length()>0) sb.append(" ");
				sb.append(token);
				line = line.substring(i);
				line = line.trim();
			}
		}
		public Tokens copyOf () {
			Tokens tc = new Tokens (sb);
			tc.comment = comment;
			return tc;
		}
		/** does token n equal the specified string
		 * @param n which token
		 * @param match the match string
		 * @return true if match
		 */
		public boolean eqs (int n, String match) {
			return get(n).equals(match);
		}
		public boolean eqs (int n, String match1, String match2) {
			String s=get(n);
			return s.equals(match1) || s.equals(match2);			
		}
		/** append a token to the last one
		 * @param s adds this token after the last token
		 */
		public  void appc (String s) {
			sb.append(s);
		}
		/** append a token
		 * @param s adds this token after the last token
		 */
		public  void app (String s) {
			if (sb.length()>0) sb.append(' ');
			sb.append(s);
		}
		/** append a token
		 */
		public void app (int n, String s) {
			appc(n," "+s);
		}
		/** append a token to an existing one
		 * @param n which token
		 * @param s last string is appended to the token
		 */
		public void appc (int n, String s) {
			int i=findInd(n);
			int j=findEnd(i);
			sb.insert(j,s);
		}
		/** prepend a token
		 * @param n which token
		 * @param s prepends this to the token, plus a space
		 */
		public void pre (int n, String s) {
			prec (n,s+" ");
		}
		/** prepend a token
		 * @param n which token
		 * @param s prepends this to the token
		 */
		public void prec (int n, String s) {
			int i=findInd(n);
			sb.insert(i,s);
		}
		/** replacs a token with a new token
		 * @param n which token
		 * @param s is the new string
		 */
		public  void rep (int n, String s) {
			int i=findInd(n);
			int j=findEnd(i);
			sb.replace(i,j,s);
		}
		/** replaces a sub-list of tokens
		 * @param n1 start token
		 * @param n2 end token
		 * @param s replaces the sub-list of tokens
		 */
		public void rep (int n1, int n2, String s) {
			int i=findInd(n1);
			int j=findInd(n2);
			// j-1 keeps the space in front of token n2. For "a b c d", rep(1,3,"X") gives "a X d".
			sb.replace(i,j-1,s);
		}
		/** replace in a line, substituting en for the entire line number
		 * @param il - line number to replace
		 */
		public void subrep (int il, String s) {
			// "#(" is turned into "$(" for the substitution so that "en#(" and "xn#(" never match,
			// then it is restored. With il=3, "x = en# & a" becomes "x = c_en[3] & a".
			int ip = s.indexOf("#(");
			if (ip>=0) s=s.replace("#(", "$(");
			s=s.replaceAll("en#", "c_en["+il+"]");
			s=s.replaceAll("xn#", "c_xn["+il+"]");
			if (ip>=0) s=s.replace("$(", "#(");
			tokenize (s);
		}
		/** replaces entire line
		 * @param s replaces the entire line
		 */
		public void rep (String s) {
			sb=new StringBuffer (s);
		}
		/** replace a token with another
		 * @param s1 match for token, replaces every match
		 * @param s2 replaces every instance of s1
		 */
		public void replace (String s1, String s2) {
			// This walks from the last token back, so a replacement holding spaces does not shift
			// tokens not yet visited. Token 0 is never replaced.
			int n=len();
			for (int i=n-1; i>0; i--) {
				String s=get(i);
				if (s.equals(s1)) rep(i,s2);
			}
		}
		/** delete a token
		 * @param n which token to delete
		 */
		public  void del (int n) {
			int i=findInd(n);
			int j=findEnd(i);
			// The separator before the token goes with it.
			if (i>0) i--;
			sb.replace(i,j,"");
		}
		/** delete a number of tokens
		 * @param n first token to delete
		 * @param m first token to stay
		 */
		public  void del (int n, int m) {
			int i=findInd(n);
			int j=findInd(m);
			sb.replace(i,j,"");
		}
		/**
		 * Tokens are separated by single spaces, and a quoted string counts as one token even with
		 * spaces inside. A negative n counts from the end. Past the last token this returns
		 * sb.length(), so get() on a missing token yields "" and eqs() compares against "".
		 */
		public int findInd (int n) {
			int iq=0;
			int i;
			int nc=sb.length();
			if (n<0) n=n+len();
			for (i=0; i<nc; i++) {
				if (n<=0) break;
				if (sb.charAt(i)=='"') iq=1-iq;
				if (iq==0 && sb.charAt(i)==' ') n--;
			}
			return i;
		}
		public int findBeg (int i) {
			int iq=0;
			while (i>0) {
				if (iq==0 && sb.charAt(i-1)==' ') break;
				if (sb.charAt(i)=='"') iq=1-iq;
				i--;
			}
			return i;
		}
		public int findEnd (int i) {
			int iq=0;
			int nc=sb.length();
			while (i<nc) {
				if (iq==0 && sb.charAt(i)==' ') break;
				if (sb.charAt(i)=='"') iq=1-iq;
				i++;
			}
			return i;
		}
		/** get a token
		 * @param n token number
		 * @return the string token
		 */
		public String get (int n) {
			int i = findInd(n);
			int j = findEnd(i);
			return sb.substring(i,j);
		}
		public String get (int n, int m) {
			int i = findInd(n);
			int j = findInd(m);
			// Returns tokens n up to m-1 without the trailing space.
			if (i<0 || j<i+1) return "";
			return sb.substring(i,j-1);
		}
		/** get the rest of the line, from specified token to the end
		 * @param n starting token number
		 * @return the string token
		 */
		public String getRest (int n) {
			int i=findInd(n);
			return sb.substring(i);
		}
		/** get a function argument
		 * @param f the index of the function
		 * @param a the index of the argument (first is 1)
		 * @return the string argument
		 */
		public String getFuncArg (int f, int a) {
			// Token f is the function name and f+1 its "(". An argument ends at a comma at depth 0
			// or at the closing paren. For "f ( a , b )", getFuncArg(0,2) returns "b".
			int ia=0, i1=f+1, i=i1+1, il, ip=0; // function paren
			il=len();
			while (i<il) {
				if (eqs (i,")")) ip--;
				if (eqs (i,"(")) ip++;
				if (eqs (i,",") && ip==0 || ip<0) { 
					if (++ia==a) break;
					else i1=i;
				}
				i++;
			}
			return get (i1+1,i);
		}
		public int len () {
			int nc=sb.length();
			if (nc==0) return 0;
			int n=0, iq=0;
			for (int i=0; i<nc; i++) {
				if (sb.charAt(i)=='"') iq=1-iq;
				if (iq==0 && sb.charAt(i)==' ') n++;
			}
			return n+1;
		}
		/** find the first occurrence of string
		 * @param s string to search for
		 * @return the token index, -1 if no match
		 */
		public int find (String s) {
			return find (s,0);
		}
		public int find (String s, int i1) {
			int i, i2=len();
			for (i=i1; i<i2; i++)
				if (eqs (i,s)) return i;
			return -1;
		}
		public int find (String s1, String s2, int i1) {
			int i, i2=len();
			for (i=i1; i<i2; i++)
				if (eqs (i,s1) || eqs(i,s2)) return i;
			return -1;
		}
		public int find (String s1, String s2, String s3, int i1) {
			int i, i2=len();
			for (i=i1; i<i2; i++)
				if (eqs (i,s1) || eqs(i,s2) || eqs(i,s3)) return i;
			return -1;
		}
		/** findBalance from search token i1 to matching s, counting nesting
		 * @param s closing token to match
		 * @param i1 starting token number
		 * @return the matching token number
		 */
		public int findBalanced (String s, int i1) {
			int i, i2=len();
			String s1=get(i1);
			int ib=0;
			for (i=i1; i<i2; i++) {
				if (eqs (i,s1)) ib++;
				if (eqs (i,s)) ib--;
				if (eqs (i,s) && ib==0) return i;
			}
			return -1;
		}
		// character index of the string in the line
		public int indexOf (String s) {
			return sb.indexOf(s);
		}
//
// Processing the comments after the assignment
//
		public int findComment (String tag) {
			if (comment==null) return -1;
			int i=comment.toLowerCase().indexOf("jvc."+tag.toLowerCase());
			if (i<0) return -1;
			char c= i==0 ? ' ' : comment.charAt(i-1);
			// Any char from 'A' to 'z' next to the match rejects it, so tag "pipe" does not match
			// "jvc.pipeline".
			if (c>='A' && c<='z') return -1;
			int j=i+4+tag.length();
			c= j<comment.length() ? comment.charAt(j) : ' ';
			if (c>='A' && c<='z') return -1;
			return i;
		}
		public boolean hasComment (String tag) {
			return findComment(tag)>=0;
		}
		/**
		 * Returns -1 when the tag is absent and 0 when it has no value.
		 */
		public int getCommentN (String tag) {
			String s=getComment(tag);
			if (s==null) return -1;
			return Convert.s2l(s);
		}
		public int getCommentN (String tag, int def) {
			String s=getComment(tag);
			if (s==null) return def;
			return Convert.s2l(s);
		}
		public String getComment (String tag) {
			int i = findComment(tag);
			if (i<0) return null;
			i+=4+tag.length()+1;
			// A tag without "=" yields "0" and an absent tag yields null. "// jvc.delay=3 x" gives
			// "3" for "delay".
			if (i-1>=comment.length() || comment.charAt(i-1)!='=') return "0";
			int j=comment.indexOf(" ",i);
			if (j<0) j=comment.length();
			return comment.substring(i,j);
		}
		public String toString () {
			return sb.toString();
		}
	}

	private Tokens atoken (int n) {
		return ((Line)alines.get(n)).at;
	}

	private void addLine (Tokens ta) {
		Line aline=new Line(ta);
		addLine (aline);
	}

	private void addLine (Line aline) {
		alines.add (aline);
	}

	private Line aline (int n) {
		return ((Line)alines.get(n));
	}

	private Line pline (int n) {
		// n counts from ilProc, not from the first line.
		return ((Line)alines.get(n+ilProc));
	}
	
	int ilProc = 0;
	
	int nut = 0;
	int nvt = 0;
}
