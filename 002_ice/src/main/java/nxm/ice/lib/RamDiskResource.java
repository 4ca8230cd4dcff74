package nxm.ice.lib;

import java.io.File;

import nxm.sys.lib.Convert;
import nxm.sys.lib.IOResource;
import nxm.sys.lib.Native;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * Each ramdisk file is a 16-byte determinator holding paddr (bytes 0-7) and psize (bytes 8-15).
 * The data itself lives at rdaddr+paddr in the ramdisk.
 */
public class RamDiskResource extends IOResource {

//  ----------------------------------------------------------------------------
//  Common Block
//  ----------------------------------------------------------------------------

    private int fd;                                 // Used by Host to manipulate file
    private int fb;                                 // Used to access rd if not mapped
    private java.io.File file;
    private static int PGSZ = 8192;                 // Allocation Page Size
    private long paddr = -1;                    	// physical address, negative means not allocated
    private long psize;                         	// allocation size

    private long rdaddr;                            // Physical Address of ramdisk
    private long rdsize;                        	// Size of ramdisk
    private String rdpath;                            // Path to ramdisk

    public MDevIce pic;
    public DevIce.DmaMap map;					    // public because they can set map.mode

//  ----------------------------------------------------------------------------

    public boolean exists() {                   // Does file exist?

        return file.exists();

    }

    public boolean isFile() {

        return true;

    }


    public void setURL(String str) {

        super.setURL(str);
    	// The "ramd:" prefix is dropped so that file names the determinator on the host
    	// filesystem.
    	if (str.startsWith("ramd:")) str = str.substring(5);
        file = new java.io.File(str);

    }


//  ----------------------------------------------------------------------------
//  Methods
//  ----------------------------------------------------------------------------

    public boolean open() {                             // overridden

        isOpen = false;

//      Get Path, DevNo, and Physical Address and Size

        String auxstr = null;
        Table auxtbl = (Table) M.results.get("AUX");
        // Uses the first AUX entry that starts with the URL's directory. Field 1 is the path
        // (first five characters dropped), 2 the device, 3 the hex address, 4 the hex size.
        String path = urlstr.substring(0,urlstr.lastIndexOf('/')+1);
        Table.Iterator ti = auxtbl.iterator();
        while (auxstr == null && ti.getNext()) {
        	String s = ti.value.toString();
        	if (s.startsWith(path)) auxstr = s;
        }

		if (auxstr == null) M.error("RamDisk AUX entry not found for: "+urlstr);

        Parser p = new Parser(auxstr);
        rdpath = p.get(1).substring(5);
        String devn = p.get(2);
        rdaddr = Convert.s2xl(p.get(3));
        rdsize = Convert.s2xl(p.get(4));

        // A URL ending in '/' only resolves the AUX entry and reports not opened.
        if (urlstr.endsWith("/")) return false;					// Path check only

        // The fourth character of a four-character device name is the device number, e.g. "ram2"
        // gives 2; any other name gives 0.
        int devno = (devn.length() == 4) ? devn.charAt(3)-'0' : 0;
        pic = new MDevIce(M, "ICERAM,DEVNO="+devno+",IOM=NONE,PM=NONE");

//      Check ENV for Maxalloc to lessen memory allocation for RamDisk

        long maxalloc = M.results.getL("ENV.ICE.MAXALLOC", -1);
        // The environment value is in MB: 256 becomes 256 << 20 = 268435456 bytes.
        if (maxalloc > 0) pic.setMaxAlloc(maxalloc<<20);

//      If DUMMY RamDisk then Allocate Buffer from Memory

        if (rdaddr == 0 && rdsize != 0) {
        	pic.open();
        	rdaddr = pic.phys2long(pic.getKeyL(0, 0x81));		// MCAC_DATA_BASE
			pic.close();
		}

//      Open the ramdisk determinator file "and the buffer" -----------------

        fd = Native.fopen(file.toString(), dir);
        byte[] b = new byte[16];
        if (dir <= 0) {								// INPUT : Read Determinator
			Native.freadb(fd, b, 0, 16);            // Read paddr and psize
			paddr = Convert.unpackX(b,0);
			psize = Convert.unpackX(b,8);
			length = Math.min(length, psize);		// Cannot be longer than allocation
		} else {									// OUTPUT : Atomic Alloc	
			// The placeholder (-1, 1) ends at 0. If this file is among those listed, the gap
			// search can therefore start at offset 0: with no other files, paddr becomes 0.
			lockFileAlloc();						// Allocate Proper Ramdisk Segment to "file"
			Convert.packX(b, 0, -1);                // Pack paddr (set un-alloc), psize (min size 1 page)
			Convert.packX(b, 8, 1);
			Native.fwriteb(fd, b, 0, 16);			// Write paddr and psize
            Native.fseek(fd, 0);
			// Rounds up to whole pages: a length of 10000 gives 16384.
			psize = (length + PGSZ-1) / PGSZ * PGSZ;
			getAllocation();						// Set paddr
			Convert.packX(b, 0, paddr);             // Pack paddr and psize
			Convert.packX(b, 8, psize);
			Native.fwriteb(fd, b, 0, 16);			// Write paddr and psize
			lockFileFree();
		}

//      Open the ramdisk -----------------------------------

		if (devn.startsWith("RAM") || devn.startsWith("ram")) {    // RamDev
			map = pic.getMap();                         			// force mapped
			map.mode = 2;											// Real-Time
			map.bytes = length;
			map.paddr = getPhysicalAddress();
			map.dev = pic;											// some things assume DevIce in map
			map.devn = "iceram";
			if (devn.length() == 4) map.devn = "iceram"+devno;
			// Paged mapping is enabled on Linux only.
			map.setPaged(Shell.ostag.startsWith("lin"));			// Linux also mmaps
			isOpen = true;
		} else {													// Access through device file
			fb = Native.fopen("/dev/"+devn, dir);
			Native.fseek(fb, getPhysicalAddress());
			isOpen = fb > 0;
		}

        return isOpen;

    }


