package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;

public class icejvcc extends Primitive implements AsciiMap {

    KeyVector tvp, tl, tp, tdep, tfq;

    int debugN, pipeMode;
    boolean dbgobf, dbgdep, oldDep, isCore;

    int pipeLevel = 0;    // >0 =in pipeline  =0: not


    /**
     * Splits at the first "<<" (then at ">>") and evaluates both sides recursively, so the right
     * side groups first: "1<<2<<3" is 1<<(2<<3). A name found in tp is replaced once. An operator
     * at position 0 is not split.
     */
    int resolveConstant(String sna) {
        int shf = sna.indexOf("<<");
        if (shf > 0)
            return resolveConstant(sna.substring(0, shf)) << resolveConstant(sna.substring(shf + 2));
        shf = sna.indexOf(">>");
        if (shf > 0)
            return resolveConstant(sna.substring(0, shf)) >> resolveConstant(sna.substring(shf + 2));

        if (tp.find(sna) >= 0) sna = (String) tp.get(sna);
        int lna = Convert.s2l(sna);
        return lna;
    }

    // Add a fuction to the task compile list
    String addTask(Tokens t, int index) {
        String equ = t.get(2, -2);
        String s = t.get(0);
        String parms = t.getComment("#");
        if (parms != null) s = s + " " + parms;
        s = s + " fn" + index + " (clks,rst, " + equ + ");";
        tfq.add("fn" + index, s);

        return "fv" + index;
    }

    KeyVector getDependencies(int ii) {
        KeyVector kv = new KeyVector();
        return addDependencies(ii, kv, false);
    }

    /**
     * Maps each variable to the I/O letters of its uses, appended in token order; "IO" means read,
     * then written. With inOnly set, outputs are dropped and tdep is not updated.
     */
    KeyVector addDependencies(int ii, KeyVector kv, boolean inOnly) {
        if (oldDep) return addDependenciesOld(ii, kv, inOnly);

        Line line = aline(ii);
        int itop, il, ib;
        boolean isFunc = false, isArg = false, isSet, genDep = true;
        String val, sa, sn, ss;


        il = ii;
        itop = line.itop;
        Tokens t = line.at;
        ib = 0;
        // GenFor (but not GenForP) and decl lines scan no tokens, yet the Dma_ rule below still
        // applies.
        if (line.isFunc("GenFor") && !line.isFunc("GenForP")) genDep = false;
        if (line.hasFunc("decl")) genDep = false;

        String argio = null;
        int idot, iarg = 0;
        for (int i = 0; i < t.len() && genDep; i++) {
            ss = null;
            String s = t.get(i);
            sa = s;

            sn = t.get(i + 1);
            // For "a[i] = x" the token after the first "]" decides whether a is written.
            if (sn.equals("[")) {
                int j;
                for (j = i + 2; j < t.len() && !t.eqs(j, "]"); j++) ;
                sn = t.get(j + 1);
            }

            if (s.equals("[")) {
                ib++;
            } else if (s.equals("]")) {
                ib--;
            } else if (s.equals("==")) {
                // ok
            } else if (s.indexOf("=") >= 0) {
                isArg = true;
            } else if (s.indexOf(";") >= 0) {
                isArg = false;
            } else if (s.equals("(") && i == 1) {
                isFunc = true;
                iarg = 0;
            } else if (s.equals(")") && i > 1) {
                isFunc = false;
            } else if (s.equals(",")) {
                if (isFunc) iarg++;
            } else if (s.equals("return")) {
                isArg = true;
            } else {
                isSet = s.indexOf(".set") > 0 || s.indexOf(".load") > 0 || s.indexOf(".wr") > 0;
                idot = s.indexOf(".");
                if (idot > 0 && t.eqs(i + 1, "(")) {
                    ss = s.substring(idot + 1);
                    s = s.substring(0, idot);
                }


                String ty = s.startsWith("this.") ? "Ram" : getVar(s);

                if (ty != null) {
                    val = "I";
                    if (sn.equals("=")) val = "O";
                    if (sn.equals("+=") || sn.equals("-=")) val = "O";
                    if (sn.equals("++") || sn.equals("--")) val = "OI";

                    if (i <= 1 && sn.equals("(") && isUC(ty)) {  // ... on unline case its me.enable()
                        String handle = getField(ty, "handleAuto");
                        if (handle != null) {
                            handle = "," + handle + ",";
                            // handleAuto lists method=letters with one letter per argument. For
                            // example "wr=oi" makes the first argument of x.wr(...) an output and
                            // the second an input. The object itself counts as written only for
                            // set, load or wr calls.
                            int j = handle.indexOf("," + ss + "=");
                            if (j >= 0) argio = handle.substring(j + ss.length() + 2);
                            if (argio == null) {
                                M.warning("No method=" + ss + " in " + ty + " handleAuto=" + handle);
                                continue;
                            }
                            int k = argio.indexOf(",");
                            argio = argio.substring(0, k);
                            argio = argio.toUpperCase();
                        } else if (!ty.endsWith(".CORE")) M.warning("No handleAuto in " + ty);

                        if (!isSet) continue;
                        val = "O";
                    }

                    if (isFunc && argio != null) {
                        val = argio.substring(iarg, iarg + 1);
                    }

                    // Anything inside brackets is an index and is only read.
                    if (ib != 0) val = "I";
                    if (val.equals("O") && inOnly) {
                        // ok
                    } else {
                        // tdep keeps, per name and scope, the last line that writes it.
                        if (val.equals("O")) tdep.put(s + '_' + itop, il);

                        // A single-index element becomes "name@index". Ranges using ':' and lines
                        // marked depAll keep the whole name.
                        if (t.eqs(i + 1, "[") && !t.eqs(i + 3, ":") && s.equals(sa) && !line.hasComment("depAll"))
                            s = s + "@" + t.get(i + 2);

                        // All "this." names are tracked as one Ram, as c_wr or c_rd.
                        if (ty.equals("Ram")) s = val.equals("O") ? "c_wr" : "c_rd";

                        String vals = (String) kv.get(s);
                        if (vals == null) vals = val;
                        else vals = vals + val;
                        kv.put(s, vals);
                    }
                }
            }
        }

        // Dma_ lines also write their argument and declare it bool in tl.
        if (line.func.startsWith("Dma_") && line.args != null) {
            kv.add(line.args, "O");
            tl.add(line.args, "bool");
        }

        if (dbgdep) M.info("DepN: " + line.at + " \t\t\t " + kv + " " + line.func);
        return kv;
    }

