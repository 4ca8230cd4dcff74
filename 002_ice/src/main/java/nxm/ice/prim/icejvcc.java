package nxm.ice.prim;
import java.io.OutputStream;
import java.util.Vector;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;

/** The IceJvcc converts JV core sources to Java, C and Verilog */
public class icejvcc extends Primitive implements AsciiMap {
	//-------------- Tables and Defines ---------------
	final int MAXIDEP=1,MINODEP=2,SIGPIPE=4;
	/**
	 * FLOW_ values follow the order of names in flowList, as BC values follow bcList.
	 */
	final int FLOW_ARRAY=0,FLOW_STREAM=1,FLOW_BUFFER=2,FLOW_BUFSTR=3,FLOW_PACKET=4;
	final String flowList="ARRAY,STREAM,BUFFER,BUFSTR,PACKET";
	final int BCIO=0,BCI=1,BCO=2,BCIIO=3,BCIOO=4,BCIIOO=5;
	final String bcList="BCIO,BCI,BCO,BCIIO,BCIOO,BCIIOO";

	KeyVector tc,tig,tg,tgs,tgp,tgps,tgm,tgms,tgn,tgns,
		tsc,tv,tvp,tl,tm,tp,tdep,tac,tfd,tfq,tfqs,tpp,tim;
	FileName fn;
	String cfname=null,impl="NONE",flow="ARRAY",genLC=null,opt="ice";
	int indent,debugN,vxdelay,vodelay,tmpno,pipeMode;
	boolean dbgobf,dbgcnt,dbgdep,debug,autolocal,oldDep;
	Vector<Line> alines=new Vector<Line>();

	/** Block comment settings */
	String traceVector=null,testVector=null,fifoResets=null,processWrapper=null;
	/** Function Calls to Cores... */
	Table Funcs=nTab("{NONE=0,STARTMETHOD=11,CONTINUE=12,BREAK=13,RETURN=14,"+
		"SETVAR=21,SETVARI=22,SETACC=23,PRINT=24,"+
		"IF=31,ENDIF=32,IFELSE=33,ELSEIF=34,ENDIFE=35,"+
		"WHILE=41,ENDWHILE=42,DOWHILE=43,ENDDOWHILE=44,FOR=45,ENDFOR=46,FORI=47,ENDFORI=48,"+
		"DMA_B2B=51,DMA_B2R=52,DMA_R2B=53,DMA_R2R=54,DMA_SYNC=55,DMA_B2S=56,DMA_S2B=57,"+
		"GENFOR=61,GENFORP=62,"+
		"OTHER=99}");

	/** Generator Defines */
	Table Defines=nTab("{FLOW=ARRAY,BUFCFG=BCIO,IOCLKS=1,SELFPACE=0,PIPE=-1,"
		+ "AUTOLOCAL=0,MC=0,CW=6,AW=16,NP=1,BW=NP*32,"
		+ "MBW=256,IBW=BW,IFMT=FRAW,OBW=BW,OFMT=FRAW,"
		+ "PIBW=IBW,POBW=OBW,VERBOSE=0,DBGBW=32,DBGBD=10,OKR=IKR}");
	/** Reserved Key Words */
	Table ResKey=nTab("{clks,clk,clk2,rst,T,F,T8,F8}");
	/** Type Conversions */
	Table TcvtKey=new Table(2,64);
	/** Centrally allocated Add's to var list */
	String cvars=",c_rd,c_wr,c_addr,c_rbus,c_wbus,si_rok,si_ren,si_rsel,si_rbus,"
		+ "so_wok,so_wen,so_wsel,so_wbus,bi_rd,bi_adr,bi_bus,bo_wr,bo_adr,bo_bus,"
		+ "sip_rok,sip_ren,sip_rbus,sop_wok,sop_wen,sop_wbus";
	/** List of Heirerchial Types */
	String gvars=",c,s,si,so,bi,bo,sip,sop,";
	String svars=",,";
	String noDefs=",gint,byte,short,int,long,float,double,";
	String flowKeys=",if,else,while,for,";

	String cType="Class"; // Core, Class, Interface,

	boolean isCore,isComponent,isInterface,isNew,isOpen,
		isProcess,isHandled,isTypeDef,isRefCnt,isFactory,isClose;
	String curMethod="none",curClass="none",curFile="none";
	String cName=null;
	String acName;
	String[] genvars=new String[5],genfuncs=new String[5]; 

	/** Entry Point */
	public int open() {
		String sfn=MA.getCS("IN");
		// Optimization Folder taken from the package name
		if(sfn.startsWith("nxm.")) {
			// "nxm.ice.core.Foo" gives opt "ice".
			int i=sfn.indexOf('.',4);
			opt=sfn.substring(4,i);
		}
		opt=MA.getCS("/OPT",opt);
		// A bare name goes into the core package, e.g. "Foo" with opt "ice" becomes
		// "nxm.ice.core.Foo".
		if(!sfn.startsWith("/") && !sfn.startsWith("nxm.")) sfn="nxm."+opt+".core."+sfn;
		fn=new FileName(sfn,true);
		curFile=sfn;
		debugN=MA.getL("/DEBUGN");
		debug=MA.getState("/DEBUG");
		dbgobf=MA.getState("/OBF"); dbgcnt=MA.getState("/CNT");
		oldDep=MA.getState("/OLDDEP"); dbgdep=MA.getState("/DBGDEP");
		loadTypeDefs();	writeTypeDefs();	loadCoreFuncs();
		if(loadJV()) {
			genJ(); compileJ(); genC(); genV();
		}
		return 9;
	}

