package nxm.ice.lib;

import java.io.File;

import nxm.sys.lib.Convert;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

//- : Read/write/delete IceBlock Resources
public class IceBlockResource extends IOResource 
{
   private int     fb;
   private File    file;

   private static int PGSZ = 8 * 1024;	// allocation page size

   private long    paddr  = -1;
   private long    psize;
   private long    rdaddr;
   private long    rdsize;

   private String rdpath;             // Path to IceRAM dev.  set by openRAM()
   public  MDevIce pic;
   public  DevIce.DmaMap map;

   public int   type;		// Ram, MemDev, IceFS
   public int   devno;

   //- Resource types
   public static String typeList = "Raw,Ram,IceFS,PIC,NIC,PAC,IceBlk";
   public static int RAW = 0;
   public static int RAM = 1;
   public static int IFS = 2;
   public static int PIC = 3;
   public static int NIC = 4;
   public static int PAC = 5;
   public static int BLK = 6;

   //- Returns true if this resource already exists (and is a file)
   public boolean exists()
   {
      return file.exists();
   }

   public boolean isFile()
   {
      return true;
   }

   //- Set IO resource url
   public void setURL(String url)
   {
      super.setURL(url);

      if(url.startsWith("ramd:"))
      { type = RAM; url = url.substring(5); }
      else if (url.startsWith("ice:"))
      { 
	type = RAM; 
        url = url.substring(4);

        int i;
        // Each device number is one digit after the keyword, converted to a zero-based index; a
        // later match overrides an earlier one, so "/nic" wins over "/pic" and "/icefs".
        if ((i = url.indexOf("/icefs")) > 0)
        { type = IFS; devno = Convert.s2l(url.substring(i+6,i+7)) - 1; }
        if ((i = url.indexOf("/pic"))   > 0)
        { type = PIC; devno = Convert.s2l(url.substring(i+4,i+5)) - 1; }
        if ((i = url.indexOf("/nic"))   > 0)
        { type = NIC; devno = Convert.s2l(url.substring(i+4,i+5)) - 1; }
      }
      else if (url.startsWith("file:"))
      { type = RAW; url = url.substring(5); }
      else 
      { type = RAW; }

      // Plain or file: paths under an icefs directory are treated as IceFS so direct I/O is not
      // forced in openFIO.
      if (type == RAW && url.indexOf("/icefs") >= 0)
        type = IFS;

      file = new File(url);
   }

   //-  Open this resource
   //-  @return true if open was successful
   public boolean open()
   {
      if(type == RAM)
        openRAM();

      else if (type == PIC)
        openPIC();

      else if (type == IFS)
        openFIO();

      else if (type == RAW)
        openFIO();

      else
        M.error("IceBlockResource type=" + type + " not handled yet");

      offset = 0;

      return isOpen;
   }