    /**
     * Scans vt or args, plus assigns rewritten as "<=" statements. An Accum line writes only its
     * first token.
     */
    KeyVector addDependenciesOld(int ii, KeyVector kv, boolean inOnly) {
        Line line = aline(ii);
        Tokens t;
        int itop, il, ie, ib, ic;
        String val, sa;

        il = ii;
        itop = line.itop;
        t = null;
        if (line.vt != null)
            t = line.vt.copyOf();
        else if (line.args != null)
            t = new Tokens(line.args);
        if (line.assigns != null)
            t.app(line.assigns.replace("=", "<=").replace(",", " ; "));

        if (line.isFunc("Accum"))
            t = new Tokens(line.at.get(0) + "<=0;");

        ib = 0;
        if (t != null)
            for (int i = 0; i < t.len(); i++) {
                String s = t.get(i);
                sa = s;

                if (s.endsWith(")"))
                    s = s.substring(s.indexOf("(") + 1, s.indexOf(")"));

                // "spram_wr_a" becomes "spram.wr".
                if (s.endsWith("_a"))
                    s = s.replace("_a", "").replace("_", ".");   // to make spram.wr ==spram_wr

                if (t.eqs(i, "[")) ib++;
                if (t.eqs(i, "]")) ib--;

                String ty = getVar(s);

                if (ty != null) {
                    ie = t.find("<=", i);
                    ic = t.find(";", i);

                    val = "I";
                    // A use is an output only when "<=" comes before the next ";" at bracket depth
                    // 0. With no later ";" it is an input.
                    if (ie > 0 && ie < ic && ib == 0) val = "O";
                    if (val.equals("O") && inOnly) {
                        // ok
                    } else {
                        if (val.equals("O")) tdep.put(s + '_' + itop, il);

                        if (t.eqs(i + 1, "[") && !t.eqs(i + 3, ":") && s.equals(sa))
                            s = s + "@" + t.get(i + 2);

                        String vals = (String) kv.get(s);
                        // The first use of a UC variable also adds each field of its type with the
                        // same letter.
                        if (vals == null && isUC(ty)) {
                            TypeDef td = typeDef(ty);
                            if (td != null && td.skv != null)
                                for (int k = 0; k < td.skv.size(); k++) {
                                    String key = td.skv.getKey(k);
                                    kv.add(s + '.' + key, val);
                                    if (val.equals("O")) tdep.put(s + '.' + key + '_' + itop, il);
                                }
                        }
                        kv.put(s, vals == null ? val : vals + val);
                    }
                }
            }

        if (line.func.startsWith("Dma_") && line.func.indexOf(50) > 0 && line.args != null) {
            kv.add(line.args, "O");
            tl.add(line.args, "bool");
        }

        if (dbgdep) M.info("DepO: " + line.at + " \t\t\t " + kv);
        return kv;
    }