	private class TypeDef {
		String key,n,j,c,v,s,sv; int refcnt=0; int bits;
		KeyVector skv=null;
		public TypeDef(String key, String n, String j, String c, String v, String s) {
			this.key=key; this.n=n; this.j=j; this.c=c; this.v=v; this.s=s;
			int openBracket=v.indexOf('['); int colon=v.indexOf(':');
			// A '[' at index 0 is ignored. "x[15:0]" gives 16 bits, and bits stays 0 without a
			// "[n:" part.
			if(openBracket>0 && colon>openBracket) {
				String sbits=v.substring(openBracket+1, colon); bits=Convert.s2l(sbits)+1;
			}
			if(s==null) return;
			sv=s; Tokens t=new Tokens(s); skv=new KeyVector(); String type="none";
			// The first and last tokens are skipped. The token at the start or after each ';' is a
			// field type, and later alphabetic tokens are fields of that type.
			for(int i=1;i<t.len()-1;i++) {
				String name=t.get(i);
				if(i==1 || t.eqs(i-1,";")) type=name; else
				if(isAlpha(name)) 
					skv.put(name,type);
			}
		}
		@Override
		public String toString() {
			String str=null;
			// A typedef is written only for a struct, or when the key differs from its Verilog
			// type and from that type plus "_stk". Otherwise null is returned and the caller skips
			// it.
			if(!key.equals(v) && !key.equals(v+"_stk") || s!=null) {
				if(s==null) str="typedef "+fsubsV(v)+" "+key+";";
				else str="typedef struct packed "+sv+" "+key+";";
			}
			return str;
		}
	}
	private TypeDef typeDef(String item) {
		while(item.endsWith("*")) item=item.substring(0,item.length()-1);
		while(item.endsWith("[]")) item=item.substring(0,item.length()-2);
		return (TypeDef)TcvtKey.get(item);
	}
	void addTypeDef(String line) {
		Parser p=new Parser(line);
		String type=p.get(1),typeN=p.get(2),typeJ=p.get(3),typeC=p.get(4),typeV=p.get(5),typeS=null;
		if(p.elements()>5) typeS=p.get(6);
		TcvtKey.put(type,new TypeDef(type,typeN,typeJ,typeC,typeV,typeS));
		if(debug) System.out.println("Types: "+line);
		// Upper-case types also get a "_stk" entry whose C type has its '*' removed.
		if(!isUC(type)) return;
		type=type+"_stk"; typeC=typeC.replace("*","");
		TcvtKey.put(type,new TypeDef(type,typeN,typeJ,typeC,typeV,typeS)); //stack version
	}
	void loadTypeDefs() {
		TextFile tf=new TextFile("nxm.ice.inc.CoreTypes.lst");
		tf.open(1); String line;
		while((line=tf.readProper())!=null) addTypeDef(line);
		tf.close();
	}
	void writeTypeDefs() {
		TextFile tf=new TextFile("nxm.ice.code.soc.lib.coretypes.h");
		tf.open(2); tf.writeln("/* Auto generated by ICEJVCC from CoreTypes.lst */");
		tf.writeln("localparam IPW=16,FPW=32,DPW=64,BPW=64;");
		String[] keys=TcvtKey.getKeys();
		for(int i=0;i<keys.length;i++) {
			TypeDef td=typeDef(keys[i]);
			// noDefs is comma-wrapped so only whole type names match.
			if(isSub(keys[i],noDefs)) continue;
			String line=td.toString(); 
 			if(line!=null) tf.writeln(line);
 		}
		tf.close();
	}
	// ---------------------- CoreDebug Functions ------------------------
	void addCoreFunc(String line) {
		Parser p=new Parser(line);
		String type=p.get(1);
		tfd.add(type,null); //register it...
		for(int i=2;i<=p.elements();i++) {
			String param=p.get(i);
			// The first character of a parameter is the key suffix, the second is skipped, and the
			// rest is the value.
			tfd.add(type+"_"+param.charAt(0),param.substring(2));
		}
	}
	void loadCoreFuncs() {
		tfd=new KeyVector();
		TextFile tf=new TextFile("nxm.ice.inc.CoreFunctions.lst");
		tf.open(1); String line;
		while((line=tf.readProper())!=null) addCoreFunc(line);
		tf.close();
	}

