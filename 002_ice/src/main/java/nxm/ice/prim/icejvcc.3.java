package nxm.ice.prim;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.TextFile;

public class icejvcc extends Primitive implements AsciiMap
{
   KeyVector tg, tgp, tgm, tsc, tv, tl, tm, tfd;

   String cfname = null;
   boolean debug;

   String svars  = ",,";
   String flowKeys  = ",if,else,while,for,"; 

   boolean isCore, isNew, isOpen, isProcess, isHandled, isFactory, isClose;
   String curMethod = "none";
   String cName = null;

   // ------------------------------------------------------------------------------

   private void genUpload (TextFile tf) {
      // Only a core plan (level 0) uploads itself: it gets the plan pointer, returns early when
      // local, and is bracketed by HW_PREP and HW_OPEN pushes. Nested plans load into a NULL
      // handle.
      int level = isCore ? 0 : 1;
      boolean mc = Defines.getL("MC") != 0;
      // The C name is the class name alone when it matches the file name, otherwise both joined,
      // e.g. file "foo" with class "Bar" gives "foo_Bar".
      String classname = cfname.equals(cName) ? cName : cfname+"_"+cName;
      tf.writeln("");
      tf.writeln("int_4 "+classname+"_upload ("+classname+"* plan) {");
      if (level != 0)
        tf.writeln("  void *planp=NULL;");
      if (level == 0)
        tf.writeln("  void *planp=(void*)plan;");
      if (level == 0)
        tf.writeln("  if (HW_isLocal(planp)) return 0;");
      if (level == 0)
        tf.writeln("  HW_push (planp,HW_PREP);");
      // The header count and the return value use the full tg size, including "_" entries that the
      // loop skips.
      tf.writeln("  HW_loadHdr (planp,"+tg.size()+");");
      for (int i = 0; i < tg.size(); i++) {
        String name = tg.getKey(i);
        if (!name.startsWith("_")) {
          String type = cvtKeyJ((String) tg.get(i));
          char ltype  = loadType(cvtKeyC((String) tg.get(i)));
          TypeDef td  = typeDef(type);           
          String ctype= td != null ? td.v : type;
          String handle = getField(type, "handleArgs");
          boolean handleSets = (handle != null) && handle.startsWith("sets,");
          int sid = 0;
          // A ".CORE" type loses the suffix and is always treated as a set. Its id is offset by
          // the field's index in tsc.
          if (ctype.endsWith(".CORE")) {
            ctype = ctype.replace(".CORE", "");
            sid = -1560281088 + tsc.findKey(name);
            handleSets = true;
          }
          int setArray = (tgm.findKey(name+"_setArray") >= 0 ) ? 1 : 0;

          // An uppercase type is an object. Without set handling, a zero placeholder is loaded.
          // With MC, its sub id is loaded. Otherwise its own upload result is loaded.
          if (isUC(type)) 
             if (!handleSets)
               tf.writeln("  HW_loadInt  (planp,0);");
             else if (mc)
               tf.writeln("  HW_loadSub  (planp,"+Convert.l2x(sid)+");");
             else
               tf.writeln("  HW_loadObj  (planp,"+ctype+"_upload(plan->"+name+"));");
          else if (type.endsWith("[]"))
             tf.writeln("  HW_loadBuf  (planp,plan->"+name+",'"+ltype+"',"+setArray+");");
          else if (type.charAt(0) == 'f')
             tf.writeln("  HW_loadFlt  (planp,plan->"+name+");");
          else if (type.charAt(0) == 'd')
             tf.writeln("  HW_loadDbl  (planp,plan->"+name+");");
          else if (td.bits > 32)
             tf.writeln("  HW_loadInt8 (planp,plan->"+name+");");
          else
             tf.writeln("  HW_loadInt  (planp,plan->"+name+");");
        }
      }
      if (level == 0)
        tf.writeln("  HW_push (planp,HW_OPEN);");
      tf.writeln("  return "+tg.size()+";");
      tf.writeln("}");

      // A zeroed allocator is emitted only for nested classes that declare no _new method.
      if (!isCore && tm.findKey(classname+"_new") < 0)
         tf.writeln(classname+"* "+classname+"_new() { \n  return ("+classname+"*)zalloc(sizeof("+classname+")); \n}");
   }