   //- Attempt to open a memory resource
   //- <p>
   //- Direction dir = 1:write (creates a new allocation), else read only
   //-
   public boolean openRAM()
   {
     isOpen = false;

     String devn    = null;
     String auxstr  = null;
     // Keeps everything up to and including the last slash, which is the key searched for among
     // the AUX table entries.
     String path    = urlstr.substring(0,urlstr.lastIndexOf('/')+1);

     rdpath = path.substring(4);	//- Strip off "ice:" prefix

     Table auxtbl   = (Table) M.results.get("AUX");
     Table.Iterator ti = auxtbl.iterator();

     //- Get the AUX string for this path
     while(auxstr==null && ti.getNext())
     { String s = ti.value.toString();
       if(s.startsWith(path)) auxstr = s;
     }

     if (auxstr == null)
       M.error("IceBlock AUX entry not found for: "+urlstr);

     //- Get info from the AUX string
     //-  {PATH=/opt/ice/dev/icemem,DEVN=icemem,ADDR=1100000000,SIZE=4000000}
     Parser p = new Parser(auxstr);

     // The AUX entry fields are taken by position: path, device name, base address and size, with
     // addresses in hex. The scheme up to ':' is dropped from the path.
     rdpath  = p.get(1).substring(p.get(1).indexOf(':')+1);
     devn    = p.get(2);
     rdaddr  = Convert.s2xl(p.get(3));
     rdsize  = Convert.s2xl(p.get(4));

     // A URL ending in "/" names the device directory only, so just the path info is loaded and
     // the resource stays closed.
     if (urlstr.endsWith("/"))			// Only get path info if no file
     {
       return false;
     }

     //- Open the device as specified
     pic = new MDevIce(M,"ICERAM,DEVNO=0");

     long maxalloc = M.results.getL("ENV.ICE.MAXALLOC",-1);
     // ENV.ICE.MAXALLOC is given in MiB; the shift converts it to bytes.
     if(maxalloc > 0) pic.setMaxAlloc(maxalloc << 20);

     // A zero base address with a nonzero size means the base is read from the device itself.
     if(rdaddr==0 && rdsize!=0)	//- Get device address if 0
     {
       pic.open();
       rdaddr = pic.phys2long(pic.getKeyL(0,129));
       pic.close();
     }

     //- Open the resource file to get it's address

     byte[] detbuf = new byte[16];

     // Readers take the buffer address and size from the 16-byte .det header and clamp length so
     // reads cannot run past the allocation.
     if(dir <= 0)
     {
       int fd = Native.fopen(file.toString(),dir);
       Native.freadb(fd, detbuf, 0, 16);
       if (fd != 0) Native.fclose(fd);

       paddr  = Convert.unpackX(detbuf,0);
       psize  = Convert.unpackX(detbuf,8);
       length = Math.min(length,psize);
     }
     else				// Create a new allocation
     {
       // The lock spans create, allocate and rewrite so parallel processes cannot pick the same
       // hole.
       lockFileAlloc();
       int fd = Native.fopen(file.toString(),dir);

       // A placeholder header (paddr -1, size 1) is written first so the new .det file is counted
       // by getAllocation's listing before the real address is known, then rewritten in place
       // after the seek.
       Convert.packX(detbuf,0,-1L);
       Convert.packX(detbuf,8, 1L);
       Native.fwriteb(fd,detbuf,0,16);
       Native.fseek(fd,0L);

       // Rounds the request up to whole 8 KiB pages, e.g. length 10000 gives psize 16384; length 0
       // gives 0.
       psize  = ((length + PGSZ-1)/PGSZ) * PGSZ;
       getAllocation();
       Convert.packX(detbuf,0,paddr);
       Convert.packX(detbuf,8,psize);
       Native.fwriteb(fd,detbuf,0,16);
       if (fd != 0) Native.fclose(fd);
       lockFileFree();
     }

     //- Now map the resource buffer address / size
     map = pic.getMap();
     map.mode = 2;
     map.bytes = length;
     // The mapped address is the device base plus this file's offset within the device.
     map.paddr = getPhysicalAddress();
     map.dev   = pic;
     map.devn  = null;
     map.setPaged(Shell.ostag.startsWith("lin"));

     isOpen = true;
     return isOpen;
   }

   //- Attempt to open a PIC device resource
   //- <p>
   //- Direction dir = 1:write, else read only
   //-
   public boolean openPIC()
   {
     isOpen = false;

     fb = FileIO.fopen("/dev/"+file.toString(),dir);
     FileIO.fseek(fb,getPhysicalAddress());
     isOpen = fb > 0;
     return isOpen;
   }

   //- Attempt to open a FileIO resource
   //- <p>
   //- Direction dir = 1:write, else read only
   //-
   public boolean openFIO()
   {
     isOpen = false;
     int flags = 0;

     // Direct I/O (flag 4) defaults on for written .det files outside IceFS and threaded I/O (flag
     // 8) defaults off; both can be set by the USEDIRECT and USETHREADED qualifiers.
     boolean direct = urlstr.endsWith(".det") && (dir > 0) && (type != IFS);
     boolean cache  = urlstr.endsWith(".pkt") && (dir > 0);
     boolean thread = false;

     if(qualTable != null) direct = qualTable.getState("USEDIRECT", direct);
     if(qualTable != null) thread = qualTable.getState("USETHREADED",thread);

     if (direct) flags |= 4;
     if (thread) flags |= 8;

     fb = FileIO.fopen(file.toString(),dir,flags);
     isOpen = fb > 0;

     length = file.length();

     // Write caching applies only to written .pkt files; the extra 4096 bytes give room for a
     // write that starts just below CBSZ.
     if(cache) { cbuf = new byte[CBSZ+4096]; clen = 0; }

     return isOpen;
   }

   private static int CBSZ = 128 * 1024;
   public  int   clen = 0;
   public  byte[] cbuf = null;

