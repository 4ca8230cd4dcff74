/*
 * Copies the IN file to the OUT file in chunks of up to /TL bytes, running through the input
 * /REPLAY times. open() opens the ICERAM device and both files, maps any file held on a
 * RamDiskResource into DMA memory, and allocates one native buffer. process() moves one chunk per
 * call and returns 9 once the replay passes or the data run out. close() reports the transfer rate
 * and releases the maps, device, buffer and files. Output can also go through an Archiver, or be
 * unpacked from 12-bit packing.
 */
package nxm.ice.prim;

import nxm.ice.lib.Archiver;
import nxm.ice.lib.DevIce;
import nxm.ice.lib.MDevIce;
import nxm.ice.lib.RamDiskResource;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Native;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;
import nxm.sys.libg.GProgress;

/**
 * A primitive that copies data between files exercising IO in various ways (Native).
 */
public class icecopy extends Primitive {
	/**
	 * Default chunk size of 4<<20 = 4194304 bytes, used when /TL is not given.
	 */
	private final static int XFER=4<<20;
	private final static long B2G=1L<<31;
	private DataFile hi,ho;
	private long offset,length,ooff,olen,otop;
	private long ptr,ptrm,ptri,ptro;
	private int flags=F_NATIVE;
	private GProgress gpw;
	private double time;
	private double rate,osize;
	private MDevIce pic;
	private DevIce.DmaMap mapi,mapo;
	private Archiver ha;
	private int replay,pass,unpack,upm,xfer;
	private byte[] tbuf;
	private String arch;
	private boolean async;
	/**
	 * flagList names the options in the same order as these bit values.
	 */
	public static int F_ATTACH=1, F_NATIVE=2, F_NIN=4, F_NOUT=8, F_ASYNC=16;
	public static String flagList="Attach,Native,nIn,nOut,Async";

	public int open() {
		flags=MA.getOptionMask("/FLAGS", flagList, flags);
		boolean isn=is(F_NATIVE),att=is(F_ATTACH)||MA.getState("/ATTACH");
		// Adds 128 to both file open modes when the Native flag is set.
		int hnf=isn?128:0;
		unpack=MA.getL("/UNPACK");
		arch=MA.getS("/ARCH");
		if (arch.length() <= 0) arch=null;
		replay=MA.getL("/REPLAY",1);
		osize=MA.getD("/OSIZE",-1);
		async=is(F_ASYNC);
		pic=new MDevIce();
		if (pic.open("ICERAM",0) < 0) M.error("Problem opening ICERAM");
		hi=MA.getDataFile("IN");
		hi.open(1|hnf);
		// For a RAM-disk input, process() points ptr straight into the mapped memory instead of
		// reading.
		if (hi.io instanceof RamDiskResource) {
			mapi=pic.mapFile(hi);
			if (mapi == null) M.error("Problem mapping ICERAM DMA memory");
			mapi.setPaged(false);
			ptri=mapi.getVirtualAddress(0,mapi.bytes);
		}
		rate=hi.getRate();
		ho=MA.getDataFile("OUT",hi,0);
		ho.setDetached(att?0:1);
		if (unpack == 12) ho.setFormatType((byte)'I');
		if (arch != null) {
			ha=new Archiver();
			ha.init(this,ho.getURL()+arch,ho,0);
			ha.open(128);
			osize=ha.getSize();
		} else {
			// Without /OSIZE or an archive, the output holds the whole input once per replay, e.g.
			// 1000 elements with /REPLAY=3 gives 3000.
			if (osize < 0) osize=hi.getSize()*replay;
			ho.setSize(osize);
			ho.open(2|hnf);
		}
		if (ho.io instanceof RamDiskResource) {
			mapo=pic.mapFile(ho);
			if (mapo == null) M.error("Problem mapping ICERAM DMA memory");
			mapo.setPaged(false);
			ptro=mapo.getVirtualAddress(0,mapo.bytes);
			ho.seek(osize);
		}
		xfer=MA.getL("/TL",XFER);
		pass=0;
		offset=0;
		// Lengths and offsets are kept in bytes, as elements times bytes per atom.
		length=(long)(hi.getSize()*hi.bpa);
		ooff=0;
		olen=(long)(ho.getSize()*ho.bpa);

		// ptrm keeps the allocated address, so close() frees it even after ptr has been redirected
		// into mapped input.
		ptr=ptrm=Native.alloc(xfer);
		if (ptr < 0) M.error("Unable to allocate buffer");
		double top=MA.getD("/TOP"),dur=MA.getD("/DUR");
		if (unpack == 12) {
			// Rounds xfer down to a multiple of 768 so it divides by 3: 4194304 becomes 5461*768 =
			// 4194048, and tbuf then holds 4194048/3*4 = 5592064 bytes.
			xfer=(xfer/768)*768;
			upm=rate > 650e6 ? -2 : -1;
			tbuf=new byte[(xfer/3)*4];
			// Packed input positions scale by 0.75 and the start is masked to a 256-byte boundary,
			// e.g. top=1, rate=1000, bpa=1 gives 750&~0xff = 512.
			if (top > 0) offset=((long)(top*.75*rate)*hi.bpa)&~0xff;
			if (dur > 0) length=Math.min(length,offset+((long)(dur*.75*rate)*hi.bpa));
		} else {
			if (top > 0) offset=(long)(top*rate)*hi.bpa;
			if (dur > 0) length=Math.min(length,offset+((long)(dur*rate)*hi.bpa));
		}
		// otop is where each replay pass restarts.
		otop=offset;
		if (offset != 0) hi.seek(offset/hi.bpa);
		if (MA.find("/AGPW")) {
			String text="ICECOPY "+hi.getURL()+" to "+ho.getURL();
			gpw=new GProgress(this,"Transfer Progress","Run,Pause,Abort",text,0,0,0,this);
			gpw.setLabel("PROGRESS");
		}
		time=Time.current();
		return 0;
	}

