package nxm.ice.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
 Compares two data files (IN1 and IN2) element by element. Differences are
 counted and (optionally) displayed, up to /SHOW of them.

 The OUT file is opened with the promoted format type of the two inputs and
 its element size controls the comparison width.

 Unless /ALL is set, the first block is used to search for an offset of up to
 /SEEK samples between the two files. When one is found, subsequent reads are
 aligned. Warnings are written when 1) no correlation is found or 2) the files
 appear offset by a non-zero amount.

 /FIND searches the second file for the leading pattern of the first file.
 /MASK selects which bits of each 4-byte word are compared. /MAXCHK limits
 the number of samples checked. The total difference count is stored in /STAT.
*/
public class icediff extends Primitive
{
	private DataFile hd;
	private DataFile h1;
	private DataFile h2;
	private Data dd;
	private Data d1;
	private Data d2;

	private boolean all;
	private boolean sync;
	private int diffs;
	private int maxSeek;
	private int maxShow;
	private int maxChk;
	private int find;
	private int mask;
	private double offset = 0.0;
	private double total = 0.0;

	public int open()
	{
		h1 = MA.getDataFile("IN1","1000,2000","S#,C#",0);
		h1.open();
		h2 = MA.getDataFile("IN2","1000,2000","S#,C#",0);
		h2.open();
		maxChk = MA.getL("/MAXCHK",-1);
		maxSeek = MA.getL("/SEEK",64);
		maxShow = MA.getL("/SHOW",16);
		find = MA.getL("/FIND",-1);
		mask = MA.getL("/MASK",-1);
		all = MA.getState("/ALL");
		sync = all;

		byte dtype = h1.getFormatType();
		if(h1.getXDelta() != h2.getXDelta()) M.warning("File xdeltas do not match");
		if(h1.getXUnits() != h2.getXUnits()) M.warning("File xunits do not match");
		dtype = Data.promoteType(h1.getFormatType(),h2.getFormatType());

		// OUT better not be attached to h1 or h2
		hd = MA.getDataFile("OUT",h1,0);
		hd.setFormatType(dtype);
		hd.open(2|0x40);
		if(h1.typeClass == 2) { h1.setDFS(0); h2.setDFS(0); hd.setDFS(0); }

		// At least one element per transfer. /MAXCHK may shrink it and /TL overrides both.
		xfer = Math.max(1,(int)(bufSize / hd.dbpe));
		if(maxChk > 0 && maxChk < xfer) xfer = maxChk;
		xfer = MA.getL("/TL",xfer);

		d1 = h1.getDataBuffer(xfer,dtype);
		d2 = h2.getDataBuffer(xfer,dtype);
		dd = hd.getDataBuffer(xfer,dtype);

		return(0);
	}

	public int process()
	{
		offset = h1.seek();
		if((maxChk > 0) && (offset >= maxChk)) return(9);
		
		int n1 = h1.read(d1);
		if(n1 <= 0) return(9);
		int n2 = h2.read(d2);
		if(n2 <= 0) return(9);
		int n = Math.min(n1,n2);
		if(sync) total += n;

		if(find > 0)
		{
			for(int i = 0; i < (n-find); i++)
			{
				// offset all b2 relative to b1, find pattern match
				diffs = 0; checkBytes(d1,d2,0,i,hd.bpa,find,false);
				// The match position in IN2 is its read position after the read, less n, plus i.
				if(diffs == 0) M.info("Found pattern match at offset=" +
					((long)h2.seek()-n+i));
			}
			h1.seek(0.0); // reuse the same leading pattern for the next block of IN2
		}

		else if(!sync)
		{
			int seek = maxSeek;
			for(int i = 0; i < maxSeek; i++) // try forward and backward offsets
			{
				// Each trial compares maxSeek elements of IN1, starting at element maxSeek, with
				// IN2 shifted by +i or -i. Both buffers must hold about 2*maxSeek elements for
				// this.
				checkBytes(d1,d2,maxSeek,maxSeek+i,hd.bpa,maxSeek,false);
				if(diffs == 0) { seek = i; break; }
				// Cleared after every failed trial so that counting of real differences starts
				// from zero.
				diffs = 0;
				checkBytes(d1,d2,maxSeek,maxSeek-i,hd.bpa,maxSeek,false);
				if(diffs == 0) { seek = -i; break; }
				diffs = 0;
			}
			
			// seek keeps maxSeek only when no trial matched, because i never reaches maxSeek.
			if(seek == maxSeek) { M.warning("No correlation found"); seek = 0; }
			else if(seek != 0) M.warning("Files appear to be offset by " + seek + " samples");
			if(seek == 0) { h1.seek(0.0); h2.seek(0.0); }
			else { h1.seek(maxSeek); h2.seek(maxSeek+seek); }
			sync = true; return(0);
		}
		else checkBytes(d1,d2,0,0,hd.bpa,n,true);
		return(0);
	}

