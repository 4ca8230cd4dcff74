package nxm.ice.prim;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;

/**
 Merge set of data streams using a dynamic time-slicer. The inputs are named
 by the IN root followed by the channel number (1..NCHAN). Each transfer reads
 /TL elements from the open input with the earliest current time and writes
 them to the output.

 The channel count (NCHAN) is required.

 With /CTAG the channel index is embedded in the low bits of the output data.
*/
public class icemux extends Primitive
{
	private DataFile ho;
	private DataFile hi;
	private DataFile[] his;
	private double[] tis;
	private double[] tid;
	private boolean ctag; // embed channel tags
	private int nc; // # in file series
	private int icm; // channel with minimum time
	private int bpe; // output buffer bpe
	private Data db;

	public int open()
	{
		nc = MA.getL("NCHAN");
		xfer = MA.getL("/TL",256);
		ctag = MA.getState("/CTAG");
		String root = MA.getCS("IN");
		his = new DataFile[nc];
		tis = new double[nc];
		tid = new double[nc];
		icm = -1;
		
		for(int ic = 0; ic < nc; ic++)
		{
			hi = new DataFile();
			hi.init(this,root+(ic+1),"1000","S#,C#",0);
			if(hi.exists()) hi.open();
			// The first open input becomes the template for OUT.
			if(hi.isOpen && icm < 0) icm = ic;
			his[ic] = hi;
			tis[ic] = hi.getXStart();
			// Time advance per full transfer, e.g. xdelta 0.001 with /TL 256 gives 0.256.
			tid[ic] = hi.getXDelta()*xfer;
		}
		
		ho = MA.getDataFile("OUT",his[icm],0);
		ho.open(2);
		db = ho.getDataBuffer(xfer);
		bpe = (int)ho.getBPE();
		return(0);
	}

	public int process()
	{
		double tiMin = 0.0;
		icm = -1;
		for(int ic = 0; ic < nc; ic++) // find time-slice with minimum time
		{
			hi = his[ic];
			// Skips closed inputs and any not strictly earlier than the current minimum, so ties
			// go to the lowest channel.
			if(!hi.isOpen || icm >= 0 && tis[ic] >= tiMin) continue;
			icm = ic; tiMin = tis[ic];
		}
		if(icm < 0) return(9);

		hi = his[icm];
		int n = hi.read(db);
		if(n < 0) hi.close();
		if(ctag && n > 0) ctag(db.buf,icm,n);
		// Only full transfers are written and advance time. A short non-negative read is dropped
		// and the channel keeps its time, so it is chosen again.
		if(n == xfer)
		{
			ho.write(db);
			tis[icm] += tid[icm];
		}
		
		return(0);
	}

	public int close()
	{
		for(int ic = 0; ic < nc; ic++)
			his[ic].close();
		ho.close(); return(0);
	}
	
	private void ctagx(byte []buf, int ic, int n)
	{
		// Writes bit (i&3) of ic into bit 0 of byte 2i, for the first half of the bytes.
		int nb = (n*bpe)>>1;
		for(int i = 0; i < nb; i++)
			buf[i+i] = (byte)((buf[i+i]&0xFE)|(ic>>(i&3)&1));
	}
	
	// Store the low 4 bits of the channel index in bit-0 of bytes 0,2,4,6 of every 1024-byte block
	private void ctag(byte []buf, int ic, int n)
	{
		// nb is the byte count. Tags sit at each 1024-byte boundary, e.g. ic=5 sets bits 1,0,1,0
		// in bytes 0,2,4,6.
		int nb = (n*bpe);
		for(int i = 0; i < nb; i += 1024)
		{
			buf[i+0] = (byte)((buf[i+0]&0xFE)|(ic>>0&1));
			buf[i+2] = (byte)((buf[i+2]&0xFE)|(ic>>1&1));
			buf[i+4] = (byte)((buf[i+4]&0xFE)|(ic>>2&1));
			buf[i+6] = (byte)((buf[i+6]&0xFE)|(ic>>3&1));
		}
	}
}