    // Returns true if this is in a pipe loop and nested calls
    // pipe level = nested call level ==ipipe  is the pipe For if pipeLevel is still 0 return
    public boolean checkPipe(int i) {
        Line line = aline(i);
        Tokens t = line.ut;
        if (i <= ipStart + 1) pipeLevel = 0;
        if (t == null || line.func == null || line.func.startsWith("decl")) return false;

        boolean isPipe = pipeMode != 0 && (line.func.equals("For") || line.func.equals("While"));
        boolean isPipeDone = pipeMode != 0 && (line.func.equals("endFor") || line.func.equals("endWhile"));
        // With pipeMode set, a process* method outside core enters at level 1 and endMethod leaves
        // it. Each For or While adds one level.
        boolean isPipeCall = pipeMode != 0 && !isCore && line.func.equals("startMethod") && line.method.startsWith("process");
        boolean isPipeDoneCall = pipeMode != 0 && !isCore && line.func.equals("endMethod");

        if (isPipe) pipeLevel++;
        if (isPipeDone) pipeLevel--;
        if (isPipeCall) pipeLevel = 1;
        if (isPipeDoneCall) pipeLevel = 0;
        return isPipe;
    }

    int ipStart = 0;

    /**
     * Every input delay is computed before any register is added. addPipeLine reads the delays of
     * lines both above and below it, and also the depoff that getPipe sets.
     */
    public void pipeLine(int startIdx, int endIdx) {
        ipStart = startIdx;

        for (int i = startIdx + 1; i < endIdx; i++) getPipe(i, 1);

        for (int i = startIdx + 1; i < endIdx; i++) addPipeLine(i);
    }

    /**
     * For an accum line, xdelay becomes idelay+odelay of the first later line that assigns the
     * same variable. idelay comes from the last GenFor passed on the way there.
     */
    void fixPipe(int i, int endIdx) {
        Line line = aline(i);
        if (line.hasComment("accum")) {
            String var = line.at.get(0);
            for (int ii = i + 1; ii < endIdx; ii++) {
                Line linei = aline(ii);
                if (linei.isFunc("GenFor")) line.idelay = linei.idelay;
                if (linei.at.eqs(0, var)) {
                    line.xdelay = linei.idelay + "+" + linei.odelay;
                    return;
                }
            }
            return;
        }
    }

