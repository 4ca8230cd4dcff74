package nxm.ice.prim;

import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap {

    KeyVector tv;                             // variables for current class and method
    KeyVector tvp;                            // delay pipes with variable name prefix
    KeyVector tl;
    KeyVector tm;                             // method(procedure) offsets
    KeyVector tdep;
    KeyVector tfq;                             // tasks
    int tmpno;                                // current temp number

    Vector<Line> alines = new Vector();

    boolean isCore;
    String curMethod = "none";
    String cName = null;

    int ilProc = 0;                           // line offset of the current proc
    int pipeLevel = 0;
    int genLevel = 0;                         // current gen level
    int loopLevel = 0;

    int ifLevel = 0;
    
    int nut = 0;
    int nvt = 0;

    String getTaskForGenLevel(int iq, int level) {
        String fn = tfq.getKey(iq);
        // Task keys carry a two-character prefix and a line offset relative to the current proc.
        int il = Convert.s2l(fn.substring(2));
        Line l = alines.get(ilProc+il);
        if (l.genLevel != level) return null;
        return (String)tfq.get(iq);
    }

    String loopInits;

    // replace whole-word occurrences of s1 in ss with s2
    String replaceSymbols(String ss, String s1, String s2) {
        int ssl = ss.length();
        int s1l = s1.length();
        s2.length();
        // Scanning from the end means a replacement never shifts the positions still to be
        // checked. For example, replaceSymbols("a+ab", "a", "x") gives "x+ab".
        for (int i = ssl - s1l; i >= 0; i--) {
            if (ss.substring(i, i + s1l).equals(s1) && (i == 0 || !isAlpha(ss.charAt(i - 1)))
                    && (i == ssl - s1l || !isAlpha(ss.charAt(i + s1l)))) {
                ss = ss.substring(0, i) + s2 + ss.substring(i + s1l);
            }
        }
        return ss;
    }

    void addLoopInit(String var) {
        if (loopInits == null) loopInits = "";
        // Text already present anywhere in loopInits is not added again.
        if (loopInits.indexOf(var) >= 0) return;
        loopInits = loopInits + var;
    }

    // drop the init statement for var (and for its parent before the first '.')
    void unLoopInit(String var) {
        int ie = var.indexOf('.');
        // The parent's init is removed first, so "a.b" also clears "a".
        if (ie > 0) unLoopInit(var.substring(0, ie));
        // The +1 turns a miss (-1) into 0 and otherwise points at the name; loopInits must not be
        // null here.
        int ili = loopInits.indexOf(" " + var + " <=") + 1;
        if (ili > 0) {
            int il1 = loopInits.lastIndexOf(";", ili);
            int il2 = loopInits.indexOf(";", ili);
            // With no ';' before it, this is the first statement, so everything up to its ';' is
            // dropped.
            if (il1 <= 0) {
                loopInits = loopInits.substring(il2 + 1);
            } else {
                loopInits = loopInits.substring(0, il1 + 1) + loopInits.substring(il2 + 1);
            }
            if (loopInits.startsWith("\n")) loopInits = loopInits.substring(1);
        }
    }

    void makeDelayPipes(Line line, String clk, TextFile tf) {
        String pre = "  ";
        for (int i = 0; i < line.genLevel; i++) pre += "  ";
        if (line.isFunc("startMethod")) {
            KeyVector kv = line.dep;
            for (int i = 0; i < kv.size(); i++) {
                String name = kv.getKey(i);
                makeDelayPipes(name, pre, clk, tf);
            }


        } else {
            Tokens t = line.at;
            // Names sit at the odd token positions 1, 3, 5 and so on.
            for (int i = 1; i < t.len(); i += 2) {
                String name = t.get(i);
                makeDelayPipes(name, pre, clk, tf);
            }
        }
    }

    void makeDelayPipes(String name, String pre, String clk, TextFile tf) {
        for (int ip = 0; ip < tvp.size(); ip++) {
            String kvd = tvp.getKey(ip);
            // tvp keys are "<var>_<delay>", e.g. "x.y_3" gives var "x.y", delay 3 and pipe
            // "x_y_3".
            if (kvd.startsWith(name + ".") || kvd.startsWith(name + "_")) {
                int ju = kvd.lastIndexOf('_');
                String del = kvd.substring(ju + 1);
                String var = kvd.substring(0, ju);
                String vard = var.replace(".", "_") + "_" + del;
                String typ = getVar(var);
                String typv = typeDef(typ).v;
                String sz = sizeOf(typv);
                tf.writeln(pre + typ + " " + vard + "; delayp #(" + del + "," + sz + ") dp_" + vard + "(" + clk + "," + var + "," + vard + ");");
            }
        }
    }
    void makeDelayPipes(Tokens t, String pre, String clk, TextFile tf) {
        String name = t.get(0);  // decleration of a an instantiated resource
        // Array types get delaypA, which also takes this length.
        String len = t.get(5);  // size of array
        for (int ip = 0; ip < tvp.size(); ip++) {
            String kvd = tvp.getKey(ip);
            if (kvd.startsWith(name + ".") || kvd.startsWith(name + "_")) {
                int ju = kvd.lastIndexOf('_');
                String del = kvd.substring(ju + 1);
                String var = kvd.substring(0, ju);
                String vard = var.replace(".", "_") + "_" + del;
                String typ = getVar(var);
                String typv = typeDef(typ).v;
                String sz = sizeOf(typv);
                String vara = "";
                if (typ.endsWith("[]")) {
                    tf.writeln(pre + typ.replace("[]", "") + " " + vard + "[" + len + "]; delaypA #(" + del + "," + sz + "," + len + ") dp_" + vard + "(" + clk + "," + var + "," + vard + ");");
                } else {
                    tf.writeln(pre + typ + " " + vard + "; delayp #(" + del + "," + sz + ") dp_" + vard + "(" + clk + "," + var + "," + vard + ");");
                }
            }
        }
    }

    String findResource(String name, int io) {   // find resource instantiated
        // tm entries io and io+1 bound the method, and only the lines strictly between them are
        // searched.
        if (io < 0) return null;
        int io1 = Convert.o2l(tm.get(io)) ;
        int io2 = Convert.o2l(tm.get(io + 1));
        for (int i = io1 + 1; i < io2; i++) {
            Tokens tokens = atoken(i);
            if (tokens.len() < 3) continue;
            if (!tokens.eqs(0, name)) continue;
            if (!tokens.eqs(1, "=")) continue;
            if (!tokens.eqs(2, "new")) continue;
            return name;
        }
        return null;
    }

    String findParamAssign(String name, int io) {   // find how parameter is assigned
        // An unassigned or unknown parameter defaults to zero.
        if (io < 0) return name + "=0;";
        int io1 = Convert.o2l(tm.get(io)) ;
        int io2 = Convert.o2l(tm.get(io + 1));
        for (int i = io1 + 1; i < io2; i++) {
            Tokens tokens = atoken(i);
            if (tokens.len() < 3) continue;
            if (!tokens.eqs(0, name)) continue;
            if (!tokens.eqs(1, "=")) continue;
            return tokens.toString();
        }
        return name + "=0;";
    }



    void makeClassV(Line line, int il) {
        Tokens t = line.at;
        // Starting a class clears all per-class tables and counters.
        tv.clear();
        tl.clear();
        tvp.clear();
        tdep.clear();
        Tokens ut = t.copyOf();
        nut = 0;
        nvt = 0;
        tmpno = 0;
        line.addU(ut);
        line.func = "startClass";
    }

    Tokens makeMethodV(Line line, int il) {
        Tokens t = line.at;
        String ena = isCore ? "c_start" : "ena";
        String handle = getField(cName, "handleMethod_" + curMethod);

        if (handle != null) {
            int iet = handle.indexOf("=T");
            // Handle text is parsed as "...$<name>=T..."; the name between the last '$' and "=T"
            // becomes the enable, e.g. "$go=T" gives "go".
            int idl = handle.substring(0, iet).lastIndexOf("$");
            ena = handle.substring(idl + 1, iet);
        }

        // Core process methods share c_start as their enable.
        String mname = isCore&&curMethod.startsWith("process") ? "c_start" : curMethod + "_ena";
        Tokens ut = new Tokens(" ");
        line.addU(ut);
        line.func = "startMethod";
        line.dep = new KeyVector();
        // Parameters sit from token 4 as type, name and a separator, so each pass takes two tokens
        // and the loop step skips the third; the last two tokens are never read.
        for (int ii = 4; ii < t.len() - 2; ii++) {
            String type = t.get(ii++);
            String name = t.get(ii++);
            tv.add(name, type);
            if (handle != null && handle.indexOf("=$" + name + ",") >= 0) {
                addLoopInit("    if (rst) "+name+" <= 0;\n");
            }
            line.dep.add(name, "O");
        }
        line.il = nut-1;
        ut.rep("setLine f_" + line.il + " (c_ln[" + line.il + "],\"startMethod\"," + mname + ",F);");
        initTop(line.il);
        // ilProc plus a line's il gives its absolute index in alines, which getTaskForGenLevel
        // relies on.
        ilProc = il - line.il;
        genLevel = 0;
        loopLevel = 0;
        ifLevel = 0;
        // Non-core code starts one pipe stage deep.
        pipeLevel = isCore ? 0 : 1;
        return t;
    }
}
