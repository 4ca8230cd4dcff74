/*
 * Reads the fixed 512-byte header of a data file once, at construction, and unpacks values at
 * fixed byte offsets into fields. The main and extended keywords are parsed only when first
 * requested, then cached. For a pipe resource, the pipe fills the header buffer, and keyword
 * requests go to the pipe's data file instead of reading bytes. addToFile rewrites the whole file
 * with one more extended-header record, then clears the extended cache and calls readHeader again
 * so the fields match the file on disk.
 */
package nxm.sys.lib;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import nxm.sys.inc.InternalUseOnly;

/**
 * Parse and store information concerning the header of a DataFile.
 */
@InternalUseOnly
public class DataFileHeader
{

	private DataFile df;
	/**
	 * Holds the 512-byte fixed header; its byte 4 is passed to Keywords.init as the header
	 * representation for both keyword sets.
	 */
	private byte[] hbuf;
	private Midas M;
	
	// These only need to be parsed once.
	
	private Keywords extendedHeaderKeywords, mainKeywords;
	
	// Raw pieces of data from the header

	private String headerRep, dataRep, format;
	private int type, 
		extSize, extStart, detached, protectedFromOverwrite,
		pipeId, 
		keyLength,
		pipeLoc, pipeSize;
	private double xStart, xDelta, yStart, yDelta, dataSize, dataStart,
		timeCode, 
		inByte, outByte;
	private short inlet, outlet, dataMask;
	private byte formatMode, formatType;
	private String version;

	InputStream fis;
	IOResource res;
	PipeResource resPipe;

	/**
	 * Set only after readHeader has unpacked every field; while false, both keyword getters return
	 * null for a non-pipe file.
	 */
	private boolean ableToParseHeader = false;

	public DataFileHeader(DataFile df) {
		this.df = df;
		this.M = df.M;
		
		readHeader();
	}
	
	/**
	 * Reads and parses the extended header keywords.
	 * @return A Keywords object with the extended header keywords, or null if the header could not be parsed
	 */
	@InternalUseOnly
	public Keywords getExtendedHeaderKeywords()
	{
		if (res instanceof PipeResource) {
			return resPipe.pipe.getDataFile().getKeywordsObject();
		}
			
		
		// Parsed at most once. extStart counts 512-byte blocks, so extStart 3 starts the keywords
		// at byte 1536.
		if (extendedHeaderKeywords == null && ableToParseHeader) {
			long off = extStart * 512L;
			if (!res.isOpen)
				res.open();
			byte[] keys = readUpTo(off, extSize);
			int bytes = keys.length;
			// round the buffer up to a whole number of 512-byte blocks
			int len = (int)((bytes + 511L) / 512 * 512);
			// For example, 700 keyword bytes give a 1024-byte zero-padded buffer, while
			// Keywords.init still receives the true count of 700.
			byte[] bufWithKeys = Arrays.copyOf(keys, len);
			extendedHeaderKeywords = new Keywords();
			extendedHeaderKeywords.init(bufWithKeys, bytes, hbuf[4]);
			// The resource is closed after each lazy read; the isOpen check above reopens it on
			// the next one.
			res.close();
		}
		return extendedHeaderKeywords;
	}

