package nxm.ice.prim;

import java.io.OutputStream;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.TextFile;

/**
  The icejvcc Primitive translates .jv source code to .java and .c output files.
*/
public class icejvcc
   extends Primitive
   implements AsciiMap
{
KeyVector tig;         // initial globals (copy from Defines)
KeyVector tg;          // global variables (names and types)
KeyVector tgs;         // global class list (each has private globals)
KeyVector tgp;         // private global variables (names and types)
KeyVector tgm;         // merged public and private globals
KeyVector tv;          // method vars temp variables (names and types)
KeyVector tl;          // method local variables (names and types)
KeyVector tm;          // method list (each followed by code)
KeyVector tp;          // preprocessor macro definitions
KeyVector tfd;         // macro function definitions
KeyVector tpp;         // preprocessor statements
KeyVector tim;         // import list (imported method names{usually *})

FileName fn;   // .jv filename
String cfname = null;  // core function name
String flow = "ARRAY";   // flow
String opt = "ice";       // option (source directory)

int indent;    // SLOC indent level
boolean autolocal;  // auto-create method local upDate() variables

Vector<Line> alines = new Vector<Line>();    // all lines
                       // first token identifies code path

String gvars = ",c,s,si,so,bi,bo,sip,sop,";

boolean isCore;          // if presently within a CORE plan
boolean isInterface;     // if presently within an interface
boolean isNew;           // if presently at start of new method
boolean isProcess;       // if presently within "process" method
boolean isHandled;       // if presently within "* handle" method
boolean isRefCnt;        // if use of reference counting

boolean isFactory;       // set if CoreFactory

String curMethod = "none";
String cName = null;     // current Class name


void addHandleAuto( String handleAuto) {
  Parser p = new Parser( handleAuto.substring(1,handleAuto.length()-1));
  String handleArgs = "";
  for( int i=1; i<=p.elements(); i++) {
    String arg = p.get(i);
    if( arg.equals("sets")) 
       handleArgs += "sets,";
    else if( arg.equals("noinit")) 
       handleArgs += "noinit,";
    else {
      String handleMethod = "";
      String ins = "";
      String outs = "";   // %0==$result
      int ie = arg.indexOf('=');
      String key = arg.substring(0,ie);
      String val = arg.substring(ie+1);
      String mname = cfname + "_" + cName + "_" + key;
      Object om  = tm.get(mname);
      if( om != null) {
        handleArgs += "i:" + key + "_ena,";
        Line line = aline( Convert.o2l(om));
        String x = "1";
        for( int j=1; j<val.length(); j++) {
          char d = val.charAt(j-1);
          String sd = "" + d;
          if( d=='x') {
            x = val.substring(j);
            break;
          } else {
            String aty = line.at.get(j*3+1);
            String anm = line.at.get(j*3+2);
            if( aty.equals("boolean"))
              aty = "";
            else
              aty += ":";
            handleArgs += sd.toLowerCase() + ':' + aty + anm + ',';
            if( d=='i')
              ins += "$" + anm + "=%" + j + ',';
            if( d=='d')
              outs += "%" + j + "=$" + anm + ',';
            if( d=='o')
              outs += "%" + j + "=$" + anm + ',';
            if( d=='O')
              outs += "%" + j + "==$" + anm + ',';
          }
        }
        String s = "$"+key+"_ena=T,"+ins+"x="+x+","+outs;
        String aty = line.at.get(1);
        if( aty.equals("void")) {
          s = s.substring(0,s.length()-1);
          handleArgs = handleArgs.substring(0,handleArgs.length()-1);
        } else {
          if( aty.equals("boolean") || aty.equals("int"))
            aty = "";
          else
            aty += ":";
          handleArgs += "o:" + aty + key;
          s += "%0=$"+key;
        }
        handleArgs += ",";
        addLine( new Tokens("public final static String handleMethod_"+key+" = \""+ s + "\";"));
      } else {
        System.out.println("handleAuto meth=" + mname + " not found");
      }
    }
  }
  if( handleArgs.endsWith(","))
    handleArgs = handleArgs.substring(0,handleArgs.length()-1);
  addLine( new Tokens("public final static String handleArgs = \""+ handleArgs + "\";"));
}

void addParts( String s, Vector<Tokens> xtokens) {
  int i = s.indexOf(',');
  while( i>0) {
    xtokens.add( new Tokens( s.substring(0,i)+";"));
    s = s.substring(i+1);
    i = s.indexOf(',');
  }
  if( s.length()>1)
    xtokens.add( new Tokens( s + ";"));
}

void addParts( String s) {
  int i = s.indexOf(',');
  while( i>0) {
    addLine( new Tokens( s.substring(0,i)+";"));
    s = s.substring(i+1);
    i = s.indexOf(',');
  }
  if( s.length()>1)
    addLine( new Tokens( s + ";"));
}

int flowID( String f) {
  int flowid = Parser.find("ARRAY,STREAM,BUFFER,BUFSTR,PACKET",f,0,-1);
  return flowid;
}

private String subFunction( Tokens t, int ie, String pfd) {
  int ib1 = t.find("(");
  int ib2 = t.findBalanced(")",ib1);
  int ic1 = t.find(",",ib1);  if( ic1 <0) ic1 = ib2;
  int ic2 = t.find(",",ic1+1);  if( ic2 <0) ic2 = ib2;
  pfd = pfd.replace("X", t.get(ib1+1,ic1));
  pfd = pfd.replace("Y", t.get(ic1+1,ic2));
  pfd = pfd.replace("Z", t.get(ic2+1,ib2));
  pfd = pfd.replace("F", t.get(0,ie));
  return pfd;
}

void genJ() {
  fn.setExt("java");
  TextFile tf = new TextFile( fn);
  tf.open(2);
  if( verbose)  M.info( "IceJVCC Generating: " + tf.getURL());

  tf.writeln("/**\n  Do NOT edit.\n  This file is generated by ICEJVCC.\n  See "+cfname+".jv for documentation.\n*/");
  indent = 0;
  for( int il=0; il<alines.size(); il++) {
    Tokens t = atoken(il).copyOf();
    boolean isFactory  = t.eqs(4,"CoreFactory");
    // run various checks
    String stack = null;
    // first check for var defns and save tv and tl
    if( match( t, "public static class *")) {
      setClassName( t.get(3));
    } else if( match( t, "public * * (") || match( t, "private * * (")) {
      // get temp variable list (if Tokens is a method)
      tv.clear();
      tl.clear();
      for( int i=4; i<t.len()-2; i++) {
        String vtype = t.get(i++);
        String vname = t.get(i++);
        if( vname.equals("[]")) {
          vtype += "*";
          vname = t.get(i++);
        }
        tv.add( vname, vtype);
      }
    }
    String fitem = t.get(0);
    String decl = isDecl(fitem)? fitem: null;
    String pitem = "";
    for( int i=0; i<t.len(); i++) {
      String item = t.get(i);
      String iten = cvtKeyJ(item);  // may be null
      if( decl!=null && !item.equals(",")) {
        if( i==1 && item.equals("[]")) decl += "*";
        else if( i>=1 && isAlpha(item) && (i<=2 || pitem.equals(","))) {
          tl.add( item, decl);  // save decl in list
        }
      }
      if( stack!=null && isAlpha(item))
        iten = item + "=" + stack + ".stk()";
      if( i==0) {  // remember a leading *_stk object
        if( iten != null && item.endsWith("_stk")) {
          stack = iten;
        }
      }
      if( iten!=null)
        t.rep( i, iten);
      pitem = item;
    }
    if( !t.hasComment("Lang") || t.getComment("Lang").equals("J")) {
      if( t.get(0).startsWith("#")) {
        if( t.get(0).startsWith("#C")) continue;  // skip #C statements
        else if( t.get(0).startsWith("#J")) t.del(0,1);
      } 
      if( t.eqs(0,"forI")) {
        t.rep( // macro substitution: //:forI I<Nn DO  as   for (I=0; I<Nn; I++)
          "for (I=0; I<Nn; I++) {".replace("I",t.get(2)).replace("Nn",t.get(4)));
      }
      int ie = t.find("=");
      if( ie>0 && t.eqs(ie+2,"(")) {
        String func = t.get(ie+1);
        String pfd = (String)tfd.get(func+"_J");
        if( pfd!=null) {
          t = new Tokens( subFunction( t, ie, pfd));
        }
      }
      String s = format(t,'J');
      tf.writeln( s);
      if( isFactory) {
        tf.writeln( "");
        tf.writeln( "public static class JVM extends CORE       {                             public JVM() { setFlow("+flow+"); } }");
        tf.writeln( "public static class CPU extends CoreNative { public native long alloc(); public CPU() { setFlow("+flow+"); } }");
        tf.writeln( "public static class VHS extends CoreNative { public native long alloc(); public VHS() { setFlow("+flow+"); } }");
        tf.writeln( "public static class ICE extends CoreNative { public native long alloc(); public ICE() { setFlow("+flow+"); } }");
        tf.writeln( "");
        indent = 0;
      }
    }
  }
  tf.close();
}

void compileJ() {
  OutputStream  warn = null;
  OutputStream  info = null;
  JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
  String args[] =new String[3];
  args[0] = "-classpath";
  args[1] = Shell.getProperty("java.class.path");
  args[2] = fn.getFullName();
  compiler.run(null, info, warn, args);
}

void genC() {
  fn.setExt("c");
  flowID(flow);
  TextFile tf = new TextFile( fn);
  tf.open(2);
  if( verbose)  M.info( "IceJVCC Generating: " + tf.getURL());

  tf.writeln("/**\n  Do NOT edit.\n  This file is generated by ICEJVCC.\n  See "+cfname+".jv for documentation.\n*/");

  for( int i=0; i<tim.size(); i++) {
    String classTyp = tim.getKey(i);
    String classPkg = (String)tim.get(i);  // dir, like import nxm.widgets.cores * 
    int  ic     = classPkg.indexOf(".core.");
    if( classTyp.equals("Import") && ic>0) {
      tf.writeln( "#include \"" + classPkg.substring(ic+6) + ".c\"");
    }
  }

  if( isFactory) {
    tf.writeln( "");
    tf.writeln( "/** Define Signatures */");
    tf.writeln( "#define CORE_NAME "+cfname);
    tf.writeln( "#define CORE_AREA nxm_"+opt+"_core");
    tf.writeln( "#define CORE_FLOW "+flowID(flow));
    tf.writeln( "#include \"cores/CoreDefs.h\"");
    tf.writeln( "");
    tf.writeln( "#define VERBOSE " + Defines.getS("VERBOSE"));
    tf.writeln( "#define NP " + Defines.getS("NP"));
    tf.writeln( "#define AW " + Defines.getS("AW"));
    tf.writeln( "#define BW " + Defines.getS("BW"));
    tf.writeln( "#define CW " + Defines.getS("CW"));
  } else if( isInterface) {
    tf.writeln( "#ifndef _"+cfname+"_");
    tf.writeln( "#include \"cores/icedefs.h\"");
  } else {
    tf.writeln( "#ifndef _"+cfname+"_");
    tf.writeln( "#include \"cores/CoreDefs.h\"");
  }

  boolean hasPoll      = false;
  for( int i=0; i<tp.size(); i++) {
    String name = tp.getKey(i);
    String type = (String)tp.get(i);
    boolean needsP = false;
    boolean hasP = type.startsWith("(");
    boolean hasQ = type.startsWith("\"");
    for( int j=0; j<type.length(); j++)
      needsP |= ("<.+-*/%".indexOf(type.charAt(j)) >= 0);
    if( needsP && !hasP && !hasQ)
      type = "(" + type + ")";
    tf.writeln( "#define " + name + " " + type);
  }

  tf.writeln( "");
  for( int i=0; i<tig.size(); i++) {
    String name = tig.getKey(i);
    int is = name.indexOf( ' ');
    String type = name.substring( 0,is);
    name = name.substring(is+1);
    String value = (String) tig.get( i);
    tf.writeln( "static " +  cvtKeyC(type) + " " + name + "[] = " + value + ";");
  }
  // copy #C preprocessor statements to the C file
  for( int i=0; i<tpp.size(); i++) {
    Tokens tokens = (Tokens)tpp.get(i);
    if( tokens.eqs(0,"#C"))
      tf.writeln( tokens.getRest(1));
  }
  tf.writeln( "");
  if( isInterface) {
    tf.writeln( "#define _"+cfname+"_");
    tf.writeln( "#endif");
    tf.close();
    return;
  } else {
    tf.writeln( "/** Define CORE Plan Handles */");
  }
  for( int j=0; j<tgs.size(); j++) {
    String listTypes = "";
    setClassName( tgs.getKey(j));  // read j_th class (cName) which has TG matching tgs.get(j)
    if( tg.size()!=0) {            // generate typedef if non-empty plan
      tf.writeln( "typedef struct {");
      if( isCore) tf.writeln( "  HALO halo;");
      String classname = cfname.equals(cName) ? cName : cfname+"_"+cName;
      for( int i=0; i<tgp.size(); i++) {
        String name = tgp.getKey(i);
        String type = cvtKeyC( (String)tgp.get(i)).replace(".CORE","*");
        tf.writeln( "  " + type + " " + name + ";");
        String jtype = cvtKeyJ( (String)tgp.get(i));
        listTypes += jtype.charAt(0);
      }
      for( int i=0; i<tg.size(); i++) {
        String name = tg.getKey(i);
        if( !name.startsWith("_")) {
          String type = cvtKeyC( (String)tg.get(i)).replace(".CORE","*");
          tf.writeln( "  " + type + " " + name + ";");
          String jtype = cvtKeyJ( (String)tg.get(i));
          listTypes += jtype.charAt(0);
        }
      }
      tf.writeln( "} " + classname + ";");
      if( !isFactory || !cName.equals( cfname)) {
        genUpload( tf);
      }
    }
  }

  for( int im=0; im<tm.size(); im++) {
    String method = tm.getKey(im);
    int i1 = Convert.o2l(tm.get(im));
    int i2 = findStopCurlyFor(i1);
    if( !method.endsWith("CLASS")) { // this finds class methods and generates code
      String mName = tm.getKey(im);
      mName = mName.substring( mName.lastIndexOf("_")+1);
      if( mName.equals("poll")) 
        hasPoll = true;
      Tokens tokens = atoken(i1);
      tokens = makeMethodC( tokens, mName);
      isRefCnt = isHandled;

      tf.writeln( "");
      indent = 0;
      String s = format(tokens,'C');
      tf.writeln( s);
      if( isNew) {
        tf.writeln( "  " + cfname+"_"+cName + "* plan=zalloc(sizeof("+cfname+"_"+cName+"));");
      } 
      if( isProcess) {
        for( int ig=0; ig<tg.size(); ig++) {
          String name = tg.getKey(ig);
          String type = cvtKeyC( (String)tg.get(ig));
          if( autolocal && (isUC( type) || type.endsWith("*"))) {
            tf.writeln( "  " + type + " " + name + " = plan->"+name+";");
            tl.add( name, type);  // save declaration in tl
          }
        }
      }

      for( int i=i1+1; i<=i2; i++) {
        tokens = atoken( i);
        if( (!tokens.hasComment("Lang") || tokens.getComment("Lang").equals("C")) && !tokens.hasComment("noC")) {
          tokens = makeSubsC( tokens);
          s = format(tokens,'C');
          if( isCore && tokens.eqs(0,"return")) {
            if( curMethod.equals("open")) 
              tf.writeln( "  "+cfname+"_upload (plan);");
            if( curMethod.equals("close")) 
              tf.writeln( "  HW_push(plan,HW_CLOSE);");
          }
          boolean uvars = tokens.eqs(0,"upDate");
          boolean gvars = tokens.eqs(0,"getVars");
          boolean pvars = tokens.eqs(0,"putVars");
          if( uvars || gvars || pvars) {
            String list  = tokens.get(2);
            list = list.substring(1,list.length()-1);
            Parser p = new Parser( list);
            s = "  if (!HW_isLocal(plan)) { HW_push(plan,HW_PREP);  ";
            for( int iv=1; iv<=p.elements(); iv++) {
              String name = p.get(iv);
              int index = tg.find(name);
              String type = cvtKeyJ( (String)tg.get(index));
              char ltype = loadType(cvtKeyC((String)tg.get(index)));
              if( type==null)
                 M.error( "Unknown parameter in upDate() call: " + name);
              TypeDef td = typeDef( type);
              String ctype = (td!=null) ? td.v : type;
              int setArray = tgm.findKey(name+"_setArray")>=0 ? 1 : 0;
              if( gvars) {
                if( isUC( type))
                  s += "HW_unloadObj(plan,"+index+",&plan->"+name+"); ";
                else if( type.endsWith( "[]"))
                  s += "HW_unloadBuf(plan,"+index+",&plan->"+name+"); ";
                else if( type.charAt(0)=='f')
                  s += "HW_unloadFlt(plan,"+index+",&plan->"+name+"); ";
                else if( type.charAt(0)=='d')
                  s += "HW_unloadDbl(plan,"+index+",&plan->"+name+"); ";
                else if( td.bits>32)
                  s += "HW_unloadInt8(plan,"+index+",&plan->"+name+"); ";
                else
                  s += "HW_unloadInt(plan,"+index+",&plan->"+name+"); ";
              }
              if( uvars || pvars) {
                s += "HW_loadAddr(plan,"+index+");";
                if( isUC( type))
                  s += "HW_loadObj(plan,"+ctype+"_upload(plan->"+name+")); ";
                else if( type.endsWith( "[]"))
                  s += "HW_loadBuf(plan,plan->"+name+",'"+ltype+"',"+setArray+"); ";
                else if( type.charAt(0)=='f')
                  s += "HW_loadFlt(plan,plan->"+name+"); ";
                else if( type.charAt(0)=='d')
                  s += "HW_loadDbl(plan,plan->"+name+"); ";
                else if( td.bits>32)
                  s += "HW_loadInt8(plan,plan->"+name+"); ";
                else
                  s += "HW_loadInt(plan,plan->"+name+"); ";
              }
            }
            s += " HW_push(plan,HW_UPD); }";
          }
          if( isNew && indent==0) {
            tf.writeln( "  return plan;");
          }
          tf.writeln( s);
          if( indent==0)
            break;
        }
      }
      isRefCnt = false;
    } else {
      setClassNameAt( i1); 

      if( cName.equals( cfname) && isFactory) {
        tf.writeln( "");
        tf.writeln( "/** CORE Code */");
        tf.writeln( "");
        tf.writeln( "#include \"cores/CoreHandles.h\"");
        tf.writeln( "");
        tf.writeln( "void* "+cfname+"_alloc (char *config) {");
        tf.writeln( "  " + cfname + "* plan = " + cfname + "_plan();");
        tf.writeln( "  if (plan==NULL) return NULL;");
        tf.writeln( "  HW_alloc(plan,config);");
        tf.writeln( "  return (void*)plan;");
        tf.writeln( "}");
        tf.writeln( "");
        if( tm.findKey( cfname+"_init")<0) {
          tf.writeln( "int_4 "+cfname+"_init ("+cfname+"* plan) {");
          tf.writeln( "  return 0;");
          tf.writeln( "}");
          tf.writeln( "");
        }
        genUpload( tf);
      }
    }
  }

  if( isFactory) {
    boolean mc = Defines.getL("MC")!=0;
    if( !hasPoll) {
      tf.writeln( "");
      tf.writeln( "int_4 " + cfname + "_poll ("+cfname+"* plan) { return 0; }");
    }

    tf.writeln( "");
    tf.writeln( "int_4 " + cfname + "_free ("+cfname+"* plan) {");
    tf.writeln( "  HW_free(plan);");
    tf.writeln( "  free(plan);");
    tf.writeln( "}");
    tf.writeln( "");
    if( !mc) {
      tf.writeln( cfname + "* " + cfname + "_subCore (HALO* halo, int_4 scid) {");
      tf.writeln( "  " + cfname + "* plan = " + cfname + "_plan();");
      tf.writeln( "  if (plan==NULL) return NULL;");
      tf.writeln( "  plan->halo.impl=halo->impl;");
      tf.writeln( "  plan->halo.flow=halo->flow;");
      tf.writeln( "  plan->halo.fmts=halo->fmts;");
      tf.writeln( "  plan->halo.flgs=halo->flgs;");
      tf.writeln( "  plan->halo.mcid=halo->mcid;");
      tf.writeln( "  plan->halo.scid=scid;");
      tf.writeln( "  plan->halo.ph=halo->ph;");
      tf.writeln( "  "+cfname+"_init(plan);");
      tf.writeln( "  return plan;");
      tf.writeln( "}");
    }
    tf.writeln( "#undef CORE_NAME");
    tf.writeln( "#undef CORE_AREA");
    tf.writeln( "#undef CORE_FLOW");
    tf.writeln( "#undef VERBOSE");
    tf.writeln( "#undef AW");
    tf.writeln( "#undef BW");
    tf.writeln( "#undef CW");
    tf.writeln( "#undef NP");
  }
  for( int i=0; i<tp.size(); i++) {
    String name = tp.getKey(i);
    tf.writeln( "#undef " + name);
  }
  if( !isFactory) {
    tf.writeln( "#define _"+cfname+"_");
    tf.writeln( "#endif");
  }
  tf.close();
}


}
