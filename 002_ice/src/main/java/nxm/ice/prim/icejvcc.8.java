package nxm.ice.prim;

import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Table;

public class icejvcc
extends Primitive
implements AsciiMap
{
   KeyVector tc  = null;                                      // map of class name to class id //   
   KeyVector tig = null;                                      // map of static final array initializers //   
   KeyVector tg  = null;                                      // map of global variables //
   KeyVector tgs = null;                                      // register of global variable maps per class //
   KeyVector tgp = null;                                      // map of class variable types for Public/Private //
   KeyVector tgps= null;                                      // register per class for Public/Private //
   KeyVector tgm = null;                                      // class variable Methods map (Public/Private) //
   KeyVector tgms = null;                                     // class register of variable maps (Public/Private) //
   KeyVector tgn= null;                                       // map of variable to new methods //
   KeyVector tgns = null;                                     // class register of variable maps (new methods) //
   KeyVector tsc = null;                                      // map of class instance name to type SubCore or Core//
   KeyVector tl = null;                                       // map of internal method local variables //
   KeyVector tm = null;                                       // map of internal methods and call information //
   KeyVector tp = null;                                       // map of class constants and parameterized values //
   KeyVector tfq = null;                                      // map of named verilog tasks //
   KeyVector tfqs = null;                                     // class register of all named verilog tasks //
   String    cfname = null;                                   // current output filename prefix //
   String    testVector = null;
   int       vxdelay, vodelay;                                // exit and output delays //
   Vector<Line> alines = new Vector<Line>();                  // set of lines to parse //
   Table TcvtKey = new Table(2,64);                           // type definitions looked up by key //

   boolean   isCore = false;                                  // current class is the CORE //
   String    cName  = null;

   int       genLevel    = 0;                                  // code generation level //

   /**
    Returns the bit size of a type as a string. A vector type [N:0] gives N+1,
    [N-1:0] gives N. A type ending in digits uses those digits, or 8 times the
    last digit after an '_'. Otherwise the byte count of the type definition
    is multiplied by 8.
    */
   String sizeOf(String type)
   {
      String sz = "1";

      int ip = type.indexOf('[');
      int ic = type.indexOf(':');
      char lc = type.charAt(type.length() - 1);

      if ((ip > 0) && (ic > 0))                              // int a[N:0] fields size is N+1 or N-1 gives N bits //
      {
         // Example: "[N-1:0]" gives "N" and "[15:0]" gives "15+1". A purely numeric result is
         // passed through Convert.s2l.
         sz = type.substring(ip + 1, ic);                                             
         if (sz.endsWith("-1"))
         {
            sz = sz.substring(0, sz.length() - 2);
         }
         else
         {
            sz = sz + "+1";
         }

         if (!isAlpha(sz))
         {
            sz = "" + Convert.s2l(sz);                       // if it is just a number, turn it to a decimal number
         }
      }
      else if ((lc >= '0') && (lc <='9'))
      {
         // The type must have at least two characters here. "x_4" gives "8*4", "int16" gives "16",
         // and "bit8" gives "8".
         char lc2 = type.charAt(type.length() - 2);
         if (lc2 == '_')
         {
            sz = "8*" + lc;
         }
         else if ((lc2 >= '0') && (lc2 <= '9'))
         {
            sz = "" + lc2 + lc;
         }
         else
         {
            sz = "" + lc;
         }
      }
      else
      {
         TypeDef td = typeDef(type);
         if (td != null)
         {
            if (isDigit(td.n))
            {
               sz = "" + (Convert.s2l(td.n) * 8);
            }
            else
            {
               sz = "8*" + td.n;
            }
         }
      }
      return sz;
   }

   String subConstructorArgs(Tokens t, String arg)
   {
      int ip;
      while ((ip = arg.indexOf('#')) >= 0)
      {
         // A single digit follows '#', so "#1" takes token 5 and "#2" takes token 7.
         int iarg = arg.charAt(ip+1) - '0';                  // simply multiply by two for name1[size],name2[size]
         String narg = t.get(3 + (iarg * 2));               // gets the 1,2,3 size arg from the passed in line     
         arg = arg.substring(0, ip) + narg + arg.substring(ip + 2); 
      }
      return arg;
   }

   String formConstructor(Tokens t)
   {
      String name = t.get(0);
      String type = t.get(3);
      TypeDef td = typeDef(type);
      boolean array = t.eqs(-2, "]");
      if (array)
      {
         if (t.hasComment("init"))
         {
            addLoopInit("    if (rst) " + name + "[c_cnt] <= 0;\n");
         }
         return "  " + type + " " + name + "[" + t.get(5, -2).trim() + "];";
      }
      else if (type.endsWith(".CORE"))
      {
         int nsub = tsc.findKey(name);
         int tvs = (testVector != null)? 9*8 : 8;
         // Each sub core is selected when s_scid equals its index in tsc and gets parameter 10
         // plus that index. The test bus is 72 bits wide with a test vector and 8 bits without.
         // Every '%' in this template is replaced by the instance name at the end.
         String sc = "  wire %_s_cs=s_cs&&(s_scid=="+nsub+"); logic[SBW-1:0] %_s_rdbus; logic %_s_ack; logic["+(tvs-1)+":0] %_test;\n  ";
         sc += "logic %_i_rdy,%_o_rdy,%_i_ena,%_o_ena; logic[7:0] %_i_sel,%_o_sel; logic[MBW-1:0] %_i_bus,%_o_bus;\n  ";
         sc += type.replace(".CORE", "_core") + " #(10+"+nsub+") % (s_clks,s_rst, %_s_cs,s_addr,s_wr,s_wrbus,s_rd,%_s_rdbus,%_s_ack,\n    ";
         sc += "io_clk,%_i_rdy,%_i_ena,%_i_sel,%_i_bus,%_o_rdy,%_o_ena,%_o_sel,%_o_bus,%_test);\n  ";
         sc += "muxTxN #(32) %_s_rdmux (s_rdbus, %_s_rdbus, %_s_cs);\n";
         return sc.replace("%", name);
      }                                                     // search the type definitions for the following //
      else if (td == null)
      {
         return "  " + type + " " + name + ";";
      }
      else if (td.sv != null)
      {
         if (t.hasComment("init"))
         {
            addLoopInit("    if (rst) " + name + " <= 0;\n");
         }
         return "  " + type + " " + name + ";";
      }
      String vtype = td.v;
      String handle = getField(type, "handleArgs");
      if (handle == null)
      {
         return "  " + type + " " + name + ";";
      }
      boolean noInit = (tgm.findKey(name + "_noInit") >= 0);
      boolean handleSets = handle.startsWith("sets,");
      if (handleSets)
      {
         // The "sets," prefix is five characters. Such classes also receive the s_set slot indexed
         // by the variable's position in tg.
         handle = handle.substring(5);
      }
      String s = "";
      String sv = "";
      String loopInit = "";
      Parser p = new Parser(handle);                         // process the args //
      for (int i = 1; i <= p.elements(); i++)
      {
         // Each entry has the form letter, optional ":type", ":name", optional "[..]". With only
         // one ':' the type is logic. An unknown type T becomes logic[T-1:0].
         String arg = p.get(i);                            // got an argument, i.e. cbool_fval //
         if (arg.equals("NL2"))
         {
            s = s + "\n  ";
            continue;
         }
         // NOINIT suppresses the init of this and every later argument. Inits already collected
         // stay.
         if (arg.toUpperCase().equals("NOINIT"))
         {
            noInit = true;
            continue;
         }
         arg = subConstructorArgs(t, arg);
         int ic = arg.indexOf(':');
         int icc = arg.lastIndexOf(':');
         int ib = arg.indexOf('[');
         int args = arg.length();
         type = (icc > ic)? arg.substring(ic + 1, icc) : "logic";
         if (icc > ic)
         {
            if (typeDef(type) == null)                      // completely unknown field type //
            {
               type = "logic[" + type + "-1:0]";
            }
         }
         s = s + type;                                   // add the type to the declaration //
         String meth = (ib > 0)? arg.substring(icc + 1,ib) : arg.substring(icc + 1);
         String argn = name + "_" + meth;
         if (!noInit)
         {
            // A 'c' port is cleared to F every cycle and an 's' port only on reset. An 'i' port is
            // cleared every cycle when it is one bit wide, otherwise it is reset to 0.
            if (arg.charAt(0) == 'c')
            {
               loopInit = loopInit + argn + " <= F; ";
            }
            else if (arg.charAt(0) == 's')
            {
               loopInit = loopInit + "if (rst) " + argn + " <= F; ";
            }
            else if (arg.charAt(0) == 'i')
            {
               String sz = sizeOf(type);
               loopInit = loopInit + ((sz.equals("1"))?
                              (argn + " <= F; ") : ("if (rst) " + argn + " <= 0; "));
            }
         }
         sv = sv + "," + argn;
         s = s + " " + argn;
         if (ib > 0)
         {
            s = s + arg.substring(ib);
         }
         s = s + "; ";
         // Generated port signals are registered as local logic so that later lines see them as
         // known variables.
         tl.add(argn, "logic");
      }

      if (loopInit.length() > 0)
      {
         addLoopInit("    " + loopInit + "\n");
      }
      vtype = resName(vtype);
      String c = vtype + " #" + t.get(4, -1) + " " + name + " (clks,rst";
      if (handleSets)
      {
         int ig = tg.findKey(name);
         c = c + ",s_set[" + ig + "],s_sub,s_val";
      }
      c = c + sv + ");";
      return "  " + s + "\n  " + c;
   }

   int ltop = 0;
   /**
    * The stack holds 16 levels. A push past index 15 throws.
    */
   int[] tops = new int[16];

   private void initTop(int i)
   {
      ltop = 0;
      tops[0] = i;
   }

   private void pushTop(int i)
   {
      tops[++ltop] = i;
   }

   private void setTop(int i)
   {
      tops[ltop] = i;
   }

   private int popTop()
   {
      // At the bottom of the stack a pop only warns and returns the bottom entry.
      if (ltop == 0)
      {
         M.warning("Unclosed loop or if ?");
      }
      else
      {
         ltop--;
      }
      return tops[ltop];
   }

   /**
    * The argument is ignored.
    */
   private int getTop(int i)
   {
      return tops[ltop];
   }

   String getLoopCount(Tokens t)
   {
      int f0 = t.find("(", 1); 
      int f1 = t.find(";", f0 + 1); 
      int f2 = t.find(";", f1 + 1);
      int f3 = t.find(")", f2 + 1);
      String s = null;

      // Only steps written as "+ 1" or "- 1" before ')' are recognized. Counting up returns the
      // token after the first '<' of the condition. Counting down returns the start value after
      // the first '='. Anything else returns null.
      if (t.eqs(f3 - 1, "1"))
      {
         if (t.eqs(f3 - 2, "+"))
         {  
            int f = t.find("<", f1);
            s = t.get(f + 1);
         }
         else if (t.eqs(f3 - 2, "-"))
         {
            int f = t.find("=", f0);  
            s = t.get(f + 1);
         }
      }
      return s;
   }

   int findStartIfForElse(int il)
   {
      int ic = il - 1;
      // This starts at -1 so that the opening line's '{' brings the count back to zero. Nested
      // blocks cancel out on the way. Line 0 is never examined, and 0 is returned when nothing
      // matches.
      int ib = -1;
      while (ic > 0)
      {
         Tokens t = atoken(ic);
         ib = ib + countCurlys(t);
         if ((ib == 0) && t.eqs(0, "if"))
         {
            break;
         }
         ic--;
      }
      return ic;
   }
                  
   int findStartIfForEnd(int il)
   {
      int ic = il - 1;
      Line linei = aline(ic);
      int ifLevel = linei.ifLevel;
      
      while (ic > 0)
      {
         linei = aline(ic);
         if (linei.isFunc("If"))
         {
            if (linei.ifLevel == ifLevel)
            {
               return ic;
            }
         }
         ic--;
      }
      return ic;
   }
                  
   int findStartCurlyFor(int il)
   {
      int ic = il - 1;
      int ib = -1;
      while (ic > 0)
      {
         Tokens t = atoken(ic);
         ib = ib + countCurlys(t);
         if (ib == 0)
         {
            break;
         }
         ic--;
      }
      return ic;
   }
             
   int findStopCurlyFor(int il)                              // scans forward for the matching closing curly //
   {
      int nl = alines.size();
      int ic = il + 1;
      // The starting line counts as one open brace. Returns the number of lines when no match is
      // found.
      int ib = 1;
      while (ic < nl)
      {
         Tokens t = atoken(ic);
         ib = ib + countCurlys(t);
         if (ib == 0)
         {
            break;
         }
         ic++;
      }
      return ic;
   }

   int countCurlys(Tokens tokens)
   {
      
      // Every brace character in the buffer counts, including any inside string text.
      StringBuffer sb = tokens.sb;
      int ib = 0;
      for (int i = 0; i < sb.length(); i++)
      {
         char c = sb.charAt(i);
         if (c == '{')
         {
            ib += 1;
         }
         if (c == '}')
         {
            ib -= 1;
         }
      }
      return ib;
   }

   String findContinues(int i1, int i2)
   {
      String s = "";
      for (int i = i1; i < i2; i++)
      {
         Line l = aline(i);
         if ((l.func != null) && l.func.equals("continue"))
         {
            // Each continue in [i1, i2) adds an OR term with a leading '|'. The result is empty
            // when there are none.
            s = s + "|c_xn["+l.il+"]";
         }
      }
      return s;
   }
   
   String findElses(int i2)                                  // scans back to the opening If collecting ElseIf enables //
   {
      String s = "";
      int level = 1;
      for (int i = i2 - 1; i > 0; i--)
      {
         Line l = aline(i);
         
         if (l.func != null)
         {
            // Scanning backward, each endIf opens a nested level. The If or IfElse at level zero
            // ends the scan. An ElseIf at that level adds the enable of the line before it.
            if (l.func.startsWith("endIf"))
            {
               level += 1;
            }
            else if (l.func.equals("If"))
            {
               level -= 1;
               if (level == 0)
               {
                  return s;
               }
            }
            else if (l.func.equals("IfElse"))
            {
               level -= 1;
               if (level == 0)
               {
                  return s;
               }
            }
            else if (l.func.equals("ElseIf"))
            {
               level -= 1;
               if (level == 0)
               {
                  s = s + "|c_en["+(l.il - 1)+"]";
               }
            }
         }
      }
      return s;
   }

   /**
    * Matches the first later line whose first token is var.
    */
   int findNextAssignOf(String var, int il)               // returns the line count when no assign is found //
   {
      int nl = alines.size();
      int ic = il + 1;
      int ib = 1;
      while (ic < nl)
      {
         Tokens t = atoken(ic);
         if (t.eqs(0, var))
         {
            break;
         }
         ic++;
      }
      return ic;
   }
       
   int findNextFor(int il)
   {
      int nl = alines.size();
      int ic = il + 1;
      int ib = 1;
      while (ic < nl)
      {
         Tokens t = atoken(ic);
         if (t.eqs(0, "for"))
         {
            break;
         }
         ic++;
      }
      return ic;
   }
       
   String makeArgV(String className, Tokens t, String bw)
   {
      String handle = getField(className, "handleArgs");
      String s = "";
      if (handle == null)
      {
         return s;
      }
      if (handle.startsWith("sets,"))
      {
         handle = handle.substring(5);
      }
      Parser p = new Parser(handle);                        // process the args //
      for (int i = 1; i <= p.elements(); i++)
      {
         String arg = p.get(i);
         int ic = arg.indexOf(':');
         int icc = arg.lastIndexOf(':');
         int ib = arg.indexOf('[');
         int args = arg.length();
         char arg0 = arg.charAt(0); 
         // Port direction comes from the first letter: 'i' is input, 'o', 'c' and 'd' are output,
         // 'b' is inout. Outputs without a named type get an explicit logic.
         boolean isOut = "ocd".indexOf(arg0) >= 0; 
         if (arg0 == 'i') s = s + "input";
         if (arg0 == 'o') s = s + "output";
         if (arg0 == 'c') s = s + "output";
         if (arg0 == 'd') s = s + "output";
         if (arg0 == 'b') s = s + "inout";
         String type = "";
         boolean isType = false;
         if (icc > ic)
         {
            type = arg.substring(ic+1,icc);
            isType = typeDef(type) != null;
            if (isType)
            {
               type = " " + type;                           // named type //
            }
            else
            {
               type = "[" + type + "-1:0]";
            }
         }
         if (isOut) if (!isType) type = " logic" + type;
         s = s + type + " " + arg.substring(icc+1);
         if (i != p.elements()) s = s + ", ";
      }
      if (bw != null) s = s.replace("BW", bw);
      for (int i = 1; i < 10; i++)
      {
         // Example: "#1" takes token 4, "#2" takes token 7. Replacement stops at the first number
         // past the end of the tokens.
         int j = 1+i*3;                                     // #N takes the Nth constructor argument //
         if (j >= t.len()) break;
         s = s.replace("#"+i, t.get(j));
      }
      return s;
   }

   /**
    %0 ==> fval, dropped with its assignment when ifunc is 0
    %1 ==> allows first argument
    %2 ==> allows second argument, etc.
    $ ==> pre-pended in this method to the variable that owns the method
    $$ ==> the variable itself
    $.xxx ==> a member of the variable
    */
   String makeFuncV(String cname, String mname, String var, String fval,
                    Tokens t, int ifunc, Line line)
   {
      String handle = getField(cname, "handleMethod_" + mname);
      if (handle == null &&                                  // add the CORE process() typical connection //
          mname.equals("process") && cname.endsWith(".CORE"))
      {
         handle = "%1_ren==$i_rdy,$i_ena==%1_rok,$i_sel==%1_rsel,$i_bus==%1_rbus,x=0,%2_wen==$o_rdy,$o_ena==%2_wok,%2_wsel==$o_sel,%2_wbus==$o_bus";
      }
      if (handle == null)
      {
         return cname + " " + mname;
      }
      int il = line.il;
      Parser p = new Parser(handle);
      boolean syncFunc = false;                             // if true this line becomes the current top //
      vxdelay = 0;
      vodelay = 0;
      String args = null;
      String sen = "", sxn = "", spn = "";
      String tsk = null;
      boolean ex = false;
      for (int i = 1; i <= p.elements(); i++)
      {
         String arg = p.get(i);                            // got an argument, i.e. o_sel=1 //
         int ie = arg.indexOf('=');
         String pre = arg.substring(0, ie);
         String post = arg.substring(ie+1);

         // Order matters: plain assignments listed before an "x=" entry go into the enable block,
         // and those after it go into the exit block. "x" also sets the output delay to one more
         // than the exit delay. Every entry must contain '=' or the substring call fails. Entries
         // "b" and "c" add to whatever "a" set.
         if (pre.equals("x")) {vxdelay = Convert.s2l(post); vodelay = vxdelay+1; ex = true;} else
         if (pre.equals("t")) {tsk = post;} else
         if (pre.equals("o")) vodelay = Convert.s2l(post) ; else                         
         if (pre.equals("a")) {args = post;} else
         if (pre.equals("b")) {args = args + "," + post;} else                         
         if (pre.equals("c")) {args = args + "," + post;} else                         
         if (post.startsWith("=")) spn = spn + pre + post + ","; else // a continuous assignment //                         
         if (pre.equals("s")) syncFunc = (Convert.s2l(post) > 0); else
         if (ex) sxn = sxn + pre + "<=" + post + "; ";
         else  sen = sen + pre + "<=" + post + "; ";
      }

      String s = "";
      // The shorthands T and en both mean this line's enable, and xn means its exit.
      spn = spn.replace("=T,", "=c_en["+il+"],");
      spn = spn.replace("=en,", "=c_en["+il+"],");
      spn = spn.replace("=xn,", "=c_xn["+il+"],");

      if (spn.indexOf("#") > 0)
      {                                                     // substitute #N with the arguments of the new call //
         // "#N" is replaced by tokens 5, 7, 9 and so on of the recorded new call for this
         // variable.
         Tokens tt = (Tokens) tgn.get(var);
         if (tt == null)
         {
            M.error("Could not find new class call for " + var + " to allow # substitution in " + spn);
         }
         int i = 1;
         for (int j = 5; j < tt.len(); j+=2)
         {
            spn = spn.replace("#"+i, tt.get(j));
            i += 1;
         }
      }
      if (spn.length() > 0)
      {
         s = s + spn + "@";
      }
      if (sen.length() > 0)
      {
         s = s + "if (en#) begin " + sen + " end";
      }
      if ((sen.length() > 0) && (sxn.length() > 0))
      {
         s = s + " NL4";
      }
      if (sxn.length() > 0)
      {
         s = s + "if (xn#) begin " + sxn + " end";
      }
      if (args != null)
      {
         s = s + " a=" + args;
      }
      if (tsk != null)
      {
         s = s + " t=" + tsk;
      }
      // "$$" and "$." have to be replaced before the bare "$", or the bare replacement would
      // swallow them. With var "u": "$$" gives "u", "$.bx" gives "u.bx", "$i_rdy" gives "u_i_rdy".
      s = s.replace("$$", var);                             // for instance $$globalVar
      s = s.replace("$.", var + ".");                       // for instance $.bx
      s = s.replace("$", var + "_");                        // for instance $_op
      if (genLevel == 0)
      {
         s = s.replace("IX", "0").replace("IY", "0");       // these are for actions in code generation //
      }
      int i0 = s.indexOf("%0");
      if ((i0 >= 0) && (ifunc == 0))
      {
         // With no return value, this removes from the "%0" up to and including the next ';'.
         int i0c = s.indexOf(';', i0);
         s = s.substring(0, i0) + s.substring(i0c + 1);     // drop the statement using %0 when there is no return value
      }
      s = s.replace("%0", fval);
      for (int ia = 1; ia < 9; ia++)
      {
         if (s.indexOf("%"+ia) >= 0)
         {
            s = s.replace("%"+ia, t.getFuncArg(ifunc, ia));
         }
      }
      // This second pass fills in lower-numbered placeholders that an argument's own text brought
      // in after its number had already been handled.
      for (int ia = 1; ia < 9; ia++)
      {
         if (s.indexOf("%"+ia) >= 0)
         {                                                  // called a second time ...
            s = s.replace("%"+ia, t.getFuncArg(ifunc, ia));
         }
      }
      if (tsk != null)
      {
         int lt = s.indexOf(" t=");
         // Example: with il = 12, "t=foo(8)(a,b)" becomes "foo #(8) fn12
         // (clks,rst,c_en[12],c_xn[12], a,b);". The task text runs to the end of s, so " t=" has
         // to stay the last thing appended.
         tsk = s.substring(lt+3) + ";";                     // need to drop in the parens and the comma //
         s = s.substring(0,lt);
         tsk = tsk.replace(")(", "><").replace("(", " #(")
                  .replace("><", ") fn"+il+" (clks,rst,c_en["+il+"],c_xn["+il+"], ");
         tfq.add("fn"+il, tsk);
      }
      // Continuous assignments sit before the '@' marker. They are split off and handed to the
      // line, and the rest stays as the sequential text with "en#" and "xn#" still to be filled
      // in.
      int ia = s.indexOf('@');
      int eq = s.indexOf('=');
      if (ia > 0)
      {
         spn = s.substring(0, ia);
         s = s.substring(ia + 1);
         line.addA(spn);
      }
      if (syncFunc)
      {
         setTop(line.il);
      }
      // NL4 separates the enable and exit blocks and is dropped inside code generation.
      if (genLevel > 0)
         s = s.replace("NL4", "");
      return s;
   }
 
   private int countParen(String line)
   {
      int ic = 0, paren = 0;
      while (ic < line.length())
      {
         char c = line.charAt(ic++);
         if (c == '(')
         {
            paren++;
         }
         if (c == ')')
         {
            paren--;
         }
      }
      return paren;
   }

   private String getToken(int id, int i)                    // gets ith token from line id //
   {
      Tokens tokens = atoken(id);
      if ((i >= 0) && (i < tokens.len()))
      {
         return tokens.get(i);
      }
      return null;
   }

   /**
    This returns the place where the line gets split into two pieces, or -1 if there is none.
    Outside of parentheses and quotes it splits after a ';', after a '{' that is not just past
    an '=', or after a '}' that is not at the end of the line.
    */

   private int lineSplit(String line)
   {
      int    paren   = 0, quote = 0;
      int    ic = 0, ceq = -3;
      int    ll = line.length();

      while (ic < ll-1)
      {
         char c = line.charAt(ic);
         if (c == '=')
         {
            ceq = ic;
         }
         
         if (c == '(')
         {
            paren++;
         }
         if (c == ')')
         {
            paren--;
         }
         if (c == '"')
         {
            quote = 1 - quote;
         }
         if ((paren == 0) && (quote == 0))
         {
            if (c == ';')
            {
               return ic + 1;
            }
            // The initial ceq of -3 lets a '{' split anywhere until an '=' is seen. A '{' within
            // two characters after an '=' is treated as an initializer such as "= {" and is not
            // split.
            if ((c == '{') && ((ic - ceq) > 2))             // split the line after the {, only //
            {
               return ic + 1;
            }
            // A '}' splits only when at least two characters follow it. Because the loop stops
            // before the last character, a trailing ';' or '{' never causes a split.
            if ((c == '}') && (ic < ll-2))
            {
               return ic + 1;
            }
         }
         ic++;
      }
      return -1;
   }
   
   public void  addClass(String name, int id)
   {
      cName = name;
      tc.put(name, id);
      // CORE keeps the bare file prefix and other classes get "_name" appended. The per-class maps
      // are replaced here, so a class must be added before its globals.
      String cname = cfname;
      if (name.equals("CORE"))
         tsc.add(cName, "Core");
      if (!name.equals("CORE"))
         cname = cname + "_" + name;
      tm.add(cname+"_CLASS", id);
      TypeDef td = new TypeDef(name, "8", name, cname + "*", cname, null);
      TcvtKey.put(name, td);
      tg  = new KeyVector();                                // a type for each variable //
      tgp = new KeyVector();                                // a type for each variable context Public/Private //
      tgm = new KeyVector();                                // a method for each variable context Public/Private //
      tfq = new KeyVector();
      tgn = new KeyVector();                                // map of variable to new method //
      tgs.add(name, tg);                                    // the class name to the variable names vector mapping //
      tgps.add(name, tgp);
      tgms.add(name, tgm);
      tfqs.add(name, tfq);
      tgns.add(name, tgn);
      isCore = name.equals("CORE");
   }

   public void  addGlobals(Tokens t)
   {
      String type = "none";
      boolean isFinal = false;
      boolean isStatic = false, isPrivate = false, isPublic = false;

      for (int i = 0; i < t.len(); i++)
      {
         String name = t.get(i);
         char c = name.charAt(0);
         if (isDecl(name))                                  // have a decl type name, assumes PrimType is one token //
         {
            type = name;
            continue;
         }
         else if (name.equals("[]"))
         {
            type += "[]";
            continue;
         }
         if (!Character.isAlphabetic(c))
         {
            continue;
         }
         if (name.equals("public"))    {isPublic = true;    continue;}
         if (name.equals("private"))   {isPrivate = true;   continue;}
         if (name.equals("static"))    {isStatic = true;    continue;}
         if (name.equals("final"))     {isFinal = true;     continue;}

         // The first undeclared word is taken as the type. Type and flags persist, so later names
         // on the same line share them.
         if (type.equals("none"))                           // assume this is a possible class name //
         {
            type = name;
            continue;
         }
                                                            //                                    //
         if (isFinal && isStatic)                           // static final type name = value, ;  //
         {
            // Arrays store the whole remainder of the line under "elemType name". Scalars replace
            // an existing define, otherwise they become parameters. Skipping to i2 passes over the
            // value.
            int i1 = t.find("=", i);
            int i2 = t.find(",", ";", "}", i);
            if (type.endsWith("]"))
            {
               i2 = t.len();
               tig.put(type.substring(0,type.length() - 2) + " " + name, format(t.get(i1 + 1, i2)));
            }
            else
            {
               if (Defines.containsKey(name))              // overwrite an existing define //
               {
                  Defines.put(name, format(t.get(i1 + 1, i2)));
               }
               else if (!name.startsWith("handle"))        // handle fields are not parameters //
               {
                  tp.put(name, format(t.get(i1 + 1, i2)));
               }
            }
            i = i2;
            continue;
         }
                                                            //                                    //
         if (isPublic)                                      // public [static] type name = value; //
         {
            tgp.put(name, type);
            tgm.put(name+"_isPublic", "T");
            continue;
         }
                                                            //                                    //
         if (isPrivate)
         {
            tgp.put(name, type);
            tgm.put(name+"_isPrivate", "T");
            continue;
         }
         TypeDef td = typeDef(type);
         tg.put(name, type);
         // Types wider than 32 bits are also entered under the name with a leading '_'.
         if ((td != null) && (td.bits > 32))                // wide types also get an _ entry //
         {
            tg.put("_" + name, type);
         }
         // ROM and PreLoad both mark the variable for array setting.
         if (t.hasComment("ROM"))
         {
            tgm.put(name+"_setArray", "T");
         }
         if (t.hasComment("PreLoad"))
         {
            tgm.put(name+"_setArray", "T");
         }
         if (t.hasComment("Passive"))
         {
            tgm.put(name+"_noInit", "T");
         }
         if (t.hasComment("OnStack"))
         {
            tgm.put(name+"_onStack", "T");
         }
         if (type.endsWith(".CORE"))
         {
            tsc.add(name, "SubCore");
         }
      }
   }

   String format(String si)
   {
      // Only spaces are removed. Other whitespace is kept.
      String so = "";
      for (int i = 0; i < si.length(); i++)
      {
         char c = si.charAt(i);
         if (c != ' ')
         {
            so += c;
         }
      }
      return so;
   }
}
