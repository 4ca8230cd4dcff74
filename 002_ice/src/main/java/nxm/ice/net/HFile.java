/*
 * Serves a BaseFile as an HTTP response through HPage. handle opens the file and sets the headers:
 * length, type, last-modified, and a content range when a Range offset is given. It then writes
 * one of four things: nothing for HEAD, a jnlp file with host and port filled in, a small file in
 * one piece, or a large file in chunks. Small text files that carry the NMSSPP=ON marker first go
 * through server-side preprocessing. That step expands FORALL blocks and replaces ^{key}
 * constructs, rendering GWidget values as HTML spans. handlePipe streams a DataFile instead, and
 * content types come from a lookup table built on first use.
 */
package nxm.ice.net;

import java.util.Date;
import java.util.Hashtable;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.KeyObject;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.StringUtil;
import nxm.sys.libg.GMenu;
import nxm.sys.libg.GPrompt;
import nxm.sys.libg.GValue;
import nxm.sys.libg.GWidget;

public class HFile extends HSource { //wrapper for BaseFile so that HServer can handle it

/**
 * File served by handleRequest; handle opens it on each request and closes it after a successful
 * send.
 */
private BaseFile bf;
private static boolean debug = false;

private final static String htmlContentType = "text/html";
private final static String textContentType = "text/plain";
private final static String binaryContentType = "application/octet-stream";
private final static String jarContentType = "application/x-java-archive";
private final static String jnlpContentType = "application/x-java-jnlp-file";

/**
 * Extension-to-MIME table, created on the first getContentType call and reused after that.
 */
private static Hashtable<String, String> types;
 
public HFile(String name, BaseFile bf) {
super();
this.name = name;
this.bf = bf;
if (debug) Shell.writeln("HFile() name="+name+" bf="+bf);
}

public static void setDebug(boolean val) { debug = val; }

public static boolean isDebug() { return debug; }

/**
 * Exact, case-sensitive match of the whole uri against this source's name; a prefix or subpath
 * does not match.
 */
public boolean canHandleRequest(String uri) {
String rname = getName(); // root name of this source
return (uri.equals(rname));   // does this source represent the uri in the request
}
public boolean handleHeadRequest() { return true; }

public void handleRequest(String uri, HPage hp) {
 // No query args are passed when the file is served as a registered source.
 handle(bf,hp,null);
}


public static void handle(BaseFile bf, HPage hp, String args) {		
if (debug) Shell.writeln("HFile.handle() "+hp.getMethod()+" bf.url="+bf.getURL());
boolean isHeadRequest = hp.getMethod().equals("HEAD");
				
// If the open fails, a 404 goes out, with a not-found body unless this is HEAD, and the method
// returns at once.
bf.open(33);		//opens the file specified by the url
if (!bf.isOpen) {
	hp.setStatus(404);
	hp.open();
	if (!isHeadRequest) hp.writeNotFound();
	hp.close();
	return;
	}

// get info
int		bytes		= 0;
int		bufsize	= 32768;
double	tbytes	= bf.getSize();
// Only an offset strictly between 0 and the file size is honored. For example, with size 1000 and
// offset 200 the file seeks to 200, Content-Range is 200-999/1000, and the length becomes 800.
double		offset	= hp.getHeaderD("Range");
// A null default lets unknown extensions fall through to BaseFile.getMimeType on the file name.
String		mime		= getContentType(bf.fn.getExt(),null);
if (mime == null) mime = BaseFile.getMimeType(null,bf.getName());
long lastModified = bf.getResource().lastModified();

// tweak results if necessary
if (offset > 0 && offset < tbytes) {
	bf.seek(offset);
	hp.setContentRange((long)offset,(long)(tbytes-1),(long)tbytes);	// if we have an offset, signal it in the response
	tbytes -= offset;									// and reduce bytes accordingly
	}
if (lastModified > 0)
	hp.setLastModified(new Date(lastModified));
hp.setContentType(mime);
hp.setContentLength((long)tbytes);

// handle this request
if (isHeadRequest) {
	hp.open();
	} 

else if (jnlpContentType.equals(mime)) {		//if it is a jnlp file...  we have to replace MYHOST and MYPORT constants
	// The whole jnlp file is read into memory. The length is reset only when a server is present,
	// because only then do the substitutions change the size.
	bytes = (int)tbytes;
	byte[] buf = new byte[bytes];
	bf.read(buf,0,bytes);
	String sbuf = new String(buf);
	if (hp.server != null) {
		// replaceAll takes a regular expression, but MYHOST and MYPORT contain no special
		// characters, so they match literally.
		sbuf = sbuf.replaceAll("MYHOST",hp.server.getHost());
		sbuf = sbuf.replaceAll("MYPORT",""+hp.server.getPort());
		sbuf = hp.server.parent.MA.evaluateCarets(sbuf);
		buf = sbuf.getBytes();
		hp.setContentLength(buf.length);
		}
	hp.open();	
	hp.write(buf);
	}
	
else if (tbytes <= bufsize) {
	// Files of at most 32768 bytes are read whole; bytes is then reassigned to the count actually
	// read.
	bytes = (int)tbytes;
	byte[] buf = new byte[bytes];
	bytes = bf.read(buf,0,bytes);
	boolean binary = binaryContentType.equals(mime) || jarContentType.equals(mime);
	if (!binary) {
		// Only the first 200 characters are checked. The marker must appear after position 0, and
		// the content length is recomputed because expansion changes the size.
		String head = new String(buf,0,Math.min(200, bytes));
		if (hp.server != null && head.indexOf("NMSSPP=ON") > 0) {
			StringBuffer sb = new StringBuffer(new String(buf,0,bytes));		//Convert the byte buf to a string
			serverSidePreProcess(sb, hp, args);							//Do the server-side prepoc
			buf = sb.toString().getBytes();										//Convert it back
			bytes = buf.length;
			hp.setContentLength(bytes);
			}
		}
	hp.open();	
	hp.write(buf,0,bytes);
	} 

else {
	// Large files go out in 32768-byte chunks; a 70000-byte file sends 32768, 32768, then 4464.
	// The loop stops early if a read returns negative or the write reports failure.
	byte[] buf = new byte[bufsize];
	hp.open();
	while (tbytes > 0) {
		bytes = (int)(Math.min(tbytes,bufsize));
		int x = bf.read(buf,0,bytes);
		if (x < 0 || hp.write(buf,0,x) < 0) break;
		tbytes -= bytes;
		}
	}
// The response is closed before the file.
hp.close();
bf.close();		
}

/**
Perform server-side preprocessing by replacing constructs of the form "^{key}" with the named value
from khash, and repeating constructs of the form <!-- FORALL symb begin:end -->...<!-- ENDFOR -->
once for each value of symb from begin to end
*/
private static int serverSidePreProcess(StringBuffer sb, HPage hp, String args) { 
	// FORALL blocks are expanded first, then ^{key} constructs. The body of each FORALL is
	// repeated once per number from lo to hi, with every '#' replaced by that number; for example,
	// body "row#" with 1:3 becomes "row1row2row3". Each ^{key} is replaced with its value, or with
	// XXX if the key is not found.
	int i,k,j;
	String key, spec;
	int id = 1;
	if (hp == null || hp.server == null) return sb.length();
	Midas M = hp.server.getMidas();	

	while ((i = sb.indexOf("<!-- FORALL")) >= 0) {
		j = sb.indexOf("<!-- ENDFOR -->",i); //Scan from FORALL to the first ENDFOR after that
		k = sb.indexOf(">",i);
		// The spec starts 12 characters after FORALL's opening bracket and ends 2 before '>',
		// which drops the closing dashes. Any carets in it are resolved against Midas results
		// first.
		spec = serverSideSub(sb.substring(i+12,k-2),M);
		int colon = spec.indexOf(':');
		// lo is the word just before the colon; hi is everything after it.
		int lo = Convert.s2l(spec.substring(spec.lastIndexOf(' ',colon)+1,colon));
		int hi = Convert.s2l(spec.substring(colon+1));
		String s = sb.substring(k+1,j);
		String value = "";
		for (int num=lo; num <= hi; num++) {
			value += StringUtil.replaceAll(s,"#",""+num);
			}
		// The removed range runs through the 15-character ENDFOR marker.
		sb.replace(i, j+15, value);			//Replace the FORALL block with the expanded value
		}	
		
	// Keys are taken from the rightmost ^{ leftward and uppercased. Keys starting with HS. are
	// looked up on the server, all others in the Midas results.
	while ((i = sb.lastIndexOf("^{")) >= 0) {	//Scan for next ^{...}
		j = sb.indexOf("}",i);
		key = sb.substring(i+2,j).toUpperCase();
		Object obj = null;
		String value = "XXX";
		if (key.startsWith("HS.")) {
			obj = KeyObject.getKey(hp.server,key.substring(3),null,M);
			}
		else if (M != null)
			obj = M.results.get(key);
		if (obj instanceof GWidget) {
			GWidget gw = (GWidget)obj;
			// Each widget gets the next id, starting at 1, so the spans on one page have distinct
			// element ids.
			value = getControlWidget(gw,id,hp.server.getMidas());
			id++;
			}
		else if (obj != null) {
			value = obj.toString();
		}
		sb.replace(i, j+1, value);			//Replace the ^{key} with the value
		}	
	return sb.length();
	}///serverSidePreProcess

/**
 * String-only form of the caret substitution used for FORALL specs. Values come from Midas
 * results, and every key becomes XXX when M is null.
 */
private static String serverSideSub(String sb, Midas M) { 
int i,j;
String key;

while ((i = sb.lastIndexOf("^{")) >= 0) {	//Scan for next ^{...}
	j = sb.indexOf("}",i);
	key = sb.substring(i+2,j).toUpperCase();
	Object obj = null;
	String value = "XXX";
	if (M != null)
		value = M.results.getS(key);
	sb = sb.substring(0,i) + value + sb.substring(j+1);
	}
return sb;
}///serverSideSub

/**
 * Builds an HTML span for a widget, with id 'heN' and a mouse or click handler whose name depends
 * on the widget kind. The widget's value string is the visible text. A widget with flag 8 set gets
 * the gnoedit handler instead of an editing one.
 */
public static String getControlWidget(GWidget gw, int id, Midas M) {
String seed = gw.getValueString();
String tag = "'he"+id+"'";
String tagq = "'he"+id+"q'";
String value = "<a id="+tag+">"+seed+"</a>";		//This is the default; if none of the following cases matches, just show the value.
boolean noedit = gw.getFlag(8);
if (noedit) {
		value = "<span id="+tag+" onmouseover=gnoedit("+tag+")>"+seed+"</span>";
		}
else if (gw instanceof GPrompt) {
	GPrompt gwp = (GPrompt)gw;
	String list = "&ltEnter&gt";
	if (gwp.isFileChooser()) {
		String raux = gwp.getAux();
		String auxList = M.results.getString("AUX.READ");
		// The prompt's own aux is put first if it is missing, and the '|' separators are turned
		// into commas for the handler.
		if (auxList.indexOf(raux)<0) auxList = raux+"|"+auxList;
		list += ",&ltAux="+raux+"&gt";
		auxList = auxList.replace("|",",");
		String ext = "tmp|prm";
		String root = gwp.getFilter();
		int ip = root.indexOf('.');
		// A filter "foo.prm" gives root "foo" and extension "prm". A filter with no dot after
		// position 0 keeps the default extensions tmp|prm.
		if (ip>0) {ext = root.substring(ip+1); root = root.substring(0,ip);}
		String path = M.io.getAuxPath(raux);
		// The RAM aux is listed with no extension filter.
		String uext = raux.equals("RAM") ? "" : ext;
		String[] files = M.io.listFiles(path,root,uext);
		if (files != null) {
			for (int i=0; i<files.length; i++)
				list += "," + files[i];
			}
	// A second span with id suffix q lets the user pick the aux itself.
	value = "<span id="+tagq+" onmouseover=gselect("+tagq+",'GC."+
		gw.label+".AUX','"+auxList+"','"+raux+"')>&nbsp</span>";
	value += "<span id="+tag+" onmouseover=gselect("+tag+",'"+
		gw.label+"','"+list+"','"+seed+"')>"+seed+"</span>";	
	} else {
		value = "<span id="+tag+" onmouseover=gselect("+tag+",'"+
			gw.label+"','"+list+"','"+seed+"')>"+seed+"</span>";
	}
} else if (gw instanceof GPrompt) {
	GPrompt gwp = (GPrompt)gw;
	value = "<span id="+tag+" onclick=gprompt("+tag+",'"+gw.label+"','"+seed+"')>"+seed+"</span>";
	}	
else if (gw instanceof GMenu) {
	GMenu gwm = (GMenu)gw;
	// When this flag is set, the choice list begins with an <Enter> entry.
	String input = gwm.getFlag(2097152) ? "&ltEnter&gt," : "";
	value = "<span id="+tag+" onmouseover=gselect("+tag+",'"+gw.label+"','"+input+gwm.getItems()+"','"+seed+"')>"+seed+"</span>";
	}
else if (gw instanceof GValue) {
	GValue gwv = (GValue)gw;
	value = "<span id="+tag+" onmouseover=gvalue("+tag+",'"+gw.label+"','"+seed+"')>"+seed+"</span>";
		}	
else if (gw instanceof GValue) {
	GValue gwv = (GValue)gw;
	value = "<span id="+tag+" onclick=gselect("+tag+",'"+gw.label+"','"+seed+"')>"+seed+"</span>";
	value = "<span id="+tag+" onclick=gprompt("+tag+",'"+gw.label+"','"+seed+"')>"+seed+"</span>";
	value = "<span id="+tag+" onclick=gvalue("+tag+",'"+gw.label+"','"+seed+"')>"+seed+"</span>";
	}
return value;
}///getControlWidget

/**
 * Link-based rendering. A widget expands into editing controls only when args equals its label and
 * flag 8 is clear; otherwise it is a link whose query is the label.
 */
public static String getControlWidgetOrig(GWidget gw, String args, Midas M) {
boolean edit = !gw.getFlag(8);
boolean expand = (args != null && args.equals(gw.label) && edit);
String value = null;
if (!expand) {
	String seed = gw.getValueString();
	// An empty or null value is shown as [] so the link has visible text.
	if (seed==null||seed.length()==0) seed = "[]";
	value = "<a href=\"?"+gw.label+"\">"+seed+"</a>";
	} 
else if (gw instanceof GPrompt) {
	GPrompt gwp = (GPrompt)gw;
	String seed = gw.getValueString();
	if (seed==null||seed.length()==0) seed = "[]";
	if (gwp.isFileChooser()) {
		value = "[<a id=\""+gw.label+"\" onClick=\"gcprompt('"+gw.label+"','"+seed+"')\">Enter:</a>,<b>"+
			seed+"</b>,Auxes";
		String auxList = M.results.getString("AUX.READ");
		Parser auxes = new Parser(auxList,'|');
		auxes.reset();
		while (auxes.more()) {
			String aux = auxes.next();
			M.io.getAuxPath(aux);
			value += ",<a href='filesPage.html?Aux"+
			                 aux+"' target='filesFrame'>"+aux+"</a>";
			}
	value += "]";
	} else {
		value = "["+seed+"] <a id=\""+gw.label+"\" onClick=\"gcprompt('"+gw.label+"','"+seed+"')\">Enter</a> <a href=\"?"+
			gw.label+"="+seed+">Default</a>";
	}	
} else {
	value = gw.toString();	//here we directly assume toString() gives the readable value
	// After choice lookup, only the outermost bracketed part is kept when a [ comes before a ].
	value = HQuery.lookForChoices(gw.label,value,false,edit);
	int lb = value.indexOf("[");
	int rb = value.lastIndexOf("]");
	if (lb >= 0 && rb > lb)
		value = value.substring(lb,rb+1);
	}
if (expand)
	value = "<a href=\"?\">&lt</a>"+value;
return value;	
}///getControlWidgetOrig

/**
 * Streams a DataFile by sending its first 512 header bytes and then data read in 1024-byte blocks.
 * Sending stops when a read or a write returns negative.
 */
public static void handlePipe(DataFile bf, HPage hp) {
bf.open(33);		//opens the file specified by the url
boolean isHeadRequest = hp.getMethod().equals("HEAD");
if (!bf.isOpen) {
	hp.setStatus(404);
	hp.open();
	if (!isHeadRequest) hp.writeNotFound();
	hp.close();
	return;
	}
//Send the 512-byte header, then stream the data under a large nominal content length
int		bytes		= 0;
int		bufsize	= 1024;
// Nominal Content-Length of 104857600 bytes (100 MiB), declared up front.
int		tbytes	= 1024*1024*100;
String	mime		= "application/octet-stream";
hp.setContentType(mime);
hp.setContentLength((long)tbytes);
hp.open();
if (!isHeadRequest) {
	// The data start is set to 512 to match the 512 header bytes sent first.
	bf.setDataStart(512);
	bf.setDataSize(1024*1024);
	hp.write(bf.hb,0,512);
	byte[] buf = new byte[bufsize];
	int x = 0;
	do {
		bytes = bufsize;
		x = bf.read(buf,0,bytes);
		if (x < 0) break;
		int y = hp.write(buf,0,x);
		if (y < 0) break;
		} while(true);
	}
hp.close();
bf.close();			
}

/**
 * Falls back to the binary type when the extension is unknown.
 */
private static String getContentType(String ext) {
return getContentType(ext,binaryContentType);
}

@InternalUseOnly
public static String getContentType(String ext, String def) {
// Lowercasing makes "HTML" and "html" map alike; ext must not be null.
ext = ext.toLowerCase();
if (types == null) {
	Hashtable<String, String> typesMap = new Hashtable<String, String>();
	typesMap.put("xhtml",	htmlContentType);
	typesMap.put("html",	htmlContentType);
	typesMap.put("htm",	htmlContentType);
	typesMap.put("mm",	textContentType);
	typesMap.put("key",	textContentType);
	typesMap.put("txt",	textContentType);
	typesMap.put("java",	textContentType);
	typesMap.put("c",		textContentType);
	typesMap.put("h",		textContentType);
	typesMap.put("tmp",	binaryContentType);
	typesMap.put("prm",	binaryContentType);
	typesMap.put("pkt",	binaryContentType);
	typesMap.put("det",	binaryContentType);
	typesMap.put("jnlp",	jnlpContentType);
	typesMap.put("jar",	jarContentType);
	typesMap.put("jardiff",	"application/x-java-archive-diff");
	types	= typesMap;
	}
String type = types.get(ext);
if (type == null) type = def;
return type;
}

}///HFile