   //- Close this resource
   //- @return false if resource was not open
   public boolean close() 
   {
     // Pending cached bytes are flushed before the handle is closed or the file position moves.
     if(clen > 0) flushCache();

     if(isOpen && type == PIC && pic != null) pic.close();

     if (!isOpen) return false;

     if(fb > 0) FileIO.fclose(fb);
     if(map!= null) map.close(10);

     isOpen = false;
     return true;
   }

   //- Delete this resource
   public boolean delete() 
   {
     return file.delete();
   }

   //- Get the size of this resource
   public long getLength() 
   {
     return length;
   }

   //- Seek to specified offset
   //- @param offset offset to set file to
   public boolean seek(long offset) 
   {
     // The flush happens before the same-offset shortcut so cached data never waits past a seek.
     if(clen > 0) flushCache();

     if (offset == this.offset) return true;

     if((fb > 0) && FileIO.fseek(fb, offset) != offset)
       return false;

     this.offset = offset;
     return true;
   }

   //- Returns bytes available to read
   public long avail() 
   {
     return length - offset;
   }

   //- Read buffer from object.
   //- <p>
   //- @param buf array to fill
   //- @param boff offset into buf to fill
   //- @param bytes number of bytes to read
   //- @return number of bytes read
   public int read(byte[] buf, int boff, int bytes) 
   {
     //- If file is below the length, trim read request
     bytes  = (int) Math.min(bytes, length - offset);

     if(map != null) 
     { long vaddr = map.getVirtualAddress(offset,bytes);
       Native.p2ja(vaddr,0,buf,boff,bytes);
     }
     else
       bytes = FileIO.freadb(fb, buf, boff, bytes);

     if (bytes > 0) offset += bytes;

     return bytes;
   }

   private void flushCache()
   {
     FileIO.fwriteb(fb, cbuf, 0, clen);
     clen = 0;
   }

   //- Write buffer to resource
   //- <p>
   //- @param buf buffer to send
   //- @param boff offset to start reading from
   //- @param bytes number of bytes to read from buffer
   //- @return number of bytes written
   public int write(byte[] buf, int boff, int bytes) 
   {
     if(map != null)
     { bytes = (int) Math.min(bytes, length - offset);
       long vaddr = map.getVirtualAddress(offset,bytes);
       Native.ja2p(buf,boff,vaddr,0,bytes);
     }
     else if (cbuf != null)
     { if(clen >= CBSZ || clen+bytes > cbuf.length) flushCache();
       if(bytes > cbuf.length) bytes = FileIO.fwriteb(fb, buf, boff, bytes);
       else { System.arraycopy(buf,boff,cbuf,clen,bytes); clen += bytes; }
     }
     else
     { bytes = FileIO.fwriteb(fb, buf, boff, bytes);
     }

     if (bytes > 0) offset += bytes;

     return bytes;
   }

   //- Read buffer from resource into data buffer
   //- <p>
   //- @param lbuf long buffer to read into
   //- @param boff offset into buf to read
   //- @param bytes number of bytes to read into long buffer
   //- @return number of bytes read
   public int read(long lbuf, int boff, int bytes) 
   {
     bytes = (int) Math.min(bytes, length - offset);

     if(map != null) 
     { long vaddr = map.getVirtualAddress(offset,bytes);
       Native.p2p(vaddr,0,lbuf,boff,bytes);
     }
     else
       bytes = FileIO.fread(fb, lbuf, boff, bytes);

     if (bytes > 0) offset += bytes;

     return bytes;
   }

   //- Write buffer from data buffer into file
   //- <p>
   //- @param lbuf long buffer to write from
   //- @param boff offset into buf to write
   //- @param bytes number of bytes to write
   //- @return number of bytes written
   public int write(long lbuf, int boff, int bytes) 
   {
     if(map != null)
     { bytes = (int) Math.min(bytes, length - offset);
       long vaddr = map.getVirtualAddress(offset,bytes);
       Native.p2p(lbuf,boff,vaddr,0,bytes);
     }
     else
     { if(clen > 0) flushCache();
       bytes = FileIO.fwrite(fb, lbuf, boff, bytes);
     }

     if (bytes > 0) offset += bytes;

     return bytes;
   }

   //- Return String description
   //- @return String description of this IO object resource
   public String toString() 
   {
     return "IceBlockResource: " + getURL();
   }

