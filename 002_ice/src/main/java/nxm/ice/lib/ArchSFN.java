package nxm.ice.lib;

import nxm.sys.lib.Convert;

public class ArchSFN {
	
	private String format, quals;	// INDEXED NAME SPECIFICATION
	private int indx, indx0, indxt;	// INDEXED FILE LAST, FIRST NUMBERS AND TOP
	private int nsf;				// NUMBER OF FILES 
	private int xfer;				// SAMPLE TRANSFER SIZE
	private boolean legit;			// VALID FILE
	private Archiver.ToC toc;				// TOC READER OBJECT
	private Object ref;				// CALLER REFERENCE OBJECT FOR REMOTE URL
	private double clen,flen,tlen;	// TOTAL LENGTH OF CONCATENATED ARCHIVE IN SECONDS
	private double rate = 1.0;		// ARCHIVE DATA MODE SAMPLE RATE (1.0 = IQCF[2.0])
	private double top, toff;		// TOP TIME IN SEC	
	private double dur = -1;		// DUR, END TIME IN SEC

	public ArchSFN() {}
	
	public ArchSFN(Object _ref, String spec, int nsf) {
		ref = _ref;
		setSize(nsf);
		setSFN(spec);
	}
	
	public boolean setSFN(String fq) {
		int p,q,i,j,k,s,n,t;
		char c,cl;
		boolean lz;
		String form;
		j = k = -1;								// last digit index and first digit index
		p = fq.indexOf("%");					// %XX format indicates no numbering
		q = fq.indexOf("{");					// '{' indicated included qualifiers
		t = fq.indexOf("(");					// '(' as well
		// Uses the earlier of '{' and '('. A bracket at position 0 is not treated as a qualifier.
		if ((t > 0) && ((t < q) || (q < 0)))	// either left most
			q = t;								// or first found
		if (q > 0) {							// FOUND ?
			quals = fq.substring(q);			// separate qualifiers string with no checking
			fq = fq.substring(0, q);			// separate filename
		}
		s = fq.lastIndexOf("/") + 1;			// skip over any directories
		cl = '.';
		// Scans backwards for the last digit group followed by one of "._-/" or the end of the
		// name. "data_0042.tmp" gives n=4, format "data_%04d.tmp" and index 42. The character at s
		// is never examined.
		for (i = fq.length()-1; i > s; i--) {
			c = fq.charAt(i);					// scan for digit delimited from alpha's by "._-/" and neither last digit or any alpha allowed after last number group
			if ((k < 0) && isDigit(c) && isDelimit(cl))
				k = i;							// "[.-_/] [0-9]+ .*" in reverse order
			if ((k > 0) && isDigit(c))
				j = i;							// last digit group found
			if ((k > 0) && !isDigit(c))
				break;							// last digit group ended
			cl = c;
		}
		n = ((k >= 0) && (j >= 0))? k - j+1 : 0;	// last digit field width found
		// A name that already holds '%' is used as the format as is, numbered from 0.
		if (p >= 0) {						// IMBEDDED FORMAT
			format = fq;
			indx0 = indx = 0;
		} else if (n > 0) {					// ALREADY IN SEQUENTIAL FORMAT X..X1234YY
			lz = (n > 1) && fq.charAt(j)=='0';			// LEADING ZERO if starting with 0
			form = lz? "%0"+n+"d" : "%d";	// GENERATE FORMAT [concatenation will be done by compiler]
			format = fq.substring(0,j) + form + fq.substring(k+1); // create format specifier
			indx = indx0 = Convert.s2l(fq.substring(j,k+1)); // get starting index from last values 
		} else {							// TABLE OF CONTENTS BASED RECORDED ARCHIVE
			// With no digit group, names are fq_1, fq_2, and so on, and a table of contents fq_toc
			// is tried.
			format = fq + "_%d";			// archive has no index and toc names a precursor
			indx = indx0 = 1;
			toc = new Archiver.ToC(ref, fq+"_toc", nsf, -1.0, 65);
			if (toc.isOpen()) {
				// The TOC count replaces the constructor size and must be set before nextIndex,
				// which uses it for rollover. indx=0 makes the first advance land on record 1.
				nsf = toc.size();			// READ TOC FILE MUST PRECEEDE EXTRACT
				tlen = toc.getLength();		// SET FULL BUFFER LENGTH
				clen = 0.0;
				indx = 0;
				nextIndex();	// ADVANCE FOR 1st
			    if (toc.tocr.getRate() > 0.0)
			    	rate = toc.tocr.getRate();
				System.out.println("Using TOC file="+toc.df.getURL()+" entries="+nsf+" time="+tlen);
			} else
				toc = null;
		}
		indxt = indx0;
		legit = true;
		return legit;
	}

