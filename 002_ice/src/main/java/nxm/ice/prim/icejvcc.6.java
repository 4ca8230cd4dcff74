package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

/**
 * Translates the parsed lines of a method, one at a time, into text built from setLine instances,
 * begin/end blocks and nonblocking <= assignments, tracking scope with the symbol tables and level
 * counters below.
 */
public class icejvcc extends Primitive implements AsciiMap
{

    ///////////////////////////////////////
    // Symbol Tables
    ///////////////////////////////////////

    KeyVector tg; //Global Variables: name ~ type
    KeyVector tl; //Local Variables:  name ~ decl type
    KeyVector tp; //Defines: name ~ value
    KeyVector tac;//Accumulators: localvar ~ global var[i]
    KeyVector tfd;//Direct math functions: funcname_V ~ code
    KeyVector tfq;//Task Functions: function name ~ instance

    ///////////////////////////////////////
    // Main Variables for Parsing/Compiling
    ///////////////////////////////////////

    String genLC = null;

    int ilProc;  //iline of Method Function  (iline for all data structures is a local line number)
    int pipeLevel;  //Current Level of CRN Pipes 
    int vxdelay;  //Delay Time for Current Pipe Clock
    int vodelay;  //Delay Time for Current Output VT
    int genLevel; //Current Level of GenFor
    int loopLevel;  //Current Level of Loops
    int ifLevel;  //Current Level of Ifs
    int nut;  //Temp iline index for utility
    int tmpno;
    int pipeMode;
    boolean dbgobf;
    boolean dbgcnt;
    boolean debug;
    String gvars = ",c,s,si,so,bi,bo,sip,sop,";
    boolean isCore;
    String curMethod = "none";
    String[] genvars = new String[5];
    String[] genfuncs = new String[5];
    String loopInits;