	public int close()
	{
		// Only the count from the aligned comparison pass reaches /STAT, since every failed
		// alignment trial is cleared.
		MR.put(MA.getU("/STAT"),diffs);
		M.info("Total of " + diffs + " differences found in " + total +
			" samples at " + Time.toString(Time.current()));
		h1.close();
		h2.close();
		hd.close(); return(0);
	}

	private String l2x(int i) { return Convert.l2x(i); }
	private String x2x(long i)
	{
		byte buf[] = new byte[8]; Convert.packX(buf,0,i);
		return Convert.bb2hex(buf,0,8);
	}

	/**
	 * Compares n elements of IN1 from element pos1 against IN2 from pos2. Equality is tested 4 or
	 * 8 bytes at a time, so elements narrower than 4 bytes are compared in groups. A mismatch
	 * within a group counts as one difference. Without /MASK the last group stops at n elements.
	 */
	private void checkBytes(Data d1, Data d2, int pos1, int pos2, int bpa, int n, boolean show)
	{
		byte[] b1 = d1.buf;
		byte[] b2 = d2.buf;

		// A negative bpa scales n by -bpa/8 and switches to single-byte steps, e.g. n=64 with
		// bpa=-4 gives 32.
		if(bpa < 0) { n = (n*-bpa)/8; bpa = 1; }
		pos1 *= bpa; pos2 *= bpa; n *= bpa;

		boolean ok; // all bytes in set are equal
		int m1,m2;
		int bps = bpa > 4 ? 8 : 4;
		for(int i = 0; i < n; i += bps,pos1+=bps,pos2+=bps)
		{
			// check if the bytes in this set are equal
			if(!all) 
			{
				if(mask == -1)
				{
					ok = true;
					for(int j = 0; j < bps && i+j < n; j++) if(b1[pos1+j] != b2[pos2+j]) ok = false;
					if(ok) continue;
				}
				else
				{
					m1 = mask & Convert.unpackL(b1,pos1);
					m2 = mask & nxm.sys.lib.Convert.unpackL(b2,pos2);
					if(m1 == m2) continue;
				}
			}
			diffs++;
			// Parsed as all || (show && diffs <= maxShow), so /ALL reports every word regardless
			// of /SHOW. With /ALL no equality test is made, so every word also counts as a
			// difference.
			if(all || show && diffs <= maxShow)
			{
				// Element index of this word: the IN1 position before the read plus the byte index
				// divided by bpa.
				long off = (long)(offset+i/bpa);
				if(bps == 8)
				{
					long m1x = Convert.unpackX(b1,pos1);
					long m2x = Convert.unpackX(b2,pos2);
					M.info(" b1=" + x2x(m1x) + " b2=" + x2x(m2x) +
						" xor=" + x2x(m1x^m2x) + " at " + l2x((int)off) + " or " + off);
				}
				else
				{
					m1 = Convert.unpackL(b1,pos1);
					m2 = Convert.unpackL(b2,pos2);
					M.info(" b1=" + l2x(m1) + " b2=" + l2x(m2) +
					" xor=" + l2x(m1^m2) + " at " + l2x((int)off) + " or " + off);
				}
			}
		}
	}
}