	/**
	 * Reads at most size bytes from offset off, in chunks of up to 64 KiB. It stops early when a
	 * read returns zero or less, so a short file yields a shorter array; a size of zero or below
	 * yields an empty array.
	 */
	private byte[] readUpTo(long off, int size)
	{
		ByteArrayOutputStream collected = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(Math.max(size, 0), 65536)];
		int total = 0;
		while (total < size) {
			int n = res.read(chunk, 0, Math.min(chunk.length, size - total), off + total);
			if (n <= 0)
				break;
			collected.write(chunk, 0, n);
			total += n;
		}
		return collected.toByteArray();
	}

	private void readHeader()
	{
		try
		{
			res = M.io.findResource (df.getFileName(), -1, "", null, false);

			hbuf = new byte[512];

			// Before the pipe opens and writes its header into hbuf, the fields at offsets 32 and
			// 20 are zeroed and the pipe size is set.
			if (res instanceof PipeResource) {
				resPipe = (PipeResource)res;
				res.exists();
				resPipe.df = df;
				Convert.packD(hbuf, 32, 0);
				Convert.packL(hbuf, 20, 0);
				resPipe.pipeSize = 131072;
				resPipe.open();
				resPipe.readHeader(hbuf);
			}
			else {
				res.open();
				fis = res.getInputStream();
				// A single read; if it returns fewer than 512 bytes, the rest of hbuf stays zero.
				fis.read(hbuf);
			}
		
		
			version = Convert.unpackS(hbuf,0,4);
			headerRep = Convert.unpackS(hbuf,4,4);
			dataRep = Convert.unpackS(hbuf,8,4);
			detached = Convert.unpackL(hbuf,12);
			protectedFromOverwrite = Convert.unpackL(hbuf,16);
			pipeId = Convert.unpackL(hbuf,20);
			extStart = Convert.unpackL(hbuf,24);
			extSize = Convert.unpackL(hbuf,28);
			dataStart = Convert.unpackD(hbuf,32);
			dataSize = Convert.unpackD(hbuf,40);
			type = Convert.unpackL(hbuf,48);
			// format holds the two characters at offset 52, and formatMode and formatType are
			// those same two bytes taken separately.
			format = Convert.unpackS(hbuf,52,2);
			formatMode = Convert.unpackB(hbuf,52);
			formatType = Convert.unpackB(hbuf,53);
			dataMask = Convert.unpackI(hbuf,54);
			timeCode = Convert.unpackD(hbuf,56);
			inlet = Convert.unpackI(hbuf,64);
			outlet = Convert.unpackI(hbuf,66);
			pipeLoc = Convert.unpackL(hbuf,72);
			pipeSize = Convert.unpackL(hbuf,76);
			inByte = Convert.unpackD(hbuf,80);
			outByte = Convert.unpackD(hbuf,88);
			keyLength = Convert.unpackL(hbuf,160);
			xStart = Convert.unpackD(hbuf,256);
			xDelta = Convert.unpackD(hbuf,264);
			
			// y fields are read only for types of 2000 and up; type 1001 gives 1, so yStart and
			// yDelta stay 0.
			if (type / 1000 >= 2) {
				yStart = Convert.unpackD(hbuf,280);
				yDelta = Convert.unpackD(hbuf,288);
			}
			// Set before closing, so an exception from close still leaves the flag true but also
			// logs the warning.
			ableToParseHeader = true;
			res.close();
			if (fis != null)
				fis.close();
		}
		catch(Exception e) {
			// Any exception ends the parse here. Fields unpacked before the failure keep their
			// values, and the flag stays false.
			Shell.getMidasContext().warning("Unable to parse the header from "+df.getFileName());
		}
	}

	/**
	 * Adds a keyword at the end of the extended header of the file and re-reads the header. A failed
	 * read or write of the file is an error.
	 */
	@InternalUseOnly
	public void addToFile(char type, Object val, String name) {
		
		
			File file = new File(df.filename);
			byte[] buf;
		    try {
		    	FileInputStream fis = new FileInputStream(file);
		    	// The whole file is read into memory, sized by the int-cast file length.
		    	buf = new byte[(int)file.length()];  
		    	fis.read(buf);  
		    	fis.close();  
		
		    } catch (IOException e) {
		    	M.error("Unable to read "+file+" to add "+name+": "+e.getMessage());
		    	return;
		    }
		    
		    byte[] data = packTestDataToBuffer(type, val);
	    	// Byte offset just past the current extended header; extStart 4 and extSize 100 give
	    	// 2148.
	    	int off = extStart * 512 + extSize;
	    	
	    	// no extended header yet: start at the first 512-byte block after the data
	    	if (off == 0)
	    		off = (int)(dataStart + dataSize + 511) / 512 * 512;
	    	
	    	byte ltag = (byte)name.length();
	    	int len = data.length;
	    	// Each record has an 8-byte prefix, then the data, then the name, with the total
	    	// rounded up to a multiple of 8. A 4-byte value named "ABC" gives (4+3+15)/8*8 = 16,
	    	// so lext = 12.
	    	int length = (len + ltag + 15) / 8 * 8;
	    	short lext = (short)(length - len);
	    		
	    	// Grows the buffer when the record runs past the end of the file, copying the old
	    	// bytes; the new bytes start as zero.
	    	if (buf.length < length + off) {
	    		int size = buf.length;
	    		byte[] bufo = buf;  
		    	buf = new byte[(int)(length + off)];
		    	System.arraycopy( bufo, 0, buf, 0, size );
	    	}
	    	
	    			
	    	// The prefix is the total length (4 bytes), lext (2 bytes), the name length (1 byte)
	    	// and the type character (1 byte). Bytes between the end of the name and the end of
	    	// the record are not written.
	    	Convert.packL(buf, off + 0, length);
	    	Convert.packI(buf, off + 4, lext);
	    	buf[off + 6] = ltag;
	    	buf[off + 7] = (byte)type;
	        
	    	System.arraycopy( data, 0, buf, off + 8, len );
	    	
	    	for(int i=0, j = off + 8 + len; i < ltag; ) 
	    		buf[j++] = (byte)name.charAt(i++);
	    	
	    	// Updates the extended size at 28 and the start block at 24 in the buffer written
	    	// back.
	    	Convert.packL(buf,28,extSize + length);
	    	// The start block is changed only when there was no extended header; off is then
	    	// block-aligned, e.g. 1536 gives block 3.
	    	Convert.packL(buf,24,(extStart > 0) ? extStart : off / 512);
	    	extSize += length;
	    	
		    try (FileOutputStream fos = new FileOutputStream(file);
		         BufferedOutputStream bos = new BufferedOutputStream(fos)) {
		        bos.write(buf);
		    } catch (IOException e) {
		        M.error("Unable to add "+name+" to "+file+": "+e.getMessage());
		    }
		    
			// Clearing the cache makes the next getExtendedHeaderKeywords parse again, and
			// readHeader reloads every field from the rewritten file.
			extendedHeaderKeywords = null;
			readHeader();
	}

	@InternalUseOnly
	public byte[] packTestDataToBuffer(char type, Object val) {
		// 'U' packs val as a Short into 2 bytes; any other type packs it as an Integer into 4, so
		// val must be that boxed type or the cast throws.
		byte[] res = new byte[(type == 'U') ? 2 : 4];
		
		if (type == 'U')
			Convert.packI(res, 0, (Short)val);
		else
			Convert.packL(res, 0, (Integer)val);
		
		return res;
	}

	@InternalUseOnly
	public byte[] getHeaderbuf() {
		return hbuf;
	}

	/**
	 * Reads and parses the main header keywords.
	 * @return A Keywords object with the main header keywords, or null if the header could not be parsed
	 */
	@InternalUseOnly
	public Keywords getMainKeywords()	{
		
		// for a pipe, use the keywords of the pipe's data file
		if (res instanceof PipeResource) {
			return ((PipeResource)res).pipe.getDataFile().getKeywordsObject();
		}
		if (mainKeywords == null && ableToParseHeader) {
	    	if (!res.isOpen)
	    		res.open();
	         
			// The main keywords are keyLength bytes starting at offset 164, just after the
			// keyLength field at 160.
			byte[] mainKeysBuf = readUpTo(164L, keyLength);
	        
	         String keytemp = new String(mainKeysBuf);
	         mainKeywords = new Keywords();
	         mainKeywords.init(null, 0, hbuf[4]);
	         // The text is split on '=' and consecutive pieces are paired as name and value, so
	         // "K=V" gives one put; an unpaired last piece is dropped.
	         String[] keywordsRaw = keytemp.split("=");
	        			
   	        for(int i = 0; i < keywordsRaw.length - 1; i += 2)
   	        {
        		mainKeywords.put(keywordsRaw[i], keywordsRaw[i + 1]);
   	        }
		}
		return mainKeywords;
	}

	@InternalUseOnly
	public String getHeaderRep()
	{
		return headerRep;
	}

	@InternalUseOnly
	public String getDataRep()
	{
		return dataRep;
	}

	@InternalUseOnly
	public int getType()
	{
		return type;
	}

	@InternalUseOnly
	public String getFormat()
	{
		return format;
	}

	@InternalUseOnly
	public byte getFormatMode()
	{
		return formatMode;
	}

	@InternalUseOnly
	public byte getFormatType()
	{
		return formatType;
	}

	@InternalUseOnly
	public double getxStart()
	{
		return xStart;
	}

	@InternalUseOnly
	public double getxDelta()
	{
		return xDelta;
	}

	@InternalUseOnly
	public double getyStart()
	{
		return yStart;
	}

	@InternalUseOnly
	public double getyDelta()
	{
		return yDelta;
	}

	@InternalUseOnly
	public short getDataMask()
	{
		return dataMask;
	}

	@InternalUseOnly
	public double getDataSize()
	{
		return dataSize;
	}

	@InternalUseOnly
	public double getDataStart()
	{
		return dataStart;
	}

	@InternalUseOnly
	public int getExtSize()
	{
		return extSize;
	}

	@InternalUseOnly
	public int getExtStart()
	{
		return extStart;
	}

	@InternalUseOnly
	public String getVersion()
	{
		return version;
	}

	@InternalUseOnly
	public int getPipeId()
	{
		return pipeId;
	}

	@InternalUseOnly
	public int getDetached()
	{
		return detached;
	}

	@InternalUseOnly
	public int getProtectedFromOverwrite()
	{
		return protectedFromOverwrite;
	}

	@InternalUseOnly
	public double getTimeCode()
	{
		return timeCode;
	}

	@InternalUseOnly
	public int getKeyLength()
	{
		return keyLength;
	}

	@InternalUseOnly
	public short getInlet()
	{
		return inlet;
	}

	@InternalUseOnly
	public short getOutlet()
	{
		return outlet;
	}

	@InternalUseOnly
	public int getPipeLoc()
	{
		return pipeLoc;
	}

	@InternalUseOnly
	public int getPipeSize()
	{
		return pipeSize;
	}

	@InternalUseOnly
	public double getInByte()
	{
		return inByte;
	}

	@InternalUseOnly
	public double getOutByte()
	{
		return outByte;
	}

	@InternalUseOnly
	public byte[] getHbuf() {
		return hbuf;
	}

	@InternalUseOnly
	public IOResource getRes() {
		return res;
	}

	@InternalUseOnly
	public boolean isAbleToParseHeader() {
		return ableToParseHeader;
	}


}