    // if the stament is within a pipe then add pipeline registers
    void addPipeLine(int i) {
        Line line = aline(i);

        int il, topOff1, topOff2, idx;
        String ks, ksty, ksd, idelay, dd, pms, s;
        Tokens t;

        topOff2 = getTopOffset(line.itop);  // needed for arithmitic inside loops

        t = line.ut;
        if (t == null) return;

        boolean isPipe = checkPipe(i);
        boolean isPiped = pipeLevel > 0;

        // Token 1 (dbgobf) or token 4 holds the parameter list. Its ",d,x)" and ",d,o)"
        // placeholders receive this line's idelay together with xdelay or odelay.
        idx = dbgobf ? 1 : 4;
        pms = t.get(idx);
		pms = pms.replace(",d,x)", "," + line.idelay + "," + line.xdelay + ")");
		pms = pms.replace(",d,o)", "," + line.idelay + "," + line.odelay + ")");
        t.rep(idx, pms);

        KeyVector kvs = line.dep;
        // The opening line of a loop starts from input delay 0.
        idelay = isPipe ? "0" : line.idelay;

        if (isPiped && kvs != null)
            for (int is = 0; is < kvs.size(); is++) {
                ks = kvs.getKey(is);
                ksty = (String) kvs.get(is);
                Object ko;

                if (getVar(ks).equals("genvar")) continue;
                // Only inputs can need delayed copies, so outputs and genvars are skipped.
                if (ksty.equals("O")) continue;

                il = 0;
                // The producer is the last writer recorded in tdep for this scope, otherwise the
                // index that getPipe stored in depoff. A value of 0 means there is none.
                ko = tdep.get(ks + '_' + line.itop);
                if (ko != null) il = Convert.o2l(ko);

                if (line.depoff != null && il == 0) il = line.depoff[is];
                if (il > 0) {
                    Line lnio = aline(il);
                    topOff1 = getTopOffset(lnio.itop);
                    topOff = topOff1 - topOff2;
                    // A producer below this line is a loop-carried value, counted without its
                    // output delay.
                    String odelay = il > i ? "0" : lnio.odelay;
                    dd = mmDelay(idelay, lnio.idelay + "+" + odelay, 0);
                    // A result of "-n" means the value is ready n stages early, so reads switch to
                    // a delayed copy. For example "a.b" with n=2 becomes "a_b_2", and tvp maps
                    // "a.b_2" to "2". In assigns a name is replaced only where spaces surround it.
                    if (dd.startsWith("-")) {
                        String delay = dd.substring(1);
                        ksd = ks + '_' + delay;
                        tvp.put(ksd, delay);
                        ksd = ksd.replace(".", "_");
                        if (t != null)
                            for (int j = 0; j < t.len(); j++)
                                if (t.eqs(j, ks)) t.rep(j, ksd);

                        t = line.vt;
                        if (t != null)
                            for (int j = 0; j < t.len(); j++)
                                if (t.eqs(j, ks)) t.rep(j, ksd);

                        s = line.assigns;
                        if (s != null) line.assigns = s.replace(" " + ks + " ", " " + ksd + " ");
                    }
                }
            }
        // topOff is a field read by mmDelay, so it is cleared here to keep later calls unshifted.
        topOff = 0;
    }

    int topOff = 0;
    boolean debug1, debug2;

    boolean hasI(String io) {
        return (io.indexOf('I') >= 0);
    }

    boolean hasO(String io) {
        return (io.indexOf('O') >= 0);
    }