   //- Get large buffer in IceRAM if available
   //-
   private synchronized void getAllocation()
   {
     //- First make a table of currently in use buffers

     int ndet = 0;
     String lf[] = M.io.listFiles(rdpath,"*","det");

     ndet = lf.length;

     long[] paddrs = new long[ndet+1];
     long[] psizes = new long[ndet+1];
     byte [] detbuf = new byte[16];

     for(int i=0; i<ndet; i++)
     { String fname = rdpath+lf[i];
       int fd = Native.fopen(fname,-1);
       Native.freadb(fd,detbuf,0,16);
       Native.fclose(fd);
       long paddri = Convert.unpackX(detbuf,0);	// Get file's IceMem buff paddr
       long psizei = Convert.unpackX(detbuf,8);	// Get file's IceMem buff size

       // Scan for correct place to insert in table (to keep it sorted)
       int j;
       // Insertion sort by paddr: find the first slot whose address is not below this one; equal
       // addresses keep arrival order after earlier entries.
       for(j=0; j<i && paddri > paddrs[j]; j++) { }
       
       for(int k=i-1; k>=j; k--)
       { paddrs[k+1] = paddrs[k];
         psizes[k+1] = psizes[k];
       }

       paddrs[j] = paddri;
       psizes[j] = psizei;
     }

     //- Scan table for holes, then pick the smallest one that fits

     paddr = -1;
     // The extra slot holds rdsize as a sentinel start, so the last hole runs from the highest
     // allocation's end to the device end. minsize starts at rdsize so any hole up to the whole
     // device can win.
     long minsize  = paddrs[ndet] = rdsize;     // Add entry for end of icemem dev

     // Best fit: a hole qualifies if it holds psize, and a later (lower) hole of equal size
     // replaces an earlier one, so ties go to the lowest address. Space below the first allocation
     // is never considered; with no .det files the loop does not run and paddr stays -1.
     for(int n=ndet-1; n>=0; n--)
     { long size = paddrs[n+1] - (paddrs[n] + psizes[n]);
       if(size >= psize && size <= minsize)
       { paddr = paddrs[n] + psizes[n];
         minsize = size;
       }
     }

     if(paddr < 0)
       M.error("Could not allocate IceBlock buffer of "+psize+" bytes");
   }

   private long extent = 0x00FFFFFF;
   File lockFile;

   public int checkAllocation(int bytes)
   {
     long next = offset + bytes;

     if(length >= next) return bytes;

     length = next;

     if(psize >= length) return bytes;		// Only grow buffer if needed

     // Grows to a 16 MiB boundary past next+bytes, e.g. next 20000000, bytes 1000000 gives
     // 33554432. The new size is written back to the .det header but the buffer is not moved, so
     // it can overlap a neighbour's allocation.
     psize = (next + bytes + extent) & ~extent;

     byte[] detbuf = new byte[16];
     Convert.packX(detbuf,0,paddr);
     Convert.packX(detbuf,8,psize);
     int fd = Native.fopen(file.toString(),dir);
     Native.fwriteb(fd,detbuf,0,16);
     Native.fclose(fd);

     return bytes;
   }

   public long getPhysicalAddress()
   {
     return rdaddr + paddr;
   }

   public Table getStatFS()
   {
     if(!isOpen) open();

     String lf[] = M.io.listFiles(rdpath,"*","det");

     int files = lf.length;
     long total = 0;
     byte[] detbuf = new byte[16];

     for(int i=0; i<files; i++)
     { String fname = rdpath+lf[i];
       int fd = Native.fopen(fname,-1);
       Native.freadb(fd,detbuf,0,16);
       Native.fclose(fd);
       long psizei = Convert.unpackX(detbuf,8);
       total += psizei;
     }

     // Sizes are reported in decimal megabytes; USED is the percent of those not free, rounded
     // down.
     int tmby = (int) (rdsize / 1000000);
     int fmby = tmby - (int) (total / 1000000);
     int used = 100 - ((100 * fmby) / tmby);

     String stats = "{PATH="+rdpath+",FILES="+files+",TMBY="+tmby+",FMBY="+fmby+",USED="+used+"}";
     return new Table(stats);
   }

   //- Lock file used to serialize allocations between parallel processes

   private void lockFileAlloc()
   {
     lockFile = new File(rdpath+"allocate.LOCK");

     // Tries about 100 times at 10 ms each (about one second), then proceeds without owning the
     // lock; lockFileFree still deletes the file.
     for(int i=0; i<100; i++)
     { 
       try { if(lockFile.createNewFile()) return; } catch (Exception e) { }
       Time.sleep(0.01);
     }
     System.out.println("Overriding stale lock file "+lockFile);
   }

   private void lockFileFree()
   {
     lockFile.delete();
   }
}