   private boolean isUC(String s)
      { return Character.isUpperCase(s.charAt(0));}
   private boolean isGlobalType(String type) {
      if (type.length() <= 0)
        return false;
      if (type.endsWith("]"))
        return true;
      if (type.charAt(0)>='A' && type.charAt(0)<='Z')
         return true;
      return false;
   }

   private char loadType(String type) {
      if (type != null) {
         if (type.startsWith("real")) 
            return (type.indexOf("8")>0) ? 'd' : 'f';
         if (type.startsWith("int")) 
            return (type.indexOf("8")>0) ? 'l' : (type.indexOf("2")>0) ? 's' : (type.indexOf("1")>0) ? 'b' : 'i';
      }
      return 'i';
   }
   private String resName(String name) {
      if (!isAlpha(name)) return null;
      // Flow keywords and non-alphabetic items are never resolved as calls. Otherwise the first
      // method ending in "_name" wins, else the name is kept.
      if (flowKeys.indexOf(","+name+",")>=0) return null;

      String _name = "_"+name;
      for (int im = 0; im < tm.size(); im++) {
        String mname = tm.getKey(im);
        if (mname.endsWith(_name))
          return mname;
      }
      return name;
   }

   private void setCurrentMethod(String name) {
     curMethod = name;                       
     isNew      = curMethod.startsWith("new") || curMethod.endsWith("_new");
     isOpen     = curMethod.startsWith("open");
     isProcess  = curMethod.startsWith("process");
     isClose    = curMethod.startsWith("close");
     isHandled  = getField(cName,"handleMethod_"+name) != null;
     isHandled |= isCore && isProcess;
   }


  private Tokens makeMethodC (Tokens otokens, String name) {
    int ip = otokens.find("(",0);
    int len= otokens.len();
    otokens.get(0);
    boolean isStatic = otokens.get(1).equals("static");
    setCurrentMethod(name);

    Tokens tokens = new Tokens();
    String classname = cfname.equals(cName) ? cName : cfname+"_"+cName;
    boolean needComma = false;
    if (name.equals("new")) {
      tokens.app(classname+"* "+classname+"_new");
      tokens.app("(");
    }
    else {
      tokens.app(cvtKeyC(otokens.get(isStatic ? 2 : 1)));
      tokens.app(classname+"_"+name);
      tokens.app("(");
      if (!isStatic) {
        tokens.app(classname+"* plan"); 
        needComma = true;
      }
    }
    // Parameter and local tables are per method, so they are cleared here.
    tv.clear(); tl.clear();
    // Each parameter takes type, name and separator tokens, or four tokens for "type [] name". The
    // last two tokens are left out.
    for (int i = ip+1; i < len-2; i++) {
      String vtype  = cvtKeyC (otokens.get(i++));
      String vname  = otokens.get(i++);
      if (vname.equals("[]")) {
        vtype += '*';
        vname  = otokens.get(i++);
      }
      tv.add(vname,vtype);

      if (needComma)
        tokens.app(",");
      needComma = true;
      tokens.app(vtype);
      tokens.app(vname);
    }
    tokens.app(") {");
    if (debug) {
      System.out.println ("TV");
      tv.dump();
    }
    return tokens;
  }