    public boolean close() {                                // overridden

        if (!isOpen) return false;
        if (fd != 0) Native.fclose(fd);
        if (fb != 0) Native.fclose(fb);
        if (map != null) map.close(10);
        isOpen = false;
        return true;                                    // success

    }


    public boolean delete() {

        return file.delete();

    }

    public long getLength() {                           // overridden

        return length;

    }


    public boolean seek(long offset) {                  // overridden

        if (offset == this.offset) return true;         // Already there
        this.offset = offset;
    	if (fb != 0) Native.fseek(fb, getPhysicalAddress()+offset);
        return true;

    }


    public long avail() {                               // overridden

        return length - offset;

    }


    public int read(byte[] buf, int boff, int bytes) {     // overridden

        // Reads are clipped to the bytes left before length.
        bytes = (int) Math.min(bytes, length - offset);

        if (map != null) {
            long vaddr = map.getVirtualAddress(offset, bytes);
            Native.p2ja(vaddr, 0, buf, boff, bytes);	// src, dst, wcnt
        } else {
            Native.freadb(fb, buf, boff, bytes);
        }

        offset += bytes;
        return bytes;

    }


    public int write(byte[] buf, int boff, int bytes) {    // overridden

        if (map != null) {
            bytes = (int) Math.min(bytes, length - offset);
            long vaddr = map.getVirtualAddress(offset, bytes);
            Native.ja2p(buf, boff, vaddr, 0, bytes);	// src, dst, wcnt
        } else {
			// Writes through the device file may grow the file; mapped writes are clipped to
			// length.
			bytes = checkAllocation(bytes);
            Native.fwriteb(fb, buf, boff, bytes);
        }

        offset += bytes;
        return bytes;

    }


    public int read(long lbuf, int boff, int bytes) {      // overridden

        bytes = (int) Math.min(bytes, length - offset);

        if (map != null) {
            long vaddr = map.getVirtualAddress(offset, bytes);
            Native.p2p(vaddr, 0, lbuf, boff, bytes);	// src, dst, wcnt
    	} else {
        	Native.fread(fb, lbuf, boff, bytes);		// To Output
        }

        offset += bytes;
        return bytes;

    }


    public int write(long lbuf, int boff, int bytes) {     // overridden

        if (map != null) {
            bytes = (int) Math.min(bytes, length - offset);
            long vaddr = map.getVirtualAddress(offset, bytes);
            Native.p2p(lbuf, boff, vaddr, 0, bytes);	// src, dst, wcnt
        } else {
			bytes = checkAllocation(bytes);      
        	Native.fwrite(fb, lbuf, boff, bytes);		// From Input
        }

        offset += bytes;
        return bytes;

    }


    public String toString() {                          // overridden

        return "RamDiskResource : "+getURL();

    }


//  ----------------------------------------------------------------------------
//  Extra Methods
//  ----------------------------------------------------------------------------