    /**
     * Rewrites one line in place. The first pass expands operators; the second maps names and
     * records declarations. The line is then classified into func/args for its setLine instance.
     * The returned tokens are also stored on le through addU. Needs tac, tg, tl, tfd, tfq and
     * loopInits non-null.
     */
    Tokens makeSubsV (Line le, int iline)
    {  //Make Substitutions in Lines for vars,method calls,casts, etc.. 
        
        Tokens token = le.at;
        int ieq = -1, ifunc = -1;
        boolean rw = false;
        int itl, itop;
        int il = nut;
        int otl = token.len();
        int ibr = 0;
        int degen = 0;
        int deif = 0;
        String decl = null, func = null, sl = null;
        String caddr = null, raddr = null;
        String fitem, litem, xargs = null;
        Tokens ut;

        itop = getTop(il);
        le.il = nut;
        Tokens ot = new Tokens();
        String args = "T";

        //Macro Line Substitutions
        boolean isVar = false, isFloat = false, isDouble = false, isCxFlt = false;
        boolean isFor = token.eqs(0, "for");
        for (int i = 0;i < otl;i++)
        {
            String s = token.get(i);

            if (s.equals("[")) ibr = i;

            // "++" is only rewritten as "z ++ ;", where sl is the target z, or inside a for
            // header. Anywhere else it is left in place with a warning.
            if (s.equals("++"))
            {
                if (i != 1 && !isFor)
                    M.warning("Construct not pipeable: " + token);
                else s = "= " + sl + " + 1"; //handle pipe (only z = z + 1)
            }
            if (s.equals("--"))
            {
                if (i != 1 && !isFor)
                    M.warning("Construct not pipeable: " + token);
                else s = "= " + sl + " - 1"; //handle pipe (only z = z - 1)
            }
            // "acc += x" on an accumulated variable retargets token 0 to its accumulator array
            // element and becomes a plain "=". Line 97 then no longer matches.
            if (s.equals("+=") && (i == 1) && tac.get(sl) != null)
            { //add to front acc
                ot.rep(0, (String) tac.get(sl));
                s = "=";
            }
            if (s.equals("+=")) s = "= " + sl + " + ";
            if (s.equals("-=")) s = "= " + sl + " - ";
            if (s.equals("*=")) s = "= " + sl + " * ";
            if (s.equals("/=")) s = "= " + sl + " / ";
            if (s.equals("&=")) s = "= " + sl + " & ";
            if (s.equals("|=")) s = "= " + sl + " | ";
            if (s.equals("<<=")) s = "= " + sl + " << ";
            if (s.equals(">>=")) s = "= " + sl + " >> ";

            // "1 / x" becomes "invf ( x )". "1 / cast ( e )" becomes "invcast" followed by the
            // untouched "( e )".
            if (s.equals("/") && sl.equals("1")) {
            	if (token.eqs(i+2, "(") ) {  // "1 / (cast|rect)"
            		ot.rep(i-1, "inv"+token.get(++i));
            		s = "";
            	} else { // "1 / (x)"
            		ot.rep(i-1, "invf");
            		s = "( "+token.get(++i)+" )";
            	}
            }
            // The flags from the previous token describe the left operand. For example "x * y"
            // with x fptx and y dptx becomes "mulfd ( x , y )". A right operand that is an array
            // carries its whole [ ] index along.
            if ((s.equals("*") || s.equals("/")) && (isFloat || isDouble))
            {
                String sf = s.equals("/") ? "div" : "mul";
                sf += isDouble ? "d" : isFloat ? "f" : "i";
                String sn = token.get(++i);
                isVar = isAlpha(sn) && getVar(sn) != null;
                if (!isVar) M.warning("Equation not pipeable: "+token+" : "+sn);
                isCxFlt = isVar && getVar(sn).startsWith("CxFptx");
                isFloat = isVar && getVar(sn).startsWith("fptx");
                isDouble = isVar && getVar(sn).startsWith("dptx");
                sf += isCxFlt ? "c" : isDouble? "d": isFloat? "f":"i";
                ot.rep(-1,sf);
                s = "( "+sl+" , ";
                s += token.get(i)+" ";
                if (token.eqs(i+1,"["))
                    while (!token.eqs(i,"]")) s += token.get(++i)+" ";
                s += ") ";
            }
            ot.app(s);
            
            // remember the previous token or full array name
            sl = s.equals("]") ?  token.get(ibr-1,i+1) : s;

            // These flags are read on the next iteration by the * and / rewrite.
            isVar = isAlpha(s) && getVar(s) != null;
            isCxFlt = isVar && getVar(s).startsWith("CxFptx");
            isFloat = isVar && getVar(s).startsWith("fptx");
            isDouble = isVar && getVar(s).startsWith("dptx");

        }

        ut = ot;

        fitem = ut.get(0);
        litem = ut.get(1);
        litem = ut.get(-1);
        String delay = "0";
        boolean cterm = litem.equals(";");
        boolean isDecl = isDecl(fitem);
        if (isDecl) decl = fitem;

        if (debug) System.out.println(""+iline+":"+il+":"+itop+"> "+token);
        itl = ut.len();
        for (int i = 0;i < itl;i++)
        {
            String item = ut.get(i);
            int ip = item.indexOf('.');
            int ibb = item.indexOf('[');
            String var = (ip > 0) ? item.substring(0, ip) : item;
            String vtype = getVar(var);

            // ieq ends up at the last "=", so in chained assignments only the final one is used.
            if (item.equals("="))
            { //invalidate all but last sub in complex equation
                // "type a = expr ;" has its "=" at index 2. The "=" and the initializer are
                // blanked and only the final token is kept.
                if (isDecl && i==2)
                { //complex decl
                    item = "";
                    for (int ii = i+1;ii<itl-1;ii++) ut.rep(ii,"");
                } else ieq = i;
            }
                                    
            if (var.equals("this") && ip > 0)
            {
                // A "this." name seen after "=" is a read (c_rbus); before it, a write (c_wbus).
                rw = ieq > 0;
                String wtype = null;
                String vname = item.substring(ip + 1).replace(".", "_");

                //if array, then flatten the name (handle in emitter)
                if (ut.eqs(i+1,"["))  item = item.replace(".", "_");
                else
                {
                    item = rw ? "c_rbus" : "c_wbus";
                    caddr = "CV_" + vname;
                }

                //use type of global value
                wtype = (String) tg.get(vname);
                // A global wider than 32 bits selects the two-word bus access below.
                if (wtype != null) isDouble = (typeDef(wtype).bits > 32);

            }
            else if (ip > 0 && vtype != null)
            {  //change all sub.var
                if (ut.eqs(i+1,"("))  ifunc = i;  // save function name for later execution
                else if (isSub(var,gvars)) 
                    item = item.replace('.', '_');
            }

            if (isDecl)
            {  //add declaration to hash
                // Declared names sit at index 1 or right after a comma. Processing stops at the
                // first assignment, so tokens after it are not rewritten.
                if (i==1 || ut.eqs(i-1,","))
                { 
                    tl.add(item, decl);
                    if (le.hasComment("init"))
                        addLoopInit("    if (rst) "+item+" <= 0;\n");
                }
                // stop processing more decl on assign
                if (ieq>0) break;
            }
            ut.rep(i, item);

        }

        String s = ut.toString();

        int ilp = s.indexOf('(');
        int irp = s.lastIndexOf(')');

        String vtype = getVar(fitem); 
        String pfn = ut.get(ieq+1);      
        String pfd = (String) tfd.get(pfn+"_V");
        // A task call has the form "name ( ... ) ;".
        boolean isTask = ut.eqs(1,"(") && ut.eqs(-2,")") && ut.eqs(-1,";");
        vxdelay = 0;
        vodelay = 0;
        KeyVector kvtop = null;
        
        // Branch order matters: declarations and genvar assignments are tested before method
        // calls, bus access and plain assignment.
        if (isDecl)
        {
            func = (ieq > 0) ? "decleq" : "decl";
            if (genLevel > 0) func = "gen" + func;       
        }
        else if (ieq == 1 && vtype != null && vtype.equals("genvar"))
        {  //change genvar to localparam (if "=" sign occurs)
            le.addV("localparam " + ut, 0);
        }
        else if (ifunc>=0 && cterm) {
        	String item = ut.get(ifunc);
        	
        	int ip = item.indexOf('.');
        	String var = item.substring(0,ip);
        	String meth = item.substring(ip+1);
        	String type = getVar(var);
        	String fref,fret;

        	func = type+"_"+meth;
        	ut.rep(ifunc,func);
        	
        	fref = var;  // caller var
        	// With no assignment, the call's return target is taken as the first token inside its
        	// parentheses.
        	fret = ieq>0 ? ut.get(0,ieq) : ut.get(ifunc+2);
        	
            s = makeFuncV(type,meth,fref,fret,ut,ifunc,le);
        	int ia = s.indexOf("a=");
        	// makeFuncV may append "a=" plus setLine args, which is split off here.
        	if (ia>0) { args = s.substring(ia+2); s=s.substring(0,ia).trim(); }
            le.addV(s,vodelay,vxdelay);

        }
        else if (ieq>0 && cterm && caddr!=null)
        { //read/write a global through the core bus
            
            String equ = ut.get(ieq+1, -1);
            String res = ut.get(0, ieq);
            // A read issues the address on en# and latches on xn#, with delay 3. A double write
            // sends the low word at caddr and the high 32 bits at caddr+4.
            if (isDouble) {
                func = rw ? "Ram_rdx" : "Ram_wrx";
                if (rw) { //Read
                    le.addV("if (en#) begin c_rd <= T; c_adr <= "+caddr+"; end NL4if (xn#) begin "+res+" <= "+equ+"; end",3);
                    args = caddr;
                } else { //Write
                    le.addV("if (en#) begin c_wr <= T; c_adr <= "+caddr+"; c_wbus <= "+equ+"; end NL4if (xn#) begin c_wr <= T; c_adr <= "+caddr+"+4; c_wbus <= ("+equ+")>>32; end",2);
                    args = caddr;
                    // The next line is marked so its off counter is disabled after the two-word
                    // write.
                    aline(iline+1).addComment("iDelayOff=1"); // disable off_cnt
                }
            } else { //1 clock
                func = rw ? "Ram_rd" : "Ram_wr";
                if (rw) { //Read
                    le.addV("if (en#) begin c_rd <= T; c_adr <= "+caddr+"; end NL4if (xn#) begin "+res+" <= "+equ+"; end",3);
                    args = caddr;
                } else { //Write
                    le.addV("if (xn#) begin c_wr <= T; c_adr <= "+caddr+"; c_wbus <= "+equ+"; end");
                    args = caddr;
                }
            }
                   
        } else if (ieq>0 && cterm)
        { //else use assign
            
            func = "setVar";
            String res = ut.get(0, ieq);

            if (ieq==1 && pfd!=null)
            {
                int ib1 = ut.find("(", 2);
                int ib2 = ut.findBalanced(")", ib1);
                // A missing comma makes the later argument span empty. For example "f(a)" gives
                // X=a and Y=Z="".
                int ic1 = ut.find(",", ib1); if (ic1<0) ic1 = ib2;
                int ic2 = ut.find(",", ic1+1); if (ic2<0) ic2 = ib2;
                int ips = pfd.indexOf('#');
                // F, "=" and T1/T2 are replaced before X/Y/Z are inserted, so argument text is
                // never renamed or turned into "<=".
                pfd = pfd.replace("F",res);
                pfd = pfd.replace("=", "<=");
                // Each temporary takes a fresh f_tmp slot, so tmpno only grows.
                if (pfd.indexOf("T1")>=0) { pfd = pfd.replace("T1", "f_tmp["+tmpno+"]"); tmpno++; }
                if (pfd.indexOf("T2")>=0) { pfd = pfd.replace("T2", "f_tmp["+tmpno+"]"); tmpno++; }
                pfd = pfd.replace("X", ut.get(ib1+1, ic1));
                pfd = pfd.replace("Y", ut.get(ic1+1, ic2));
                pfd = pfd.replace("Z", ut.get(ic2+1, ib2));        
                if (pfd.indexOf("_task") > 0) { 
                	func = "doTask";
                	int lpfd=pfd.length();
                	// The template's last character is a digit giving the task delay in clocks,
                	// and it is stripped here.
                	int tdel = pfd.charAt(lpfd-1)-'0';
                	pfd = pfd.substring(0,lpfd-1);
                	pfd = pfd.replace("#", " #");
                	// The instance name goes between the parameter list and the ports when the
                	// template had "#", otherwise right after "_task".
                	if (ips>0) pfd = pfd.replace(")(", ") fn"+il+" (clks,rst,c_en["+il+"],c_xn["+il+"], ");
                	else pfd = pfd.replace("_task(", "_task fn"+il+" (clks,rst,c_en["+il+"],c_xn["+il+"], ");
                	tfq.add("fn"+il,pfd);
                	le.addV("if (xn#) begin /* "+ut.toString().replace("=","<=")+" */ end ",tdel);
                } else { //replace direct math functions
                	// ";;" in the template splits the en# stage from the xn# stage, hence delay 2.
                	le.addV("if (en#) begin "+pfd.replace(";;","; end NL4if (xn#) begin ")+" end ",2);
                }
                
                if (le.hasComment("init"))
                    addLoopInit("    if (rst) "+fitem+" <= 0;\n");

            }
            else if (le.hasComment("accum"))
            {
                //modify for auto accumulate/expand by prototype on pipe
                degen = 1;
                func = "Accum";
                String na = le.getComment("accum");
                String sna = (String)tp.get(na);
                // The accum comment is either "count" or "name:count". In the second form the
                // count define follows the colon.
                int ind = na.indexOf(":");
                String accloop = le.getComment("accloop");
                String vd = accloop!=null && accloop.charAt(0)=='~' ? ","+accloop.substring(1) : "";
                // lcnt is 1 with no accloop, n+1 for "~n" (which also passes n to sumf), and n-1
                // for "n".
                int lcnt = accloop==null ? 1 : accloop.startsWith("~") ? Convert.s2l(accloop.substring(1))+1 : Convert.s2l(accloop)-1;
                
                if (ind>0) 
                {
                    sna = (String) tp.get(na.substring(ind+1));
                    na = na.substring(0,ind);
                }
                int lna = resolveConstant(sna);
                // odel is 1 plus one per doubling above 2. For example lna=8 gives 3 and lna=9
                // gives 4, before lcnt is added.
                int odel = 1;  // delay grows with log2 of lna
                for (int ix=2;ix<lna;ix*=2) odel++;
                String var = fitem.replace(".","_")+"_a";
                // Later "+=" lines on fitem are redirected to this array element (see the first
                // pass).
                tac.add(fitem, var+"[I"+(genLevel+1)+"]");
                int iacc = findNextAssignOf(fitem, iline) - ilProc;
                odel += lcnt;
                le.addV("fptx "+var+"["+na+"]; sumf #(" + na + vd + ") fn"+il+"(clk,rst, c_en["+iacc+"],c_xn["+iacc+"],"+var+","+fitem+");",odel);
                // A negative iacc marks the sumf source line. The next assignment of fitem gets a
                // positive link back here and becomes setAcc.
                le.iacc = -iacc;
                pline(iacc).iacc = il;
                unLoopInit(fitem);            
            }
            else
            {
                String equ = ut.get(ieq+1, -1);
                int odelay = 1;
                if (le.hasComment("odelay")) odelay = le.getCommentN("odelay");
                // The "assign" comment forces delay 0, which also adds a continuous assign.
                if (le.hasComment("assign")) odelay = 0;
                // Inside nested generate loops the assignment is ungated.
                if (genLevel>1) le.addV("if (T) begin "+res+" <= "+equ+"; end",odelay);
                else le.addV("if (xn#) begin "+res+" <= "+equ+"; end",odelay);
                if (odelay==0) le.addA(res+"="+equ+",");
                if (le.iacc>0)
                {
                    args = "c_en["+le.iacc+"]";
                    func = "setAcc";
                }
                if (le.hasComment("init")) {
                	if (ut.eqs(ieq-1, "]")) {
                		// array variable init
                		String initind = ut.get(ieq-2);
            	        // The reset increment of the array index is added only once per index.
            	        String loopInit = "if (rst) "+initind+" <= "+initind+"+1;";
                		if (loopInits.indexOf(loopInit) < 0)
                		    addLoopInit("    "+loopInit+"\n"); // reset on desired loop
                		func = "setVarI";
                	}
                }
            }
        }
        else if ((fitem.equals("print") || fitem.equals("vprint")) && cterm)
        { // print/vprint function (debug use only)

        	func = "print";
            // With VERBOSE defined as "0", vprint lines are disabled through a false enable.
            if (fitem.startsWith("v") && Defines.get("VERBOSE").equals("0")) args = "F";
            s = s.replace(fitem, "if (xn#) begin $write");
            // %f and %b values are printed in hex.
            s = s.replace("%f","%x").replace("%b","%x");
            s += " end";
            if (dbgcnt) s = s.replace("begin", "begin $write(\"%x: \",c_cnt); ");
            le.addV(s);
            
        }
        else if (fitem.equals("return") && cterm)
        {
            func = "return";
            setTop(il);
            String equ = ut.get(1, -1);
            if (isCore)
            {  //call back to CPU
                le.addV("if (xn#) begin c_stat <= "+equ+"; c_done <= T; end");
                args = "c_stat";
            }
            else
            le.addV("if (xn#) begin "+curMethod+" <= " + equ + "; end");
        }
        else if (isTask)
        {
            func = "doTask";
            String equ = ut.len()>4 ? ut.get(2, -2) : "";
            String tstr = ut.get(0);
            String parms = token.getComment("MP");
            if (parms!=null) tstr += " #"+parms;
            tstr += " fn"+il+" (clks,rst, "+equ+");";
            tfq.add("fn"+il,tstr);
        }
        else if (fitem.equals("continue") && cterm)
        {
            func = "continue";
            setTop(il);
        }
        else if (fitem.equals("break") && cterm)
        {
            func = "break";
            setTop(il);
        }
        else if (fitem.equals("while") && ut.eqs(-2,")"))
        { //add while function
            
            int stopIdx = findStopCurlyFor(ilProc+il) - ilProc;
            func = "While";
            args = ut.get(2,-2)+",c_xn["+stopIdx+"]";
            pushTop(il);
            // pipeLevel here must use the same pipeMode test as the matching close, or the count
            // drifts. While uses pipeMode!=0; DoWhile uses only pipeMode==1.
            if (pipeMode!=0) {
                pipeLevel++;
                vxdelay = 1;
            }
            if (le.hasComment("clocksPer")) {
            	xargs = le.getComment("clocksPer");
            	vxdelay = 2;
            }
            loopLevel++;
            
        }
        else if (fitem.equals("do") && ut.eqs(-1,"{"))
        { //add do function
            
            int stopIdx = findStopCurlyFor(ilProc+il) - ilProc;
            func = "DoWhile";
            args = "c_xn["+stopIdx+"]";
            pushTop(il);
            if (pipeMode==1) {
                pipeLevel++;
                vxdelay = 1;
            }
            loopLevel++;
            
        }
        else if (fitem.equals("forI"))
        { //add for function (with variable init)
            int stopIdx = findStopCurlyFor(ilProc+il) - ilProc;

            ut.rep(3,"<");
            func = "ForI";
            args = "I<Nn,I+1<Nn"
                        .replace("I",ut.get(2)).replace("Nn",ut.get(4));

            // The counter wraps to 0 once I+1 reaches Nn. For example Nn=4 counts 0,1,2,3,0.
            le.addV("if (en# && ((I+1)<Nn)) I <= I+1; else I <= 0;"
                        .replace("I",ut.get(2)).replace("Nn",ut.get(4)));
            pushTop(il);
            int cpp = le.hasComment("clocksPer") ? le.getCommentN("clocksPer") : 1;
            if (pipeMode!=0) { pipeLevel++; vxdelay = cpp; }
            loopLevel++;
        }
        else if (fitem.equals("for") && ut.eqs(-2,")"))
        { //add for function
            
            int f1 = ut.find(";",0);
            int f2 = ut.find(";",f1+1);
            String fvar = ut.get(2);
            String xvar = ut.get(4,f1);
            String fini = ut.get(f1-1,f1);
            String test = ut.get(f1+1,f2);
            String finc = ut.get(f2-1,f2);
            String inc2x = ut.get(f2+3,-2);
            String unroll = token.getComment("Unroll");
            String fper = "1";

            // The step is the token just before ")", as in "i = i + 2 )".
            finc = ut.get(-3,-2);
            // Every for line needs an Unroll comment. "F" is a sequential loop, "n:…" pipes n per
            // step, and anything else is a full generate unroll.
            int ic = unroll.indexOf(":");
            if (unroll.equals("F"))
            { //FULL FOR LOOPS
                func = "For";
                fper = "1";
                le.addV("if (xn#||rst) begin "+fvar+" <= "+fini+"; end else if (en#) begin "+fvar+" <= "+fvar+" + "+finc+"; end",0,0);
                // The test runs on the next value of the loop variable.
                args = test.replace(fvar,fvar+"+"+finc);
            }
            else if (ic>0)
            { //PARTIAL PIPE LOOPS
                func = "GenForP";
                vxdelay = 1;
                fper = unroll.substring(0,ic);
                // For example "4:…" with step 1 gives step 4, and with step 2 gives "2*4".
                finc = finc.equals("1") ? fper : finc+"*"+fper;
                le.addV("if (xn#||rst) begin "+fvar+" <= "+fini+"; end else if (en#) begin "+fvar+" <= "+fvar+" + "+finc+"; end",0,0);
                args = test.replace(fvar,fvar+"+"+finc);
                genLevel++;
                // genvars/genfuncs start at index 1 and hold 5 entries, so at most four generate
                // loops can nest.
                genvars[genLevel] = fvar;
                genfuncs[genLevel] = func;
            }
            else
            {  //PIPE LOOPS
                func = "GenFor";
                args = "T";
                fper = unroll;
                genLevel++;
                genvars[genLevel] = fvar;
                genfuncs[genLevel] = func;
            }
            pushTop(il);
            pipeLevel++;
            loopLevel++;
            le.genvar = fvar;
            le.genlen = fper;
            le.unroll = unroll;

        }
        else if (fitem.equals("if") && ut.eqs(-2,")"))
        { //add if function
            
            func = "If";
            args = ut.get(2,-2);
            pushTop(il);
            ifLevel++;
        }
        else if (fitem.equals("else"))
        {
            
            // A bare else has no ")" before its "{" and is always enabled.
            boolean justElse = !ut.eqs(-2,")");
            int ic = findStartCurlyFor(iline-1);
            func = "ElseIf";
            vxdelay = 0;
            if (justElse)
                args = "T"; 
            else { 
                args = ut.get(3,-2);
                int ics = findStartIfForElse(iline-1);
                // An else-if inherits the dependencies of the if it continues.
                kvtop = aline(ics).dep;
            }
            args += ",c_xn["+aline(ic).il+"]";
            pushTop(il);
            ifLevel++;          
        }
        else if (fitem.equals("}"))
        {
            int ic = findStartCurlyFor(iline);
            Line lic = aline(ic);
            Tokens tu = lic.ut;
            
            if (lic.method!=null)
            {
                func = "endMethod";
            } else {
                
                popTop();
                func = "end"+lic.func;
                args = "c_xn["+lic.il+"],F";

                if (lic.isFunc("DoWhile")) {
                    setTop(il);
                    if (pipeMode==1) pipeLevel--;
                    loopLevel--;
                    args = ut.get(3,-2) + ",F";
                }

                if (lic.isFunc("While")) {
                    setTop(il);
                    if (pipeMode!=0) pipeLevel--;
                    loopLevel--;
                }
                
                if (lic.isFunc("GenFor")) {
                    // A generate loop closes the top only when no pipe level is left open.
                    if (pipeLevel==0) setTop(il);
                    if (pipeMode!=0) pipeLevel--;
                    loopLevel--;
                    // Closing a generate block emits "}". degen keeps this line counted at the
                    // inner level.
                    if (--genLevel==0) genLC = null;
                    degen = 1;
                    le.addV("}");
                }

                if (lic.isFunc("For")) {
                    setTop(il);
                    if (pipeMode!=0) pipeLevel--;
                    loopLevel--;
                }
                                
                // Matches endWhile and endDoWhile.
                if (func.indexOf("While")>0) args += findContinues(ic,iline);
                if (func.startsWith("endE")) func = "endIf"; // an else block closes as endIf
                if (func.equals("endIf")) {
                    
                    if (pipeLevel==0) setTop(il);
                    // When an else follows, the opening If is renamed IfElse, and its already
                    // generated setLine text is rewritten too.
                    if (atoken(iline+1).eqs(0,"else"))
                    {
                        func += "E";
                        if (lic.func.equals("If"))
                        {
                            lic.func = "IfElse";
                            tu.rep(1,tu.get(1).replace("If", "IfElse"));
                        }
                    } else args += findElses(iline);
                    
                    int ics = findStartIfForEnd(iline);
                    KeyVector kv = aline(ics).dep;
                    ifLevel--;
                    deif = 1;
                }
            }
        }
        le.func = func;
        le.args = args;
        le.itop = itop;
        le.pipeLevel = pipeLevel;
        le.loopLevel = loopLevel;
        // ifLevel was already decremented for a closing brace, so deif keeps that line at the
        // level it closes.
        le.ifLevel = ifLevel + deif;
        le.genLevel = genLevel + degen;
        le.xdelay = ""+vxdelay;
        le.addU(ut);

        //add the call to the setLine statement
        if ((func==null) || func.startsWith("decl")) {}
        else if (func.equals("endMethod"))
        {
            ut.rep(" ");
        }
        else
        {

            boolean clk2x = le.hasComment("Clk2x") || pline(itop).hasComment("Clk2x");
            String clk = clk2x ? "clk2" : "clk";
            if (kvtop!=null)
                addDependencies(iline, kvtop,true);
            else
                le.dep = getDependencies(iline);
                     
            if (le.hasComment("addDep")) le.dep.put(le.getComment("addDep"), "O");

            // setLine always takes at least two args. Empty becomes "T,F" and a single arg gets
            // ",F".
            if (args.length() == 0)
                args = "T,F";
            else if (args.indexOf(",") < 0)
                args = args + " ,F";
            String params = dbgobf ? "#("+itop+",d,o) " : "";
            if (xargs!=null)
                ut.rep("setLinx "+params+"f_"+il+" (c_ln["+il+"],\""+func+"\","+args+","+xargs+");");
            else
                ut.rep("setLine "+params+"f_"+il+" (c_ln["+il+"],\""+func+"\","+args+");");

            // substitute the generate loop indices inside GenFor bodies
            if (genLevel>0 && !le.isFunc("GenFor"))
            {
                if (le.assigns!=null)
                {
                    String ss = le.assigns;
                    int gl;
                    for (gl=1;gl<=le.genLevel;gl++)
                    {
                        boolean isfull = genfuncs[gl]==null || !genfuncs[gl].equals("GenForP");
                        // A fully unrolled loop variable becomes I<level>. A partial one becomes
                        // I<level> plus the variable.
                        ss = replaceSymbols(ss, genvars[gl], isfull ? "I"+gl : "I"+gl+"+"+genvars[gl]);
                    }
                    gl = genLevel;
                    // IX names the innermost generate index and IY the one outside it.
                    ss = ss.replace("IX","I"+gl).replace("IY","I"+(gl-1));
                    le.addA(ss);
                }
                if (le.vt!=null)
                {
                    int gl;
                    for (gl=1;gl<=le.genLevel;gl++)
                    {
                        boolean isfull = genfuncs[gl]==null || !genfuncs[gl].equals("GenForP");
                        le.vt.replace(genvars[gl], isfull ? "I"+gl : "I"+gl+"+"+genvars[gl]);
                    }
                    gl = genLevel;
                    le.vt.replace("IX","I"+gl);
                    le.vt.replace("IY","I"+(gl-1));
                }
            }
        }

        return ut;

    }

}