  private Tokens makeSubsC (Tokens otokens) {
    Tokens tokens = otokens.copyOf();
    int ie = tokens.find("=");
    if (ie > 0 && tokens.eqs(ie+2, "(")) {
      String func = tokens.get(ie+1);
      String pfd = (String) tfd.get(func+"_C");
      if (pfd != null)
        tokens.tokenize(subFunction(tokens, ie, pfd));
    }

    // expand the forI shorthand into a C for loop
    if (tokens.eqs(0,"forI")) {
      // For example, "forI ( i , N )" becomes "for (i=0; i<N; i++) {".
      tokens.rep("for (I=0; I<Nn; I++) {".replace("I",tokens.get(2)).replace("Nn",tokens.get(4)));
    }

    int itl = tokens.len();
    String fitem = tokens.get(0);
    String litem = tokens.get(-1);      
    String pitem = null;
    litem.equals(";");
    boolean isDecl   = isDecl(fitem);
    String decl = isDecl ? typeDef(fitem).c : null;
    // A "_stk" declaration turns each name x into "x_,*x=&x_": storage plus a pointer to it.
    boolean isStack  = isDecl && fitem.endsWith("_stk");
    int inp = 0;
    for (int i = 0; i < itl; i++) {
      String item = tokens.get(i);
      if (item.equals("(")) inp++;
      if (item.equals(")")) inp--;
      item = cvtKeyC(item);
      int ip = item.indexOf('.');
      String var = ip > 0 ? item.substring(0,ip) : item;
      String vtype = getVar(var);
      if (vtype != null) vtype = vtype.replace("*","");
      String vmeth = resName(ip > 0 ? (vtype+"_"+item.substring(ip+1)) : item);
      int itg  = tg.findKey(var);
      if (itg < 0) itg = tgp.findKey(var);
      boolean isHalo   = var.equals("halo");

      if (isDecl && i>0 && item.length() > 0 ) {
        if (i==1 && item.equals("[]")) {
          decl += "*";
          item = " ";
          tokens.appc(0, "*");
        }
        else if (isAlpha(item) && inp==0 && (i<=2||pitem.equals(",")) ) {
          tl.add(item,decl); 
          if (isStack) {
            item = item+"_,*"+item+"="+"&"+item+'_';
          }
        }
      }
      if (item.equals("new")) {
        vtype  = tokens.get(i+1);
        vtype  = cvtKeyC(vtype);
        if (isUC(vtype) && vtype.endsWith("*"))
          vtype = vtype.substring(0,vtype.length()-1);
        // For example, "new X[n]" becomes "zallocBuf(sizeof(X)*(n))". Object elements are sized as
        // pointers.
        if (tokens.eqs(i+2,"[")) {
          if (isUC(vtype))
            vtype += "*";
          item = "zallocBuf(sizeof("+vtype+")"+tokens.get(i+2,-1)+")";
          item = item.replace("[","*(").replace("]",")");
          tokens.del(i+1,-1);
        }
        else if (vtype.endsWith(".CORE")) {
           // Token i-2 is the assigned field. Its tsc index becomes the sub-core number passed
           // with the halo.
           String name = tokens.get(i-2).replace("plan->","");
           int nsub = tsc.findKey(name);
           tokens.rep(i+1,  vtype.replace(".CORE","")+"_subCore");
           tokens.rep(i+2, "(&plan->halo,"+nsub);
           item = "";
        }
        else {
          tokens.rep (i+1,vtype+"_new");
          item = "";
        }
      }
      else if (vmeth != null && tokens.eqs(i+1, "(")) {
        boolean isStaticMeth = (vtype == null && vmeth.startsWith("null_"));
        if (!isFactory)
           isStaticMeth = vtype == null || vmeth.startsWith("null_");
        if (vmeth.startsWith("null_"))
           vmeth = vmeth.replace("null",var);

        // Fields get "plan->". In process methods a local of the same name shadows the field.
        // Elsewhere the field prefix is applied regardless.
        if (itg >= 0 && (!isProcess || tl.findKey(var)<0))
          var = "plan->"+var;           
        String vplan = (ip > 0 && !var.equals("super")) ? var : "plan";                       
        item = vmeth.replace(".CORE","");
        // Instance calls get the target plan inserted as the first argument. A comma follows
        // unless the call has no other arguments.
        if (!isSub(vtype,svars) && vmeth.indexOf("_")>=0 && !vmeth.endsWith("_new") && !isStaticMeth) {
          tokens.appc(i+1, vplan);
          if (!tokens.eqs(i+2, ")"))
            tokens.appc(i+1, ",");
        }
      }
      else if (vtype != null && ip > 0) {
        if (itg>=0 && tl.findKey(var) <0)
          var = "plan->"+var;           
        item = var+"->"+item.substring(ip+1);
      }
      else if (itg>=0) {
        boolean fromPlan = tl.findKey(var) < 0;
        if (fromPlan)
          item = "plan->"+var;
      }
      else if (isHalo && !isProcess)  {
        item = "plan->"+item;
      }

      if (var.equals("this") && ip > 0)
          item = "plan->"+item.substring(ip+1);
      tokens.rep(i,item);
       pitem = item;
    }
    return tokens;
  }

  int ilProc  = 0;
  int pipeLevel = 0, genLevel = 0, loopLevel = 0, ifLevel = 0, nut = 0, nvt = 0;
  String loopInits;

}