    //Computes input delays for registers
    void getPipe(int ii, int flags) {
        Line line = aline(ii);
        Tokens tk = line.ut;
        if (line.func == null||line.hasFunc("decl")) return;


        int i, il, k, ki, itop, topOff2, topOff1, iflev;
        String idelay, mdelay, varout, wio, idelay_last;
        String ks, ksi, kvar, kvari, ksx, ksix;
        KeyVector kv, kvi;
        Line linei;
        Tokens tki;
        boolean isWhile, isIf, isEndIf, isFor, isElsIf, isStart, isPiped, isLoop, isRet, isGenFor, isGenForP;

        il = line.il;
        itop = line.itop;
        iflev = line.ifLevel;
        topOff2 = getTopOffset(itop);
        idelay = line.idelay;
        mdelay = null;
        kv = line.dep;
        isWhile = line.hasFunc("While");
        isPiped = line.pipeLevel > 0 && !isWhile;
        isFor = line.isFunc("For");
        isIf = line.hasFunc("If") && !isPiped;
        isEndIf = line.isFunc("endIf");
        isElsIf = line.isFunc("ElseIf");
        isStart = line.isFunc("startMethod");
        isRet = line.isFunc("return");
        isGenFor = line.isFunc("GenFor");
        isGenForP = line.isFuncExact("GenForP");


        // An ElseIf starts at the same delay as its If and computes nothing more.
        if (isElsIf) {
            int ics = findStartIfForElse(ii - 1);
            Line lt = aline(ics);
            line.idelay = lt.idelay;
            return;
        }

        if (isEndIf && isPiped) return; // the pipeline started outside the if - so dont care

        debug1 = ii <= debugN && flags == 1;
        debug2 = ii == debugN;

        if (debug2 && flags == 1) System.out.println(" Check   i=" + ii + " il=" + il + " t=" + itop
                + " d=" + line.idelay + " p=" + isPiped + " ifl=" + line.ifLevel
                + " f=" + line.func + " sl=" + kv);

        if (tk != null && (kv != null && (kv.size() != 0 || isWhile || isIf || isFor || isRet || isGenFor))) {

            // isDone runs parallel to line.dep by index, so line.dep must keep its order until
            // addPipeLine reads depoff.
            int[] isDone = new int[kv.size()];
            for (k = 0; k < kv.size(); k++) isDone[k] = 0;

            l1:
            for (i = ii - 1; i >= ipStart; i--) {

                linei = aline(i);
                if (linei.hasFunc("decl")) continue;
                topOff1 = getTopOffset(linei.itop);
                topOff = topOff1 - topOff2;

                if (linei.hasFunc("If") && linei.ifLevel == iflev && isPiped) ;

                if (linei.isFunc("If")) itop = linei.itop;
                if (linei.isFunc("IfElse") && !isPiped || linei.il <= itop && !isPiped) break;

                isLoop = linei.isFunc("While") || linei.isFunc("For");
                // In a pipe, a loop that reads this line's output restarts its input delay at 0.
                if (isLoop && isPiped) {
                    varout = line.outVar();
                    wio = (String) linei.dep.get(varout);
                    if (wio != null && wio.indexOf("I") >= 0) {
                        idelay = "0";
                    }
                    break;
                }


                // A sibling ElseIf branch cannot feed this line, so the scan jumps back to the If
                // at the same ifLevel. The outer i-- then resumes above that If, which must exist.
                if (linei.isFunc("ElseIf") && linei.ifLevel == line.ifLevel) {
                    i--;
                    for (; ; i--)
                        if (aline(i).isFunc("If") && aline(i).ifLevel == line.ifLevel) continue l1;
                }

                tki = linei.ut;
                if (tki != null) {
                    kvi = linei.dep;
                    if (debug2)
                        System.out.println(" Against i=" + i + " tpi=" + linei.idelay
                                + " tpo=" + linei.odelay + " idel=" + idelay + " ifl=" + iflev
                                + " top=" + linei.itop + "  topo=" + topOff + " f=" + linei.func
                                + " sl=" + kvi);

                    if (kvi == null || kvi.size() == 0) continue;
                    // Only control lines (While, For, If, GenForP, and GenFor under oldDep) wait
                    // for every earlier line to finish, and Accum lines are left out of that wait.
                    if (!isWhile && !isFor && !isIf && (!oldDep || !isGenFor) && !isGenForP) ; // nop
                    else if (linei.isFunc("Accum")) ; // ignore the delay of genfor in for accums
                    else idelay = maxDelay(idelay, linei.idelay + "+" + linei.odelay);

                    for (k = 0; k < kv.size(); k++) {
                        if (isDone[k] > 0) continue;

                        ks = kv.getKey(k);
                        kvar = getVar(ks);
                        if (kvar == null) System.out.println("pv=null on " + ks);
                        else if (kvar.equals("genvar")) continue;
                        ksx = (String) kv.get(k);

                        if (oldDep || !linei.isFunc("startMethod") || ksx.indexOf('I') >= 0)  // only check delays if they use input variabls

                            for (ki = 0; ki < kvi.size(); ki++) {

                                ksi = kvi.getKey(ki);
                                kvari = getVar(ksi);
                                if (kvari == null) System.out.println("pv=null on " + ksi);
                                else if (kvari.equals("genvar")) continue;

                                if (!isDepMatch(ks, ksi)) continue;

                                ksix = (String) kvi.get(ki);
                                // Rules against an earlier line that uses the same variable. Write
                                // after write needs that line's idelay+1. Read after write needs
                                // its idelay+odelay. Write after read needs at least its idelay. A
                                // read after write on a line that is not an accumulation stores
                                // that line's index in isDone, and the search for this variable
                                // stops there. addPipeLine later reads that index back as depoff.
                                idelay_last = idelay;

// OO delays
                                if (hasO(ksix) && hasO(ksx) && flags == 1)
                                    idelay = maxDelay(idelay, linei.idelay + "+1");
// IO delays
                                if (hasO(ksix) && hasI(ksx) && flags == 1)
                                    idelay = maxDelay(idelay, linei.idelay + "+" + linei.odelay);
// Do not shift for accum
                                if (hasO(ksix) && hasI(ksx) && flags == 1 && linei.iacc <= 0) isDone[k] = i;

// OI delays
                                if (hasI(ksix) && hasO(ksx) && flags == 1) {
                                    idelay = maxDelay(idelay,linei.idelay);
                                }

                                if (debug2) System.out.println("  On  var=" + ks + "  ksx=" + ksx + " ksix=" + ksix + " topo=" + topOff + " idelay=" + idelay);
                            }
                    }
                    if (linei.isFunc("startMethod")) break;
                }
            }

            line.depoff = isDone;
        }


        // Inside an accumulation, the accum line's idelay becomes this line's idelay plus that of
        // the enclosing GenFor.
        if (line.iacc > 0) {

            Line gfline = pline(line.itop);
            Line afline = pline(line.iacc); // index of accum
            int accidel = Convert.s2l(idelay + "+" + gfline.idelay);
            afline.idelay = "" + accidel;
        }

        // An iDelay comment replaces the computed delay, and iDelayOff adds to it.
        if (line.hasComment("iDelay")) idelay = line.getComment("iDelay");
        if (line.hasComment("iDelayOff")) idelay = "" + Convert.s2l(idelay + "+" + line.getComment("iDelayOff"));

        line.idelay = idelay;

        topOff = 0;
    }

