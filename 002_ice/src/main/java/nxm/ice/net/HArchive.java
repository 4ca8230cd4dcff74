/*
 * Serves files over HTTP for request paths under this source's name, after the name prefix is
 * stripped and any query string is folded into a {a,b} argument suffix. Paths under Import/ and
 * Export/ go through an Archiver, paths with a parenthesis are opened as data files and streamed
 * behind a rebuilt 512-byte header, and other paths are copied byte for byte. A Range header sets
 * the starting offset, and HEAD requests get headers only. Absolute paths, drive letters and ..
 * segments are refused with 404.
 */
package nxm.ice.net;

import nxm.ice.lib.Archiver;
import nxm.sys.lib.BaseFile;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

//============================================================================
//----------------------------------------------------------------------------
// HARCHIVE
//----------------------------------------------------------------------------
//============================================================================
public class HArchive extends HSource {

  private Midas M;
  private static boolean debug = false;

  public HArchive(String name, Midas M){
    // The trailing slash makes the prefix strip in handleRequest leave a relative path.
    if(!name.endsWith("/"))name += '/';
    this.name = name;
    this.M = M;
  }

  @Override
  public boolean handleHeadRequest(){ return true; }

  //----------------------------------------------------------------------------
  // Respond to a client request for a path that begins with this source's name.
  //----------------------------------------------------------------------------

  @Override
  public void handleRequest(String uri, HPage hp){

    Archiver    ha = null;
    BaseFile    bf = null;
    DataFile    df = null;

    String name = getName();
    String path = uri.substring(name.length());
    int i = path.indexOf('?');
    int j = path.indexOf('(');
    boolean hasArgs = i > 0;
    // For example file?a=1&b=2 becomes file{a=1,b=2}.
    if(hasArgs)path = path.substring(0,i) + "{"+ path.substring(i+1).replaceAll("&",",") +"}";

    boolean isImport = path.startsWith("Import/");
    boolean isExport = path.startsWith("Export/");

    boolean isHeadRequest = hp.getMethod().equals("HEAD");
    // Negative values are raised to zero below, so the transfer starts at the beginning.
    long offset = (long)hp.getHeaderD("Range");

    long tbytes = 0;
    boolean isOpen;
    if(offset < 0)offset = 0;

    if(debug)Shell.writeln("HArchive.handle() "+hp.getMethod()+" path="+path);

    if(!staysUnderRoot(path)){
      hp.setStatus(404);
      hp.open();
      if(!isHeadRequest) hp.writeNotFound();
      hp.close();
      return;
    }

    byte[]  hdr = new byte[512];
    // An import request body starts with a 512-byte header, read here so it can be handed to the
    // Archiver.
    if(isImport)hp_read(hdr,0,512,hp);

    if(isImport||isExport) {
      int dir = isImport ? 1 : isExport ? -1 : 0;
      ha = Archiver.openForExport(M,path.substring(7),hdr,dir);
      isOpen = ha.isOpen;
      tbytes = ha.getExportSize();
    } else if(j > 0){
      df = new DataFile(M,path);
      isOpen = df.open(33);
      // Size counts a 512-byte header ahead of the data, so a later offset seeks to element
      // (offset-512)/dbpe; 1000 elements of 8 bytes give 8512 bytes.
      tbytes = 512L+(long)(df.getSize()*df.dbpe);
      if(offset > 0)df.seek((offset-512)/df.dbpe);
    } else {
      bf = new BaseFile(M,path);
      isOpen = bf.open(33);
      tbytes = (long)bf.getSize();
      bf.seek(offset);
    }

    if(!isOpen){
      hp.setStatus(404);
      hp.open();
      if(!isHeadRequest) hp.writeNotFound();
      hp.close();
      return;
    }

    if(debug)Shell.writeln("HArchive.handle() "+hp.getMethod()+" path="+path+" off="+offset+" size="+tbytes);

    if(offset > 0) {
      hp.setContentRange(offset,tbytes-1,tbytes);
    }

    hp.setContentType("application/octet-stream");
    // Import replies carry only the 512-byte header back; the rest of the request body goes into
    // the archive.
    hp.setContentLength(isImport ? 512 : tbytes - offset);

    if(!isHeadRequest) { // must still open/close to end hdrs
    int bytes = 0, bufsize = 0x100000;
    byte bb[] = new byte[bufsize];

    hp.open();
    if(isImport){
      hp.write(hdr,0,512);
      hp.flush();
      // The header has already been taken from the body, so the import loop starts at byte 512.
      offset = 512;
    }

    for(; offset < tbytes ; offset += bytes){
      // Moves at most 0x100000 bytes per pass.
      bytes = (int)Math.min(tbytes-offset,bufsize);
      if(isImport){
	bytes = hp_read(bb,0,bytes,hp);
      } else if(isExport){
	bytes = ha.readExport(bb,offset,bytes);
      } else if(df != null){
	bytes = df_read(df,bb,offset,bytes);
      } else {
	bytes = bf.read(bb,0,bytes);
      }
      // Stops at the end of the input, on a failed read or on a failed write to the client.
      if(bytes <= 0)break;
      if(isImport){
	ha.writeExport(bb,bytes);
      } else if(hp.write(bb,0,bytes) < 0)break;
    }
    hp.close();
    } else {
      // HEAD still opens and closes the page so the headers are sent.
      hp.open();
      hp.close();
    }

    if(df != null) df.close();
    if(bf != null) bf.close();
    if(ha != null) ha.close();
  }

  /**
   * Rejects paths starting with a slash or backslash, a drive letter such as C:, or any .. segment
   * between either kind of separator.
   */
  private static boolean staysUnderRoot(String p){
    if(p.startsWith("/") || p.startsWith("\\"))return false;
    if(p.length() > 1 && p.charAt(1) == ':')return false;
    for(String s : p.split("[/\\\\]")){
      if(s.equals(".."))return false;
    }
    return true;
  }

  /**
   * Reads until the requested count arrives, pausing 1 ms on empty reads. End of stream returns
   * the partial count; an exception returns the partial count, or -1 if nothing was read.
   */
  public int hp_read(byte[] bb,int off,int bytes,HPage hp){
    int total = 0;
    int status;
    try {
      while(total < bytes){
	status = hp.getInputStream().read(bb,total,bytes-total);
	if(status > 0) total+=status;
	else if(status == 0) Thread.sleep(1,0);
	else if(status < 0) return total;
      }
    } catch (Exception e) {
      if(total == 0) total = -1;
    }
    return total;
  }

  /**
   * Byte offsets of the header fields that df_read rewrites.
   */
  static int OFF_DETACHED = 12;
  static int OFF_EXTSIZE = 28;
  static int OFF_DATASTART = 32;
  static int OFF_DATASIZE = 40;

  public int df_read(DataFile df, byte bb[], long off, int bytes){
    // The first call returns only the header, whatever was asked, so the caller's offset moves to
    // 512 and later calls read data. The copied header is rewritten to say the data follows at
    // byte 512 with the file's byte size, and its detached and extended-size fields are zeroed.
    if(off == 0){
      bytes = 512;
      System.arraycopy(df.hb,0,bb,0,bytes);
      Convert.packL(bb,OFF_EXTSIZE,0);
      Convert.packL(bb,OFF_DETACHED,0);
      Convert.packD(bb,OFF_DATASTART,512);
      Convert.packD(bb,OFF_DATASIZE,df.getSize()*df.dbpe);
    } else {
      bytes = df.read(bb,0,bytes);
    }
    return bytes;
  }

}