	public int process() {
		// A chunk is limited by whichever of input or output has fewer bytes left; nothing left
		// ends the run with 9.
		long avail=Math.min(length-offset,olen-ooff);
		int n=(int)Math.min(xfer, avail);
		if (n <= 0) return 9;
		int nr=n;
		if (!is(F_NIN)&&(nr>0)) {
			if (mapi != null) ptr=ptri+offset;
			else if (mapo != null) nr=hi.read(ptro+ooff,0,n);
			else nr=hi.read(ptr,0,n);
		}
		int nw=nr;
		if (!is(F_NOUT)&&(nw>0)) {
			if (ha != null)	ha.write(ptr,0,nr,-1);
			else if (mapo != null) {
				// With both sides mapped, a native copy moves the bytes; with mapped output alone,
				// the read already placed them.
				if (mapi != null) Native.p2p(ptr, 0,ptro+ooff,0,nw);
			} else if (unpack == 12) {
				// Unpacking grows each 3 input bytes to 4, e.g. 768 read bytes become 1024
				// written.
				nw=nr*4/3;
				pic.cvt12(ptr,tbuf,nw,upm);
				ho.write(tbuf, 0, nw);
			} else if (!async||(ho.io.avail() >= nr)) nw=ho.write(ptr,0,nr);
		}
		if (nw < nr) M.warning("Problem performing I/O");
		offset+=nr;
		// The input wraps to the /TOP offset for each replay pass, and the output wraps at its end as a ring.
		if (offset == length) {
			offset=otop;
			hi.seek(offset/hi.bpa);
			pass++;
		}
		ooff+=nw;
		if (ooff == olen) {
			ooff=0;
			ho.seek(ooff);
		}
		if (gpw != null) gpw.setProgress(getProgress());
		if (pass >= replay) return 9;
		return 0;
	}

	public int close() {
		// Bytes moved count every full pass plus the current offset.
		double total=pass*length+offset;
		double dtim=Time.current()-time;
		// Rate is in MB/s, with time floored at 0.0011 s to avoid dividing by zero, e.g. 8e6 bytes
		// in 2 s gives 4.
		int rate=(int)(0.000001*total/Math.max(0.0011,dtim));
		float ftot=(float)(total*0.000001);
		float ftim=(float)(dtim-(dtim%0.001));
		if (verbose) M.info("Transfer rate = "+ftot+" / "+ftim+" = "+rate+" Mby/sec");
		if (mapi != null) mapi.close();
		if (mapo != null) mapo.close();
		if (pic != null) pic.close();
		if (ptrm > 0) Native.free(ptrm);
		if (gpw != null) gpw.close();
		hi.close();
		ho.close();
		if (ha != null) {
			ha.flush();
			ha.close();
		}
		return 9;
	}
	
	public double getProgress() {
		// Fraction of all replay passes done, e.g. pass 1 at half the length with /REPLAY=2 gives
		// 0.75.
		return (pass+((double)offset/length))/replay;
	}
	private boolean is(int mask) {
		return (flags&mask)!=0;
	}
}
