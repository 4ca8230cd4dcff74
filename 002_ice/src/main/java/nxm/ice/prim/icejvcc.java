package nxm.ice.prim;
import java.util.Vector;

import nxm.sys.inc.AsciiMap;
import nxm.sys.lib.Convert;
import nxm.sys.lib.FileName;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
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
}