	private synchronized void getAllocation() { 		// Search Alloc Files and find Free Region

        // Insertion-sorts the allocations by paddr, with rdsize as a sentinel end. It then picks
        // the smallest gap that fits, taking the lowest address among equal gaps. Example: rdsize
        // 100 with [0,10) and [30,40) and psize 16 picks 10 (a gap of 20) over 40 (a gap of 60).
        String[] lf = M.io.listFiles(rdpath, "*", "det");
        int ndet = lf.length;

        long[] paddrs = new long[ndet+1];
        long[] psizes = new long[ndet+1];

        byte[] b = new byte[16];
        for (int i=0; i<ndet; i++) {
            String fname = rdpath + lf[i];
            int fd = Native.fopen(fname, -1);
            Native.freadb(fd, b, 0, 16);
            Native.fclose(fd);
            long paddri = Convert.unpackX(b, 0);
            long psizei = Convert.unpackX(b, 8);

			int j;
            for (j=0; j<i; j++) {					// Find sorted insertion point
				if (paddri <= paddrs[j]) break;
			}
          	for (int k=i-1; k>=j; k--) {
                paddrs[k+1] = paddrs[k];
                psizes[k+1] = psizes[k];
			}
			paddrs[j] = paddri;
			psizes[j] = psizei;
        }

        paddr = -1;
        long minsize = paddrs[ndet] = rdsize;

        for (int n=ndet-1; n>=0; n--) {
            long size = paddrs[n+1] - (paddrs[n]+psizes[n]);			// next - this upper
            if (size < psize || size > minsize) continue;
            paddr = paddrs[n] + psizes[n];
            minsize = size;
        }

        if (paddr < 0) {
            M.error("Could not allocate RamDisk buffer of "+psize+" bytes");
		}

    }


    private long extent = 0xFFFFFF;
    File lockFile;
	

    /**
     * Extends length to the write's end. Once that passes psize, psize is rounded up to a 16 MiB
     * boundary and rewritten in the determinator. Example: next 0x1800000 and bytes 0x100000 give
     * 0x2000000.
     */
    public int checkAllocation(int bytes) {				// Allocation on the Fly

 		long next = offset + bytes;

		if (length >= next) return bytes;			// Space Available
		length = next;
		if (psize >= length) return bytes;			// Within current allocation

//		Length greater than Atomic Buffer Allocation Size

		psize = (next + bytes + extent) & ~extent;	// Leave some extra space
		lockFileAlloc();
		long limit = allocLimit();					// Up to next allocation or ramdisk end
		if (psize > limit) psize = limit;
		if (next > psize) {
			bytes = (int) Math.max(0, psize - offset);
			length = offset + bytes;
		}
        byte[] b = new byte[16];
        Convert.packX(b, 0, paddr); 
        Convert.packX(b, 8, psize);       
		Native.fseek(fd, 0);
		Native.fwriteb(fd, b, 0, 16);        
		lockFileFree();

		return bytes;
		
    }


    private long allocLimit() {					// Space from paddr to next allocation or rdsize

        long limit = rdsize;
        byte[] b = new byte[16];
        String[] lf = M.io.listFiles(rdpath, "*", "det");
        for (int i=0; i<lf.length; i++) {
            int fdi = Native.fopen(rdpath + lf[i], -1);
            Native.freadb(fdi, b, 0, 16);
            Native.fclose(fdi);
            long paddri = Convert.unpackX(b, 0);
            if (paddri > paddr && paddri < limit) limit = paddri;
        }
        return limit - paddr;

    }


    public long getPhysicalAddress() {

        return rdaddr + paddr;

    }


    public Table getStatFS() {                          // overridden

		// Opens the resource first so rdpath and rdsize are set.
		if (!isOpen) open();

        String[] lf = M.io.listFiles(rdpath, "*", "det");
        int files = lf.length;

        long total = 0;

        byte[] b = new byte[16];
        for (int i=0; i<files; i++) {
            String fname = rdpath + lf[i];
            int fd = Native.fopen(fname, -1);
            Native.freadb(fd, b, 0, 16);
            Native.fclose(fd);
            long psizei = Convert.unpackX(b, 8);
			total += psizei;
        }

		// Sizes are in decimal MB: rdsize 2000000000 with 500000000 allocated gives TMBY 2000,
		// FMBY 1500 and USED 25.
		int tmby = (int)(rdsize/1000000);
		int fmby = tmby - (int)(total/1000000);
		int used = 100 - (100*fmby/tmby);
		String stats = "{PATH="+rdpath+",FILES="+files+",TMBY="+tmby+",FMBY="+fmby+",USED="+used+"}";
        return new Table(stats);
    }


// Allocate and Free Files are an Atomic Pair

	private void lockFileAlloc() {

		lockFile = new File(rdpath+"allocate.LOCK");
		// createNewFile succeeds for only one creator. After 100 failed tries the lock is taken
		// anyway.
		for (int i=0; i<100; i++) {					// Wait 100 x 0.01 = 1 Second
			try {
				if (lockFile.createNewFile()) return;
			} catch (Exception e) { }
			Time.sleep(.01);
		}

// Stale LockFile, Serious Error

		System.out.println("Overriding stale lock file "+lockFile);

	}


	private void lockFileFree() {		

		lockFile.delete();

	}


}