	//---------------------------- End of Setup --------------------------------
	/** Read and Merge Code Lines */
	boolean loadJV() {
		fn.setExt("jv");
		TextFile tf=new TextFile(fn);
		tf.open(1);
		if(!tf.isOpen) return false;
		if(verbose) M.info("IceJVCC Loading: "+tf.getURL());
		Vector<String> lines=new Vector<String>();
		Vector<Tokens> dtokens=new Vector<Tokens>(),ftokens=new Vector<Tokens>();
		for(;;) {
			String line="",s,comm=null;
			boolean rok=true,term=false;
			int ic=0,jc=0,ds=0;
			for(;;) {
				s=tf.read();
				if(s==null) { rok=false; break; }
				if((ds=s.indexOf("//"))>=0) { comm=s.substring(ds); s=s.substring(0, ds); }
				// A line holding only a comment drops it, so it is not glued onto the next
				// statement.
				s=s.trim(); if(s.length()==0 && ds>=0) comm=null;
				if(line.length()>0) line=line+" ";
				line=line+s;
				ic = line.indexOf("/*");
				jc = line.indexOf("*/");
				// && binds tighter than ||, so a trailing "{" ends a statement except after "=",
				// where an initialiser list continues.
				term = line.endsWith(";") || line.endsWith("}") || line.startsWith("#") ||
					line.endsWith("{") && !line.replace(" ", "").endsWith("={");
				if(jc>=0) parseBlockComment(line);
				if((ic<0)?(countParen(line)>0 || !term):(jc<0)) continue; //line not complete
				break;
			}
			// At end of file a partly gathered statement is dropped.
			if(!rok) break;
			// strip C Style block comments
			if (ic >= 0 && jc >= 0) {
				line = line.substring(0, ic) + line.substring(jc + 2);
				line = line.trim();
			}
			int ls;
			// Each piece split off gets the statement's trailing comment appended.
			while((ls=lineSplit(line))>0) { //break multiple lines up
				if(comm==null) lines.add(line.substring(0,ls));
				else lines.add(line.substring(0, ls) + " " + comm);
				for (; ls<line.length() && line.charAt(ls)==' ';ls++) ; // skip spaces
				line=line.substring(ls);
			}
			if(line.length()>0) {
				if(comm==null) lines.add(line);
				else lines.add(line+" "+comm);
			}
		}
		tf.close();
		int j,nl=lines.size();
		tc=new KeyVector(); tsc=new KeyVector(); tv=new KeyVector();
		tl=new KeyVector(); tm=new KeyVector(); tp=new KeyVector(); tac=new KeyVector();
		tdep=new KeyVector(); tvp=new KeyVector(); tig=new KeyVector();
		tpp=new KeyVector(); tgs=new KeyVector(); tgps=new KeyVector(); 
		tgms=new KeyVector(); tfqs=new KeyVector(); tgns=new KeyVector();
		tim=new KeyVector(); tim.add("Lib","nxm.ice.lib.CoreComponent");
		tim.add("File",curFile);
		boolean isFor=false;
		int ncurly=0,gcurly=-1;
		for(int i=0;i<nl;i++) {
			String line=lines.get(i);
			Tokens tokens=new Tokens(line);
			int icurly=countCurlys(tokens);
			line=tokens.toString();
			int id=alines.size();
			String fitem=tokens.get(0);
			boolean isDecl=isDecl(fitem);
			// capture special case for
			if(fitem.equals("for") && tokens.eqs(3, ":")) {
				fitem="forI"; tokens.rep(0, fitem);
			}
			// --------- Add Declaration Statements...--------------
			if (isProcess && !isDecl && dtokens.size()>0) {
				for(j=0;j<dtokens.size();j++) addLine(dtokens.get(j));
				dtokens.clear();
			}
			// Saved for-loop incrementers are added before this closing brace, so they run at the
			// end of each pass of the while that replaced the for.
			if(isHandled && isFor && line.equals("}")) {
				// when we close the nested while loop, then close the outer for as well...
				int ic1=findStartCurlyFor(id); //start of the nested while imediate statement 
				// check ahead to be sure we have a while...
				if(atoken(ic1).eqs(0,"while")) {	
					for(j=0;j<ftokens.size();j++) addLine(ftokens.get(j));
					ftokens.clear(); isFor=false;
				}
			}
			// ----------------- parse out assignments -------------------
			int deq=line.indexOf('=');
			// Initialisers are split off process declarations. With space-separated tokens, "int a
			// = 1 , b = 2 ;" leaves "int a , b ;" here and queues "a = 1 ;" and "b = 2 ;" in
			// dtokens.
			if(isProcess && isDecl && deq>0) {
				while(deq>0) {
					int d1=line.lastIndexOf(' ',deq-2),d2=line.indexOf(',',deq);
					if(d2<0) d2=line.length()-1;
					dtokens.add(new Tokens(line.substring(d1+1,d2)+";"));
					line=line.substring(0,deq-1)+line.substring(d2-1);
					deq=line.indexOf('=');
				}
				tokens=new Tokens(line);
			}
			// ------------------ Deal with For Loops - Change Syntax to While
			if(isHandled && fitem.equals("for") && tokens.eqs(-1,"{") && !tokens.eqs(4,":") && !tokens.hasComment("Unroll")) {
				// The first ';' ends the initialiser and the last ';' before the last ')' starts
				// the incrementer. The text between them becomes the while condition.
				int f0=line.indexOf('('),f1=line.indexOf(';');
				addParts(line.substring(f0+1,f1)); //add these parts to access etc...
				int f3=line.lastIndexOf(')'),f2=line.lastIndexOf(';',f3);
				addParts(line.substring(f2+1,f3),ftokens); // these are incrementers... added at the end...
				line="while ("+line.substring(f1+1,f2)+") {";
				if(tokens.comment!=null) line=line+" "+tokens.comment;
				tokens=new Tokens(line); isFor=true;
			 }
			// --------------- Expand braceless if, for, while ------------------------
			int ifk=isSubIndex(fitem,flowKeys);
			if(isHandled && ifk>=0 && tokens.indexOf("{")<0) {
				String acomm=tokens.comment==null?"":" // "+tokens.comment;
				int rp=indexOfRParen(line);
				// 3 and 8 are the offsets of ",else" and ",while" in flowKeys, so reordering that
				// list changes these tests.
				if(ifk==8 && rp==line.length()-2) {
					// A braceless while whose ')' is followed by one last character closes a
					// do-while, so it is joined onto the previous line instead of added.
					atoken(id-1).app(tokens.toString()); continue;}
				else if(ifk==3 && !tokens.eqs(1, "if")) {
					addLine(new Tokens("else { ")); addLine(new Tokens(line.substring(5)+acomm));
					tokens=new Tokens("}");
				}
				else {
					addLine(new Tokens(line.substring(0,rp)+" { " )); addLine(new Tokens(line.substring(rp)+acomm));
					tokens=new Tokens("}");
				}
			}
			//---------------------- Non-Declaration Items -------------------------------
			int etag=tokens.find("enum");
			if(etag>0) addEnumeration(tokens,etag,-2);
			int emsk=tokens.find("emsk");
			if(emsk>0) addEnumeration(tokens,emsk,0);
			addLine(tokens);
			boolean isClass=false;
			if(match(tokens,"public class *") && cfname==null) cfname=tokens.get(2);
			// Patterns run from most to least specific. The CoreFactory and static forms must stay
			// ahead of "public class *", and "public static * * (" ahead of "public * * (".
			if(match(tokens,"public interface * ")) {
				cfname = tokens.get(2); addClass("Interface", id);
				isInterface=true; isClass=true;
			} else if(match(tokens,"public class * extends CoreFactory")) {
				cfname = tokens.get(2); addClass("CoreFactory", id);
				isFactory=true; isClass=true;
			} else if(match(tokens,"public static class * extends *")) {
					curClass = tokens.get(3); addClass(curClass, id); isClass=true; //skip extends
			} else if(match(tokens,"public static class *")) {
					curClass = tokens.get(3); addClass(curClass, id); isClass=true;
			} else if(match(tokens,"public class *")) {
				curClass = tokens.get(2); addClass(curClass, id); isClass=true;
			} else if(match(tokens,"public "+curClass+" (")) {
				setCurrentMethod("new"); addMethod(curMethod, id); 
			} else if(match(tokens,"public static * * (")) {
				setCurrentMethod(tokens.get(3)); addMethod(curMethod, id);
			} else if(match(tokens,"public * * (")) {
				setCurrentMethod(tokens.get(2)); addMethod(curMethod, id);
			} else if(match(tokens,"private * * (")) {
				setCurrentMethod(tokens.get(2)); addMethod(curMethod, id);
			} else if(match(tokens,"import * ")) {
				checkImport(tokens.get(1));
			} else if(match(tokens,"public final static String handleAuto")) {
				addHandleAuto(tokens.get(6,-1));
			} else if(ncurly==2 && tokens.get(0).startsWith("#")) { //compiler direct
				tpp.add("Direct",tokens);
			} else if(ncurly==gcurly && tokens.len()>2 && (tokens.indexOf("(")<0 || tokens.indexOf("=")>0)) addGlobals(tokens);
			if(match(tokens,"* = new * ") && (isNew || isOpen)) tgn.add(fitem,tokens); //catch new statements
			// Depth is updated after the matches above, so they see the depth before this line's
			// braces. A "{}" on one line nets to zero.
			ncurly+=icurly; // set before curly's cause we want to catch {} on same line...
			if(isClass) gcurly=ncurly; // set gcurly to ncurly next line
			if(ncurly<gcurly) { // end of class
				gcurly=ncurly; // this could also be an exit of a { inside class
			}
		}  // main loop
		// These are read only after every line is processed, so a define anywhere in the file
		// applies.
		flow=Defines.getS("FLOW");
		autolocal=Defines.getState("AUTOLOCAL");
		if(debug) { System.out.println("TC"); tc.dump(); }
		if(debug) { System.out.println("TG"); tg.dump(); }
		if(debug) { System.out.println("TM"); tm.dump(); }
		return true;
	}
	/** Replaces an enum/emsk statement with numbered constants taken from its list definition */
	public void addEnumeration(Tokens t,int etag,int offset) {
		// t has the enumerated states...
		String name = t.get(etag+2);
		String prefix = t.get(etag+4);
		prefix = prefix.substring(1,prefix.length() - 1);
		// find definition
		for(int l=alines.size()-1;l>0;l--) {
			Tokens tl=(alines.get(l)).at;
			int dtag=tl.find(name);
			if(dtag > 0 && tl.eqs(dtag+1,"=")) {
				String s = t.get(0,etag);
				// add all stages...
				String list = tl.get(dtag+2); // the list definition
				list = list.substring(1,list.length() - 1);
				String uplist=list.toUpperCase();
				int index=1;
				// An enum (offset -2) starts at 1, or at 0 after a leading NONE or OFF, or at -1
				// after ALL or AUTO. An emsk starts at the given offset. "{Off,Lo,Hi}" with prefix
				// "M_" gives "M_Off = 0 , M_Lo = 1 , M_Hi = 2 ;".
				if(offset!=-2) index=offset;
				else {
					if(uplist.startsWith("NONE,")) index=0;
					else if(uplist.startsWith("OFF,")) index=0;
					else if(uplist.startsWith("ALL,")) index=-1;
					else if(uplist.startsWith("AUTO,")) index=-1;
				}
				Parser p=new Parser(list,true);
				for(int i=1;i<=p.elements();i++) {
					String vname=p.get(i);
					// Empty list entries take no number.
					if(vname.length()>0) {
						s=s+" "+prefix+vname+" = "+index;
						s=s+(i<p.elements()?" ,":" ;");
						index++;
					}
				}
				t.rep(s);
				return;
			}
		}
		System.out.println("Problem finding enum name for " + name);
	}

	/** Returns the {...} block assigned to keyword, or null if missing or negated by a ! before the = */
	String parseBlockComment(String s, String keyword) {
		int p0=s.indexOf(keyword);
		if(p0<0) return null;
		int p1=s.indexOf('{',p0);
		if(p1<0) return null;
		int p2=s.indexOf('}',p0);
		if(p2<0) return null;
		// The '=' must sit between the keyword and the '{', and a '!' before it disables the
		// setting. "testVector={a}" yields "{a}", while "testVector!={a}" yields null.
		int c0=s.indexOf('=',p0);
		if(c0>=0 && c0<=p1) {
			int c1=s.indexOf('!',p0);
			if(c1>0 && c1<c0) return null;
			return s.substring(p1,p2+1);
		}
		return null;
	}