   boolean isDepMatch(String s1, String s2){

       if(s1.equals(s2)) return true;
       if(oldDep) return false;

       int hd1 = s1.indexOf('.');
       int hd2 = s2.indexOf('.');
       int ha1 = s1.indexOf('@');
       int ha2 = s2.indexOf('@');

       // A bare name (no '.' or '@') matches a member "buf.wr" or an element "buf@2" of the same
       // base, in either direction. Two qualified names match only when they are equal, and oldDep
       // allows exact matches only.
       if(ha1<0&&hd1<0&&hd2>0&&s1.equals(s2.substring(0,hd2))) return true;
       if(ha2<0&&hd2<0&&hd1>0&&s2.equals(s1.substring(0,hd1))) return true;
       if(ha1<0&&hd1<0&&ha2>0&&s1.equals(s2.substring(0,ha2))) return true;
       if(ha2<0&&hd2<0&&ha1>0&&s2.equals(s1.substring(0,ha1))) return true;
       return false;
   }


    int getTopOffset(int itop) {
        Line lt;
        int delay = 0;
        while (itop != 0) {
            lt = pline(itop);
            // Only numeric delays (first character below 'A') are added; symbolic ones are
            // skipped. The walk follows itop until it reaches 0, summing the start delays of all
            // enclosing scopes. idelay must not be empty.
            if (lt.idelay != null && lt.idelay.charAt(0) < 'A') delay += Convert.s2l(lt.idelay);
            itop = lt.itop;
        }
        return delay;
    }

    /**
     * Returns the numeric head of a delay, so "4+N" gives 4. A leading '+' is not stripped.
     */
    int s2l(String s) {
        int j = s.indexOf('+');
        if (j > 0) s = s.substring(0, j);
        return Convert.s2l(s);
    }


// AAA+BBB or BBB+AAA where BBB+xxx  -- ie. if a number sum literals
    String mmDelay(String d1, String d2, int minmax) {

        int j=d2.lastIndexOf('+');
        char c = d2.charAt(j+1);
        if(j>0&&c<'A') {
            int i=d2.indexOf('+');
            int d = Convert.s2l(d2.substring(0,i)+d2.substring(j));
            d2 = ""+d+d2.substring(i,j);
        }
        int i1 = s2l(d1);
        int i2 = s2l(d2) + topOff;

        if (minmax < 0 && i2 < i1) d1 = "" + (i2);
        if (minmax > 0 && i2 > i1) d1 = "" + (i2);
        if (minmax == 0) d1 = "" + (i2 - i1);
        return d1;
    }


    String maxDelay(String d1, String d2) {
        return mmDelay(d1, d2, 1);
    }

    String minDelay(String d1, String d2) {
        return mmDelay(d1, d2, -1);
    }

}