	/**
	 * WHEN INCREMENTING THE INDEX, THE ROLLOVER PROCEDURE IS AS FOLLOWS:
	 * IF THE FILE SIZE IS KNOWN THEN INDEX WILL ROLLOVER ONCE INDEX0 + FILE SIZE
	 * FOR A TOC ARCHIVE, RECORDS OUTSIDE THE TOP/DURATION WINDOW ARE SKIPPED
	 */
	public int nextIndex() {
		do {
			indx++;
			// Wraps to indx0 after nsf files, e.g. indx0=1, nsf=3 gives 2, 3, 1. With nsf <= 0 the
			// index never wraps.
			if ((nsf > 0) && (indx - indx0 >= nsf))
				indx =  indx0;
			if (toc != null) {							// FROM A TOC
				// Time left in the duration window is scaled by rate and compared with one
				// transfer. With dur <= 0 there is no limit.
				long cleft = (long) ((dur - clen) * rate);	// BYTES LEFT AFTER SKIP
				if ((dur > 0) && (cleft < xfer)) 			// DUR will be exceeded, roll over
					indx = indxt;						// FIRST TOP IN LIST
				if (indx == indxt)						// first after roll over
					clen = 0;							// RESTART
				toc.read(indx - 1);						// GET RECORD NEW INDEX
			    double t = toc.tocr.getTime();				// GET TIME
			    double d = toc.tocr.getLength();			// GET RECORD BUFFER LENGTH
			    // Only records overlapping [top, top+dur] are accepted. Others are skipped by
			    // advancing again.
			    if ((dur <= 0) || ((t + d >= top) && (t <= top + dur)))
			    	break;								// record is valid top index > top time
			} else
				break;
		} while (true);									// loop
		return indx;
	}
	
	public String nextSFN() {
		indx = nextIndex();
		return getSFN();
	}
	
	public String getSFN() {
		return getSFN(indx);
	}
	
	public String getSFN(int i) {
		String fs = legit? String.format(format, i) : format;
		if (fs.startsWith("http:")) fs += ".tmp";
		int a=0,b=0;
		if (toc != null) { 							// TOC arc must use offsets inside () in url next to name
			toc.tocr.getTime();
			// Uses the TOC record last read by nextIndex or setTop. Each call adds its length to
			// clen, so call once per index.
			flen = toc.tocr.getLength();
			if (i == indxt)
				flen -= toff;
			clen += flen;
		    if (toc.tocr.getRate() > 0.0)
		    	rate = toc.tocr.getRate();
			if ((i == indxt) && (toff > 0))			// TOP CONTINUOUS, TOP TIME DELAY SKIP ONLY ON 1st SDR FILE ONCE
				a = xfer * (int) (toff * rate / xfer);
			if ((dur > 0) && (clen > dur))			// LIMIT LENGTH TO lEFT
				b = xfer * (int) ((clen - dur) * rate / xfer);
			if ((a != 0) || (b != 0))
				fs += "("+a+":-"+b+")";
		}
		if (quals != null)
			fs += quals;								// APPEND URL QUALIFIERS if set
		return fs;
	}

	public void setTL(int xfer) {this.xfer = xfer;}
	
	public void setTop(double time) {
		int i = 0;
		double t = 0, d = 1;
		if (toc != null) {					// FIND POINTER FOR REQUESTED TOP TIME
			for (i = 0; i < nsf; i++) {		// find first
				toc.read(i);
			    t = toc.tocr.getTime();		// get record time
			    d = toc.tocr.getLength();	// get record length
			    if ((t <= time) && (time < (t + d))) break;	// record contain the start time
			}
			if (i == nsf) {
				System.out.println("ArchSFN top time="+time+" not found. Starting at 1st record.");
				i = 0;
				toc.read(i);
				t = time;						// start at beginning of 1st record, no offset
			}
			// Indices are 1-based; record i is read with toc.read(indx-1).
			indx = indxt = i+1;
			clen = 0.0;
			toff = time - t;					// read offset
			top = time;
		}
	}

	public void setDur(double duration) {
		dur = duration;
	}
	
	public int getIndex() {return indx;}
	
	public void setIndex(int indx) {this.indx = indx;}
	
	public int getSize() {return nsf;}
	
	/**
	 * E.g. indx0=5, last=9 gives nsf=5.
	 */
	public void setLast(int last) {nsf =  last - indx0 + 1;}
	
	public int getLast() {return nsf + indx0 - 1;}
	
	public void setSize(int nsf) {this.nsf = nsf;}
	
	public int getIndex0() {return indx0;}
	
	public void setIndex0(int indx0) {this.indx0 = indx0;}
	
	public String getFormat() {return format;}

	public void setFormat(String fmt) {if (fmt != null) format = fmt;}
	
	public boolean isLegit() {return legit;}
	
	public int resetIndex() {
		indx = indx0;
		return indx;
	}
	
	public boolean isFirst() {return indx == indx0;}

	public boolean isTop() {return indx == indxt;}

	public int getOffset() {return indx - indx0;}
	
	public double getLength() {
		return (dur > 0)? dur : tlen;
	}
	
	public double getLengthTo(double offset) {
		// Time through the current file: earlier files' total plus offset converted by rate.
		return clen - flen + offset/rate;
	}

	public double getTimeTop() {return top;}
	
	public double getTimeDur() {return (dur > 0)? dur : tlen;}
	
	private boolean isAlpha(char c) {
		return ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'));
	}
	
	private boolean isDigit(char c) {
		return ((c >= '0') && (c <= '9'));
	}
	
	private boolean isDelimit(char c) {
		return (c == '.') || (c == '-') || (c == '_') || (c == '/');
	}
	
}