	/** Picks up settings given in block comments */
	void parseBlockComment(String s) {
		String ks=parseBlockComment(s,"fifoResets");
		if(ks!=null) fifoResets=ks;
		ks=parseBlockComment(s,"testVector");
		if(ks!=null) testVector=ks;
		ks=parseBlockComment(s,"traceVector");
		if(ks!=null) traceVector=ks;
		ks=parseBlockComment(s,"processWrapper");
		if(ks!=null) processWrapper=ks;
	}

/**
  The icejvcc Primitive translates .jv source code to .java and .c output files.
*/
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
        for( int j=1; j<=val.length(); j++) {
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
    tf.writeln( "#define VERBOSE (" + Defines.getS("VERBOSE") + ")");
    tf.writeln( "#define NP (" + Defines.getS("NP") + ")");
    tf.writeln( "#define AW (" + Defines.getS("AW") + ")");
    tf.writeln( "#define BW (" + Defines.getS("BW") + ")");
    tf.writeln( "#define CW (" + Defines.getS("CW") + ")");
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
              if( index<0) M.error( "Unknown parameter in upDate() call: " + name);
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
    tf.writeln( "  return 0;");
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

/** Hardware Configuration */
  /** Generate the Verilog */
  void genV()
  {
    String s2;

    int flowid = flowID(flow);
    pipeMode = Defines.getL("PIPE");
    String sig = cfname.toUpperCase().substring(0, Math.min(4, cfname.length()));

    fn.setExt("sv");
    TextFile tf = new TextFile(fn);
    tf.open(2);
    if (verbose) M.info("IceJVCC Generating: " + tf.getURL());
    tf.writeln("/**\n  Do NOT edit.\n  This file is generated by ICEJVCC.\n  See "+cfname+".jv for documentation.\n*/");

    int imp = tm.findKey(cfname + "_process");
    if (!isInterface && imp >= 0)
    {
      tf.writeln(""); 
      tf.writeln("import CORE_types::*;");

	  tf.writeln("package "+cfname+"_types;");
	  tf.writeln("import CORE_types::*;");

      // TypeDefs from globals and members
      for(int j=0; j<tgs.size(); j++) 
      {
          String cname = tgs.getKey(j);
          setClassName(cname);
	      if (tg.size() > 64) System.out.println("Too may globals="+tg.size()+" for class="+cname);
	      else if (tg.size() > 60) System.out.println("Almost too may globals="+tg.size()+" for class="+cname);
          if (isTypeDef && tg.size() != 0) {
              tf.writeln("typedef struct packed {");
	          for (int i = 0; i < tg.size(); i++) { 
                String name = tg.getKey(i);
                String type = ((String) tg.get(i));
                tf.writeln("  " + type + " " + name + ";");
              }
              tf.writeln("} "+cName+";");
          }
       }
 	  tf.writeln("endpackage");
 	  tf.writeln("import "+cfname+"_types::*;");

      // Classes
      tf.writeln(""); for (int ic = 0; ic < tc.size(); ic++) {
        String cname = tc.getKey(ic); int classStart = Convert.o2l(tc.get(ic)); int classEnd = findStopCurlyFor(classStart);
        setClassName(cname);

        Line line = aline(classStart); Tokens tokens = line.at; loopInits = "";
        String s = null;
        if (isCore || isComponent)
        {
          makeClassV(line, classStart);
          boolean inUse = false; ilProc = classStart;
          for (int i = classStart + 1; i < classEnd; i++)
          {
            line = aline(i); String extv = line.getComment("extv"); if (extv != null) 
            {
              if (debug) System.out.println("Process extv="+extv);
              if (debug) System.out.println("  In: "+line.at);
              String extn=extv,exta=null; int ies=extv.indexOf(';'); if (ies>=0) { exta=extv.substring(ies+1); extn=extv.substring(0,ies); }
              if (exta != null) exta = exta.replace(",", " , ");
              int ib1 = line.at.find("(",0), ib2=line.at.find(")",0);
              if (ib1 > 0) line.at.appc(ib1-1, extn); if (ib2 > 0 && exta != null) line.at.pre(ib2, ", "+exta);
              if (debug) System.out.println(" Out: "+line.at);
            }
            if (line.method != null)
            {
              String mname = line.method;
              boolean isCons = mname.endsWith("_new");
              setCurrentMethod(mname);
              inUse = (isProcess || isHandled) && !isNew && !isCons;
              if (inUse) makeMethodV(line, i);
            }
            else if (inUse && !line.hasComment("noV"))
            {
              makeSubsV(line, i);
              if (line.isFunc("endMethod")) inUse = false;
            }
          }
          pipeLine(classStart, classEnd);

          // ending
          indent = 0; int methodIndex = 0; int nsets = tg.size(); int lines = nut; 
          boolean mc = Defines.getL("MC") != 0; boolean handleSets  = false;
          int tvs = (testVector != null) ? 72: 8;
          String ikr = (flowid==4)?"16":(flowid==3)?"16":"4"; ikr=Defines.getS("IKR",ikr); Defines.remove("IKR");
          String okr = (flowid==4)?"16":(flowid==3)?"16":"4"; okr=Defines.getS("OKR",okr); Defines.remove("OKR");
          if (isCore)
          {
            methodIndex = tm.findKey(acName+"_open");
            tf.writeln("module " + cName + "_core #(" + "PORT=1, IOBW=64, OIBW=IOBW, IKR="+ikr+", OKR="+okr+", PBW=32, PKR=1) (");
            tf.writeln("  input[1:0] s_clks, input s_rst, input s_cs, input[31:0] s_addr,");
            tf.writeln("                     input s_wr, input[31:0] s_wrbus, input s_rd, output[31:0] s_rdbus, output s_ack,");
            tf.writeln("  input[3:0] io_clk, output i_rdy, input i_ena, input[7:0] i_sel, input[IOBW-1:0] i_bus,");
            tf.writeln("                     output o_rdy, input o_ena, output[7:0] o_sel, output[OIBW-1:0] o_bus,");
            if (flowid==4) tf.writeln("                     output pi_rdy, input pi_ena, input[PBW-1:0] pi_bus,");
            if (flowid==4) tf.writeln("                     output po_rdy, input po_ena, output[PBW-1:0] po_bus,");
            tf.writeln("  output [" + (tvs - 1) + ":0] s_test);");
            tf.writeln("  wire T=1,F=0; wire[7:0] T8=~0,F8=0;");
            tf.writeln("  localparam SBW=32, ARRAY=0, STREAM=1, BUFFER=2, BUFSTR=3, PACKET=4;");
            tf.writeln("  localparam BCIO=0, BCI=1, BCO=2, BCIIO=3, BCIOO=4, BCIIOO=5;");
            tf.writeln("  localparam FRAW=0, FCXI=1, FBIT=2, FAXI=3, FALL=4;");
            tf.writeln("  localparam TIGHT=8, BPAR=1024, BDMA=2048, BENA=16384, NEMPTY=131072, RAHEAD=262144;");
            tf.writeln("  localparam " + toList(Defines) + ";");
            tf.writeln("  localparam BWP=BW/8, IBWP=IBW/8, OBWP=OBW/8, IOBWP=IOBW/8, OIBWP=OIBW/8;");
            tf.writeln("  localparam IBWO=(IBW>64)? 4 : (IBW>32)? 3 : (IBW>16)? 2 : (IBW>8)? 1 : 0;");
            tf.writeln("  localparam OBWO=(OBW>64)? 4 : (OBW>32)? 3 : (OBW>16)? 2 : (OBW>8)? 1 : 0;");
            tf.writeln("  localparam SUB=(PORT>10)? PORT-10:0;"); tf.writeln("");

            s2 = "  wire s_clk=s_clks[0],clk=s_clks[0],clk2=s_clks[1]; wire[1:0] clks=s_clks;\n";
            s2 += "  logic rst,s_wrsys,s_wrscid; logic[31:0] s_sys; logic s_csm,s_csd; logic[3:0] s_scid; \n";
            s2 += "  logic c_rd,c_wr,c_wok; logic[15:0] c_adr; logic[31:0] c_wbus,c_rbus; wire c_ok;\n";
            s2 += "  always @(posedge s_clk) begin\n";
            s2 += "    s_csd <= s_cs && s_addr[11:0]==12'hFFC;\n";
            if (mc) s2 += "    s_csm <= s_cs && s_scid==0 && !s_csd;\n"; else s2 += "    s_csm <= s_cs && !s_csd;\n";
            s2 += "    s_wrsys <= s_cs && s_wr && s_addr[11:0]==0;\n";
            s2 += "    if (s_rst) s_sys <= 0; else if (s_wrsys) s_sys <= s_wrbus;\n";
            s2 += "    rst <= s_rst || s_sys[23];\n";
            if (mc) s2 += "    s_wrscid <= s_cs && s_wr && s_addr[11:0]==12'h05C;\n";
            if (mc) s2 += "    if (s_rst) s_scid <= 0; else if (s_wrscid) s_scid <= s_wrbus;\n";
            s2 += "    if (s_rst) c_wok <= 1; else if (!c_wr) c_wok <= !s_sys[22];\n";
            s2 += "  end\n";
            s2 += "  wire frst=!s_sys[0]; wire s_opt=s_sys[4]; wire[3:0] s_ifmt=s_sys[11:8], s_ofmt=s_sys[15:12];\n";
            if (fifoResets != null) s2 += "  wire i_frst,o_frst,p_frst; \n\n"; else s2 += "  wire i_frst = frst; wire o_frst = frst; wire p_frst = frst;\n\n";
            s2 += "  wire [31:0] s_sub,s_val, s_rdbusm, s_rdbust; wire [63:0] s_valx; wire [15:0] s_ind; wire[" + (nsets - 1) + ":0] s_set;\n";
            s2 += "  wire s_csr=s_csm && !s_sub[24] && !s_addr[0];\n";
            s2 += "  setter #(" + nsets + ",1) bank (clk,rst,s_csm&s_wr,s_addr,s_wrbus,s_sub,s_ind,s_set,s_val,s_valx);\n";
            s2 += "  dpstatusblk #(\"" + sig + "\",0) dpsb (s_clk,s_csr,s_addr,s_wr,s_wrbus,s_rd,s_rdbusm, clk,1'b1,c_adr,c_wok&c_wr,c_wbus,c_rd,c_rbus);\n";
            if (mc) s2 += "  muxTxN #(32) mc_s_rdmux (s_rdbus, s_rdbusm, s_csm);\n";
            else if (traceVector != null) { s2 += "  wire [DBGBW-1:0] tracer; assign s_rdbus = s_csd? s_rdbust : s_rdbusm;\n";
                s2 += "  tracedbg #(DBGBW,DBGBD) dbg (s_clk,s_csd, s_wr,s_wrbus, s_rd,s_rdbust, s_clk,tracer);\n";
            } else s2 += "  assign s_rdbus = s_rdbusm;\n";
            addLoopInit("    c_wr <= F; c_rd <= F; c_done <= F;\n"); 
            
            handleSets = true;  // assume uses set functions!

            s2 += "\n  wire i_clk=io_clk[0], o_clk=(IOCLKS>1)?io_clk[1]:io_clk[0];\n";
            if (flowid==2) {
              s2 += "  logic bi_rd,bo_wr,bi_nxt,bo_nxt,bi_rok,bo_wok;\n";
              s2 += "  logic[AW-1:0] bi_adr,bo_adr,bi_len,bo_len; logic[31:0] bi_dma,bo_dma;\n";
              s2 += "  logic[IBW-1:0] bi_bus; logic[IBWP-1:0] bi_sel; logic[OBW-1:0] bo_bus; logic[OBWP-1:0] bo_sel;\n";
              s2 += "  logic[IBWO-1:0] bi_adrb;  always @(posedge s_clk) bi_adrb <= bi_adr;\n";
              s2 += "  logic[7:0] bi_busb; assign bi_busb = bi_bus >> {bi_adrb,3'h0};\n";
              s2 += "  logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
              s2 += "  wire c_rdy = (SELFPACE!=0) || (bi_rok && bo_wok);\n\n";
              s2 += "  fiaoNxM #(IOBW+IOBWP,IBW+IBWP,IKR,8,BPAR,BPAR|BDMA|BENA) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, bi_rok,bi_rd,bi_dma,bi_nxt,bi_adr,bi_len,{bi_sel,bi_bus});\n";
              s2 += "  aifoNxM #(OBW+OBWP,OIBW+OIBWP,OKR,8,BPAR|BDMA|BENA,BPAR) f_o (s_clk,o_frst, bo_wok,bo_wr,bo_dma,bo_nxt,bo_adr,bo_len,{bo_sel,bo_bus}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
              addLoopInit("    bi_rd <= F; bi_nxt <= F;\n"); addLoopInit("    bo_wr <= F; bo_nxt <= F; bo_dma <= F;\n"); 
              tv.add("bi", "BufferI"); tv.add("bo", "BufferO");
            } else if (flowid==3) {
              s2 += "  logic bi_rd,so_wen,bi_nxt,bi_rok,so_wok;\n";
              s2 += "  logic[AW-1:0] bi_adr,bi_len; logic[31:0] bi_dma;\n";
              s2 += "  logic[IBW-1:0] bi_bus; logic[IBWP-1:0] bi_sel; logic[OBW-1:0] so_wbus; logic[OBWP-1:0] so_wsel;\n";
              s2 += "  logic[IBWO-1:0] bi_adrb;  always @(posedge s_clk) bi_adrb <= bi_adr;\n";
              s2 += "  logic[7:0] bi_busb; assign bi_busb = bi_bus >> {bi_adrb,3'h0};\n";
              s2 += "  logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
              s2 += "  wire c_rdy = (SELFPACE!=0) || (bi_rok && so_wok);\n\n";
              s2 += "  fiaoNxM #(IOBW+IOBWP,IBW+IBWP,IKR,5,BPAR,BPAR|BDMA|BENA) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, bi_rok,bi_rd,bi_dma,bi_nxt,bi_adr,bi_len,{bi_sel,bi_bus});\n";
              s2 += "  fifoNxM #(OBW+OBWP,OIBW+OIBWP,OKR,5,BPAR,BPAR) f_o (s_clk,o_frst, so_wok,so_wen,{so_wsel,so_wbus}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
              addLoopInit("    bi_rd <= F; bi_nxt <= F;\n"); addLoopInit("    so_wen <= F; \n"); 
              tv.add("bi", "BufferI"); tv.add("so", "StreamO");
            } else if (flowid==4) { 
              s2 += "  logic sip_ren,sop_wen,sip_rok,sop_wok,bi_rd,so_wen,bi_nxt,bi_rok,so_wok;\n";
              s2 += "  logic[AW-1:0] bi_adr,bi_len; logic[31:0] bi_dma;\n";
              s2 += "  logic[IBW-1:0] bi_bus; logic[IBWP-1:0] bi_sel; logic[OBW-1:0] so_wbus; logic[OBWP-1:0] so_wsel; logic[POBW-1:0] sop_wbus; logic[PIBW-1:0] sip_rbus;\n";
              s2 += "  logic[IBWO-1:0] bi_adrb;  always @(posedge s_clk) bi_adrb <= bi_adr;\n";
              s2 += "  logic[7:0] bi_busb; assign bi_busb = bi_bus >> {bi_adrb,3'h0};\n";
              s2 += "  logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
              s2 += "  logic pi_val; always @(posedge i_clk) pi_val <= pi_ena;\n";
              s2 += "  wire c_rdy = (SELFPACE!=0) || (sip_rok && bi_rok && so_wok && sop_wok);\n\n";
              s2 += "  fiaoNxM #(IOBW+IOBWP,IBW+IBWP,IKR,5,BPAR,BPAR|BDMA|BENA) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, bi_rok,bi_rd,bi_dma,bi_nxt,bi_adr,bi_len,{bi_sel,bi_bus});\n";
              s2 += "  fifoNxM #(OBW+OBWP,OIBW+OIBWP,OKR,5,BPAR,BPAR) f_o (s_clk,o_frst, so_wok,so_wen,{so_wsel,so_wbus}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";
              s2 += "  fifoNxM #(PBW,PIBW,PKR/2,2,0,NEMPTY) p_i (i_clk,p_frst, pi_rdy,pi_val,pi_bus, s_clk,p_frst, sip_rok,sip_ren,sip_rbus);\n";
              s2 += "  fifoNxM #(POBW,PBW,PKR/2,2,0,NEMPTY) p_o (s_clk,p_frst, sop_wok,sop_wen,sop_wbus, o_clk,p_frst, po_rdy,po_ena,po_bus);\n";
              addLoopInit("    bi_rd <= F; bi_nxt <= F; sip_ren <= F;\n"); addLoopInit("    so_wen <= F; sop_wen <= F;\n"); 
              tv.add("bi", "BufferI"); tv.add("sip", "StreamI"); tv.add("so", "StreamO"); tv.add("sop", "StreamO");
            } else { 
              s2 += "  logic si_ren,so_wen,si_rok_,so_wok_; logic[5:0] si_bits,so_bits; logic[OBW-1:0] so_wbus; logic[OBWP-1:0] so_wsel; logic[IBW-1:0] si_rbus; logic[IBWP-1:0] si_rsel; \n";
              s2 += "  wire c_rdy = (SELFPACE!=0) || (si_rok_ && so_wok_); wire si_rok = si_rok_ && c_ok; wire so_wok = so_wok_ && c_ok;\n";
              s2 += "  generate if (SUB==0) begin:fifio\n";
              s2 += "    logic i_val; always @(posedge i_clk) i_val <= i_ena;\n";
              if (Defines.getS("IFMT").equals("FBIT")) s2 += "    fifoNxMbi #(IOBW,IBW,IKR/2) f_i (i_clk,i_frst, i_rdy,i_val,i_bus, s_clk,i_frst, si_bits, si_rok_,si_ren,si_rbus);\n";
              if (Defines.getS("IFMT").equals("FCXI")) s2 += "    fifoNxMfmt #(IOBW,IBW,IKR/2) f_i (i_clk,i_frst, s_ifmt,i_rdy,i_val,i_bus, s_clk,i_frst, 4'h8, si_rok_,si_ren,si_rbus);\n";
              if (Defines.getS("IFMT").equals("FRAW")) s2 += "    fifoNxM #(IOBW+IOBWP,IBW+IBWP,IKR/2,4,BPAR,BPAR) f_i (i_clk,i_frst, i_rdy,i_val,{i_sel,i_bus}, s_clk,i_frst, si_rok_,si_ren,{si_rsel,si_rbus});\n";
              if (Defines.getS("IFMT").equals("XAUI")) s2 += "    fifoNxM #(IOBW,IBW,IKR/2,3,0,RAHEAD) f_i (i_clk,i_frst, i_rdy,i_val,i_bus, s_clk,i_frst, si_rok_,si_ren,si_rbus);\n";
              if (Defines.getS("IFMT").equals("FALL")) s2 += "    fifoNxM #(IOBW,IBW,IKR/2,3,0,NEMPTY) f_i (i_clk,i_frst, i_rdy,i_val,i_bus, s_clk,i_frst, si_rok_,si_ren,si_rbus);\n";

              if (Defines.getS("OFMT").equals("FBIT")) s2 += "    fifoNxMbo #(OIBW,OBW,OKR/2) f_o (o_clk,o_frst, o_rdy,o_ena,o_bus, s_clk,o_frst, so_bits, so_wok_,so_wen,so_wbus);\n";
              if (Defines.getS("OFMT").equals("FCXI")) s2 += "    fifoNxMfmti #(OIBW,OBW,OKR/2) f_o (o_clk,o_frst, s_ofmt,o_rdy,o_ena,o_bus, s_clk,o_frst, 4'h8, so_wok_,so_wen,so_wbus);\n";
              if (Defines.getS("OFMT").equals("FRAW")) s2 += "    fifoNxM #(OBW+OBWP,OIBW+OIBWP,OKR/2,4,BPAR,BPAR) f_o (s_clk,o_frst, so_wok_,so_wen,{so_wsel,so_wbus}, o_clk,o_frst, o_rdy,o_ena,{o_sel,o_bus});\n";

              s2 += "  end endgenerate\n";
              s2 += "  generate if (SUB>0) begin:subio   // ena & rdy are backwards in this mode\n";
              if (Defines.getS("IFMT").equals("FBIT")) s2 += "    bitunpacker #(IBW) bpi (s_clk,i_frst,si_bits, i_ena,i_rdy,i_bus, si_ren,si_rbus); assign si_rok_=i_ena;\n";
              else s2 += "    assign si_rbus=i_bus, si_rsel=i_sel, i_rdy=si_ren, si_rok_=i_ena;\n";
              if (Defines.getS("OFMT").equals("FBIT")) s2 += "    bitpacker #(OBW) bpo (s_clk,o_frst,so_bits, so_wen,so_wbus, o_rdy,o_bus); assign so_wok_=o_ena;\n";
              else s2 += "    assign o_bus=so_wbus, o_sel=so_wsel, o_rdy=so_wen, so_wok_=o_ena;\n";
              s2 += "  end endgenerate\n\n";
              if (processWrapper == null) addLoopInit("    if (MC==0) begin so_wen <= F; si_ren <= F; end\n"); 
              tv.add("si", "StreamI"); tv.add("so", "StreamO");
            }
            s2 += "  logic c_start,c_done,c_active; logic[15:0] c_cnt,c_stat;\n";
            s2 += "  always @(posedge clk) begin\n"; 
            s2 += "    if (frst) c_start <= 0; else c_start <= s_sys[0] && c_rdy && !c_start && !c_active;\n"; 
            s2 += "    if (frst) c_active <= 0; else c_active <= c_start || (c_active && !c_done);\n"; 
            s2 += "    if (c_start) c_cnt <= 0; else c_cnt <= c_cnt+1;\n"; 
            s2 += "  end\n";
            s2 += "  flowcontrol f_c (clk, frst, s_opt, c_cnt, c_ok);\n";

            tf.write(s2);
          }
          else
          {
            methodIndex = tm.findKey(resName(cName+"_new")); tokens = atoken(Convert.o2l(tm.get(methodIndex)));
            s = ""; for(int i=3; i<tokens.len()-2; i++) { if (i>3) s+=","; tokens.get(i++);
              String name = tokens.get(i++); s += name +"=0"; }
            String handle = getField(cName,"handleArgs"); handleSets = (handle!=null && handle.startsWith("sets,"));
            tf.write("module " + cfname +"_"+ cName + " #("+s+") (input[1:0] clks, input rst,");
            if (handleSets) tf.write("input s_wr, input[31:0] s_addr, input[31:0] s_wrbus,");
            tf.writeln("");
            tf.writeln("  "+ makeArgV(cName,tokens,"BW")+ ");\n");
            tf.writeln("  wire clk=clks[0],clk2=clks[1];");
            tf.writeln("  logic T=1,F=0; logic[7:0] T8=~0,F8=0;");
            tf.writeln("  logic[15:0] c_cnt; always @(posedge clk) c_cnt <= c_cnt+1;");
            if (handleSets) { tf.writeln("  wire [31:0] s_sub,s_val; wire [63:0] s_valx; wire [15:0] s_ind; wire["+(nsets-1)+":0] s_set; setter #("+nsets+") bank (clk,rst,s_wr,s_addr,s_wrbus,s_sub,s_ind,s_set,s_val,s_valx);\n  ");}
          }
          if (debug) { tf.writeln("  logic[15:0] d_cnt; ffr #(16,1) ffd(d_cnt,d_cnt+16'd1,clk,rst);"); }
          tf.writeln("");
          tf.writeln("  import CORE_funcs::*;");
          tf.writeln("");

          // Parameters
          if (isCore)
          {
            s = "  localparam NL=" + lines; for (int i = 0; i < tp.size(); i++)
            {
              String name = tp.getKey(i); String type = ((String) tp.get(i));
              if (!type.startsWith("\"")) { if (type.startsWith("0") && type.endsWith("L")) { type = type.substring(0, type.length() - 1); } if (type.toUpperCase().startsWith("0X")) { type = "" + Convert.s2l(type); };
              if (!type.endsWith("F")) s += ", " + name + "=" + type;
              }
            }
            tf.writeln(wrap(s+";"));

            tf.writeln("  localparam CV_halo_sys=0, CV_halo_flag=28, CV_halo_func=64, CV_halo_fmts=68, CV_halo_flow=72, CV_halo_impl=76;");
            s = ""; int iv = 0, ivo = 0x100; for (; iv < tg.size(); iv++, ivo = ivo+4)  {
              String name = tg.getKey(iv); if (name.startsWith("_")) continue; s += ",CV_" + name + "=" + ivo; }
            if (s.length() > 0) tf.writeln(wrap("  localparam " + s.substring(1) + ";"));
            tf.writeln("");
          }
          for (int iv = 0; iv < tg.size(); iv++)  { // core members
            String name = tg.getKey(iv); if (name.startsWith("_")) continue;
            String type = ((String) tg.get(name)); String rtype=type.replace("[]","");
            if (type.indexOf(".CORE")>0) ;
            else if (noDefs.indexOf(","+rtype+",")>=0) {}
            else if (type.equals("lint"))  tf.writeln("  localparam " + findParamAssign(name,methodIndex));
            else if (findResource(name, methodIndex) == null) {
              tf.writeln("  " + type + " " + name + ";");
              makeDelayPipes(name,"  ", "clk", tf);
            }
          }
          // Globals Defines only
          for (int i = 0; i < tig.size(); i++) { 
              if (isCore) {
                if (i==0) tf.writeln("");
                String name = tig.getKey(i); 
                int is=name.indexOf(' '); String type = name.substring(0,is); type.replace("[]","");
                TypeDef td = typeDef(type);
                if (td.key.equals(td.j) || td.key.equals(td.c)) continue;

                name = name.substring(is+1); String data = (String) tig.get(i); int ld=data.length()-1;
                String vals[] = StringUtil.split(data.substring(1,ld),",");
                int k= vals.length; s = "  "+type+" "+name+"["+(k-1)+":0]; assign ";
                for (int j=0; j<k; j++) { if (j>0) s+= ", "; s+= name+"["+j+"]="+vals[j].trim(); }
                tf.writeln(wrap(s+";"));
              }
          }
          // Constants
          for (int pass=0; pass<=1; pass++)  { // init method first, then the open/new method
            int initIndex = (pass==0)? tm.findKey(acName+"_init") : methodIndex;
            if (initIndex>=0) {
              int initStart = Convert.o2l(tm.get(initIndex)); int initEnd = initIndex+1<tm.size() ? Convert.o2l(tm.get(initIndex+1)) : alines.size();
              for(int i=initStart+1; i<initEnd; i++) { tokens = atoken(i);
                if (tokens.len()>=4 && tokens.eqs(1,"=") && tokens.eqs(2,"new")) { String rtype=tokens.get(3); if (noDefs.indexOf(","+rtype+",")>=0 || isUC(rtype) && processWrapper!=null) { continue; }
                  tf.writeln(fsubsV(formConstructor(tokens))); makeDelayPipes(tokens, "  ", "clk", tf);}
                if (tokens.len()>=4 && tokens.eqs(2,"=") && tokens.eqs(0,"lint")) { tf.writeln(tokens.toString().replace("lint","  localparam")); }
              }
            }
          }

          if (processWrapper == null)  {
            // Code, Tasks, Procedural Assigns
            indent = 1; tf.writeln("");
            tf.writeln("  /* verilator lint_off UNOPTFLAT */");
            tf.writeln("  Line c_ln["+lines+"];  wire c_en["+lines+"];  wire c_xn["+lines+"];");
            if (tmpno>0) tf.writeln("  fptx f_tmp["+tmpno+"];");
            tf.writeln("  /* verilator lint_on UNOPTFLAT */"); tf.writeln("");
            String spar = ""; int ipar= 0;
            for(int i=classStart+1; i<classEnd; i++) { line = aline(i);
              if (line.ut != null && !line.isFunc("gendecl")) { String sa = format(line.ut,'V'); int lind=(sa.lastIndexOf("\n")+61); for(; sa.length()<lind; sa+=" ");
                sa += " // "+line.at;
                tf.writeln(sa);
                if (line.isFunc("decl")) { makeDelayPipes(line, "clk", tf); }
                else {
                  if (line.isFunc("startMethod")) makeDelayPipes(line, "clk", tf);
                  Object func = Funcs.get(line.func.toUpperCase()); if (func == null) func = "10";
                  spar += " "+line.il+","+line.itop+","+line.idelay+","+line.xdelay+","+func+",";
                  ipar += 5;
                }
              }
            }
            for(int iq=0; iq<tfq.size(); iq++) { String tq = getTaskForGenLevel(iq,0); if (tq!=null) tf.writeln("  "+tq); } tf.writeln("");
            tf.writeln("  /* verilator lint_off WIDTHCONCAT */");
            tf.writeln("  localparam int SEQ_PARAMS["+ipar+"] = '{"+spar.substring(0,Math.max(0,spar.length()-1))+"};");
            tf.writeln("  sequencer #("+lines+","+ipar+",SEQ_PARAMS) c_seq (clks,rst, c_ln, c_en,c_xn);");
            tf.writeln("  /* verilator lint_on WIDTHCONCAT */"); tf.writeln("");

            // Assigns, each distinct one written once
            String allAssigns = "";
            for(int i=classStart+1; i<classEnd; i++) { 
              line = aline(i);
              if (line.assigns != null && line.genLevel <= 0) {
                String asl = line.assigns;
                if (allAssigns.indexOf(asl)<0) { tf.writeln(format("  assign " + asl.substring(0, asl.length() - 1) + ";", 'V')); allAssigns+=asl;
                  do { int ie = asl.indexOf('='); int icm = asl.indexOf(','); String var = asl.substring(0,ie).trim(); unLoopInit(var); asl = asl.substring(icm+1); } while(asl.length()>0);
                }
              }
            }
          }

          // Procedural Block
          tf.writeln("  always @(posedge clk) begin");
          tf.write(loopInits);
          indent = 1;
          for (int iv = 0; iv < tg.size(); iv++) { // globals
            String name = tg.getKey(iv); if (name.startsWith("_")) continue;
            String type = ((String) tg.get(name));
            String rtype=type.replace("[]","");
            if (handleSets && !isUC(type) && noDefs.indexOf(","+rtype+",")<0 && !type.equals("lint")) {
              if (findResource(name, methodIndex) == null) {
                TypeDef td = typeDef(type); if (td!=null && td.bits>32) tf.writeln("    if (s_set["+(iv+1)+"]) " + name + " <= s_valx;");
                else tf.writeln("    if (s_set[" + iv + "]) " + name + " <= s_val;");
              } else {
                if (tgm.findKey(name+"_setArray")>=0) {tf.writeln("    if (s_set["+iv+"]) "+ name + "[s_ind] <= s_val;");}
              }
            }
          }
          boolean hasgens = false; indent = 2;
          for (int i = classStart + 1; i < classEnd && processWrapper == null; i++)
          {
            line = aline(i);
            if (line.genLevel>0 && !line.isFunc("GenFor")) { hasgens = true; }
            else if (line.isFunc("setVar") && line.odelay.equals("0")) { }
            else if (line.vt != null) {tf.writeln(format(line.vt, 'V'));}
          }
          tf.writeln("  end\n"); indent = 1;
          
        // Generates
          if (hasgens && processWrapper == null) {
            tf.writeln("  generate"); tf.writeln("  genvar I1,I2,I3,I4;");
            boolean clk2x=false, indecl=true, isfull=false;
            for (int i = classStart + 1; i < classEnd; i++)
            {
              int gentask = 0;
              line = aline(i);
              if (line.genLevel == 0) continue;
              Tokens vt = line.vt; String clk = (clk2x)? "clk2" : "clk";
              String pre = "  "; for (int ii = 0; ii < line.genLevel; ii++) {pre += "  ";}
              if (line.isFunc("GenFor")) {
                isfull = !line.isFunc("GenForP"); clk2x = line.hasComment("Clk2x"); indecl = true;
                String v = "for (IX=0; IX<" + line.genlen + "; IX=IX+1) {:b"+line.il; vt = new Tokens(v.replace("IX", "I" + line.genLevel));
              } else if (line.isFunc("endGen")) {
              } else if (line.isFunc("gendecl")) { tf.writeln(format(line.at, 'V')); makeDelayPipes(line, clk, tf); }
              else if (line.hasComment("accum")) {}

              if (line.assigns != null) {String ss = line.assigns.trim(); ss = ss.substring(0,ss.length()-1)+";"; tf.writeln(format(pre + "assign " + ss, 'V'));}

              if (line.isFunc("endGen")) {
                for(int iq=0; iq<tfq.size(); iq++) { String tq = getTaskForGenLevel(iq,line.genLevel); if (tq!=null) tf.writeln("    "+tq); }
              }
              if (vt != null)
              {
                String ss = format(vt, 'V'); int si=0; for(; ss.charAt(si)==' '; si++) ;
                if (line.isFunc("Gen") || line.isFunc("Accum") || line.hasFunc("decl")) {tf.writeln(ss);}
                else if (line.isFunc("endGen")) { tf.writeln(ss); }
                else { tf.writeln(ss.substring(0, si)+"always @(posedge "+clk+") "+ss.substring(si)); }
              } 
            }
            tf.writeln("  endgenerate\n");
          }

          if (fifoResets != null) {
            tf.writeln("  assign "+fifoResets.substring(1,fifoResets.length()-1)+";");
          }

          if (testVector != null) {
            tf.writeln("  assign s_test = "+testVector+";");
          } else {
            tf.writeln("  assign s_test = {c_cnt[0],c_done,c_active,c_start,o_ena,i_ena,s_cs&s_wr,frst};");
          }
          if (traceVector != null) {
            tf.writeln("  assign tracer = "+traceVector+";");
          }
          if (processWrapper != null) {
            tf.writeln("  "+processWrapper.substring(1,processWrapper.length()-1));
          }
          tf.writeln("endmodule");
          tf.writeln("");

          if (debug) { System.out.println("TV"); tv.dump(); }
          if (debug) { System.out.println("TVP"); tvp.dump(); }
        }
      }
    } else {
      if (imp < 0 && !isInterface) M.warning("No process method for verilog implementation");
      // Interface: parameters only
      if (isInterface) tf.writeln("`ifndef _"+cfname+"_");
      for (int i = 0; i < tp.size(); i++)
      {
        String name = tp.getKey(i); String type = ((String) tp.get(i));
        if (type.startsWith("0") && type.endsWith("L")) { type = type.substring(0, type.length() - 1); } if (type.toUpperCase().startsWith("0X")) { type = "" + Convert.s2l(type); };
        tf.writeln("localparam " + name + "=" + type + ";");
      }
      if (isInterface) tf.writeln("`define _"+cfname+"_\n`endif");
    }

    tf.close();
  }

    String getTaskForGenLevel(int iq, int level) {
        String fn = tfq.getKey(iq);
        // Task keys carry a two-character prefix and a line offset relative to the current proc.
        int il = Convert.s2l(fn.substring(2));
        Line l = alines.get(ilProc+il);
        if (l.genLevel != level) return null;
        return (String)tfq.get(iq);
    }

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
        int io2 = io + 1 < tm.size() ? Convert.o2l(tm.get(io + 1)) : alines.size();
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
        int io2 = io + 1 < tm.size() ? Convert.o2l(tm.get(io + 1)) : alines.size();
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

/**
 * Translates the parsed lines of a method, one at a time, into text built from setLine instances,
 * begin/end blocks and nonblocking <= assignments, tracking scope with the symbol tables and level
 * counters below.
 */
    ///////////////////////////////////////
    // Symbol Tables
    ///////////////////////////////////////

    ///////////////////////////////////////
    // Main Variables for Parsing/Compiling
    ///////////////////////////////////////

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
                if (s.length() == 0) continue; // a lone ")" leaves no name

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

	/**
	 * The last tc entry starting at or before il wins.
	 */
	private void setClassNameAt(int il) {
		String name = null;
		for(int i = 0; i < tc.size(); i++)
			if ( Convert.o2l(tc.get(i)) <= il ) name = tc.getKey(i);
		setClassName(name);
	}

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
}
