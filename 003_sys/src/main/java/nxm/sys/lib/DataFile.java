package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.PacketHandler;
import nxm.sys.inc.PlotFile;

/**
 * A binary data file: a 512-byte header (read through DataFileHeader), the data, then the extended
 * keywords. Types 1000 (samples), 2000 (frames of subsize elements), 3000/6000 (records of named
 * sub-records) and 5000. Sizes and positions count elements, frames when framed, or records.
 * Header bytes beyond those DataFileHeader reads: 272 xunits (L), 276 subsize (L), 296 yunits (L);
 * the record layout is the extended keyword SUBRECORDS ("NAME|FMT,...").
 * A packetised file names its packet type in the main keyword PACKET (or the name qualifier PACKET),
 * e.g. ICE, SDDS, VRT, with "/DET" when the 64-byte headers sit in name.pkt instead of before each
 * packet's data; element I/O moves the payload and keeps the handler (nxm.ice.lib.<Type>Packet) in
 * step with the headers, byte I/O moves the raw bytes.
 */
public class DataFile extends BaseFile implements PlotFile, DataFileModSwapInterface {

	/** Bytes per element (0 for packed bits). */
	public int bpa;
	/** Bytes per scalar; <=0 means -bits for packed formats. */
	public int bps;
	/** Scalars per element: 1 real, 2 complex. */
	public int spa;
	/** type/1000 */
	public int typeClass;
	/** Data bytes per element (a record for types 3000/6000). */
	public double dbpe;
	/** Size in elements, frames or records. */
	public double size;
	/** Copy of the header. */
	public byte[] hb = new byte[512];
	/** Resource of the header. */
	public IOResource ioh;
	public Keywords keywords = new Keywords();

	private static final String SUBREC = "SUBRECORDS", PKT = "PACKET";
	/**
	 * Bytes of one packet header.
	 */
	private static final int H = 64;
	/**
	 * dfs -1 means frames follow subsize, 0 means counts are elements, and above 0 gives that
	 * frame size (setFS/setDFS).
	 */
	private int type = 1000, subsize, xunits, yunits, detached, dfs = -1, transLen, consLen, extStart, extSize, flags;
	private String format = "SF", packet = "";
	/** allowed lists of an input ("1000,2000", "S#,C#"; '#' any type letter), empty = any */
	private String types = "", formats = "";
	/** elements first and last of a "name(first:last)" slice of an input, counted from 0; null for the whole file */
	private int[] slice;
	private double xstart, xdelta = 1, ystart, ydelta = 1, dataStart = 512, dataSize, timecode;
	/** output: set up for writing (before open); writing: opened for output */
	private boolean output, writing;
	private PacketHandler ph;
	/** outputs modelled on this file: each header read passes on to their own handlers */
	private final List<DataFile> passTo = new ArrayList<>();
	/** headers of a "/DET" packet file; payload bytes per packet, 0 when not packetised */
	private IOResource iop;
	private long pktB;
	private final List<Rec> recs = new ArrayList<>();

	/** One field of a record. */
	private static class Rec {
		String name, fmt;
		byte t;
		int cnt, off, len;
	}

	public DataFile() { }

	public DataFile (Midas M, String name) { this(M,name,"","",0); }

	/** A file by name; types/formats are the allowed lists for an input, or the type and format of an output. */
	public DataFile (Midas M, String name, String types, String formats, int flags) { init(M,name,types,formats,flags); }

	public DataFile (Midas M, String name, String types, String formats, int flags, double bufSize, Object o) {
		this(M,name,types,formats,flags);
	}

	public DataFile (Primitive p, String name, String types, String formats, int flags) {
		init(p,name,types,formats,flags);
	}

	/** An output modelled on a template: type, format, axes, size, time code, keywords, records and packet (a handler of its own holding the template's header; headers the template reads pass through). */
	public DataFile (Midas M, String name, DataFile t, int flags) {
		init(M,name,"","",flags);
		type = t.type; format = t.format; subsize = t.subsize; size = t.size; timecode = t.timecode;
		xstart = t.xstart; xdelta = t.xdelta; xunits = t.xunits;
		ystart = t.ystart; ydelta = t.ydelta; yunits = t.yunits;
		keywords.main.putAll(t.keywords.main);
		keywords.ext.putAll(t.keywords.ext);
		recs.addAll(t.recs);
		if (t.ph != null) {
			// The template's current header seeds a handler of this file's own. Registering with
			// passTo makes each header the template reads later reach this handler too.
			byte[] h = new byte[H];
			t.pkt("getBuffer",h);
			ph = newHandler(t.pktType());
			pkt("setBuffer",h);
			t.passTo.add(this);
		}
		// A PACKET qualifier on this name wins over the template's packet.
		if (packet.isEmpty()) packet = t.packet;
		output = true;
		setFormatVars();
	}

	/** Late initialisation of a DataFile(). */
	public void init (Primitive p, String name, String types, String formats, int flags) {
		init(p.M,name,types,formats,flags);
	}

	private void init (Midas M, String name, String types, String formats, int flags) {
		this.M = (M != null) ? M : Shell.getMidasContext();
		this.flags = flags;
		this.types = (types == null) ? "" : types;
		this.formats = (formats == null) ? "" : formats.toUpperCase();
		// "in(10:19)" opens elements 10 to 19 inclusive of "in".
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)\\((\\d+):(\\d+)\\)").matcher((name == null) ? "" : name);
		if (m.matches()) { name = m.group(1); slice = new int[] { Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)) }; }
		setName(name,"tmp");
		// The first item of the list picks an output's type: "1000,2000" gives 1000. A non-numeric
		// item keeps 1000.
		String t = (types == null) ? "" : types.split(",")[0].trim();
		if (t.matches("\\d+")) type = Integer.parseInt(t);
		String f = (formats == null) ? "" : formats.split(",")[0].trim();
		// The format is taken only from a two-letter item without '#'.
		if (f.length() == 2 && f.indexOf('#') < 0) format = f.toUpperCase();
		Table q = getQualifiers();
		// The qualifier is set before open, so it wins over the file's PACKET keyword.
		if (q != null && q.getS(PKT) != null) packet = q.getS(PKT).toUpperCase();
		setFormatVars();
	}

	//--------------------------------------------------------------------------------
	// open and close
	//--------------------------------------------------------------------------------

	public void open() { open(0); }

	/**
	 * Opens: 1 input, 2 output, 3 both; neither: output when set up for writing, else input.
	 * 32 a missing input is not an error, 64 an empty name is quietly not opened, 128 native I/O
	 * (a failed open then only leaves isOpen false).
	 */
	public boolean open (int fl) {
		// Reopening closes first, which writes the header of an output.
		if (isOpen) close();
		// Flags given at construction always apply as well.
		fl |= flags;
		if (url.isEmpty()) {
			if ((fl & 64) != 0) return false;
			M.error("No file name given");
		}
		// Without 1 or 2, the direction follows whether the file was set up as an output.
		boolean out = ((fl & 3) == 0) ? output : (fl & 2) != 0;
		boolean in = ((fl & 3) == 0) ? !output : (fl & 1) != 0;
		// For both directions, an existing file is opened as an input in read-write mode and keeps
		// its data and header. A missing file is created as an output.
		if (out && in && exists()) { isOpen = openInput(fl,2); output = isOpen; }
		else if (out) { isOpen = openOutput(); output = true; }
		else isOpen = openInput(fl,-1);
		// Only a file opened for output gets its header rewritten by flush and close.
		writing = isOpen && out;
		return isOpen;
	}

	/** URL of the header: a local file, also for ramd: and ice: data. */
	private String headerURL() { return isCard() ? filename : url; }

	private boolean isCard() { return url.startsWith("ramd:") || url.startsWith("ice:"); }

	/** The name with another extension (det: detached data, pkt: detached packet headers). */
	private String detURL (String ext) {
		String e = fileExt(url);
		// "a/b.tmp" gives "a/b.det"; a name without an extension just gets ".det" added.
		return (e.isEmpty() ? url : url.substring(0,url.length()-e.length()-1)) + "." + ext;
	}

	private boolean openInput (int fl, int dir) {
		// Native I/O (128) is quiet like 32: failures only return false.
		boolean quiet = (fl & (32|128)) != 0;
		ioh = IOResource.getInstance(M,0,headerURL(),dir,null);
		if (ioh == null || !ioh.exists()) {
			if (quiet) return false;
			M.error("File not found: "+url);
		}
		DataFileHeader h = new DataFileHeader(this);
		if (!h.isAbleToParseHeader()) {
			if (quiet) return false;
			M.error("Unable to read the header of "+url);
		}
		// The header is kept so fields DataFileHeader does not read (272, 276, 296) come from hb.
		System.arraycopy(h.getHbuf(),0,hb,0,512);
		type = h.getType();
		format = new String(new byte[] { h.getFormatMode(), h.getFormatType() });
		detached = h.getDetached();
		dataStart = h.getDataStart();
		dataSize = h.getDataSize();
		timecode = h.getTimeCode();
		extStart = h.getExtStart();
		extSize = h.getExtSize();
		xstart = h.getxStart(); xdelta = h.getxDelta();
		ystart = h.getyStart(); ydelta = h.getyDelta();
		xunits = Convert.unpackL(hb,272);
		subsize = Convert.unpackL(hb,276);
		yunits = Convert.unpackL(hb,296);
		keywords = new Keywords();
		Keywords k = h.getMainKeywords();
		if (k != null) keywords.main.putAll(k.main);
		k = h.getExtendedHeaderKeywords();
		if (k != null) keywords.ext.putAll(k.ext);
		// SUBRECORDS is taken out of the keywords; extBytes rebuilds it from recs, so it is never
		// stored twice.
		Object sr = keywords.ext.remove(SUBREC);
		if (sr != null) { recs.clear(); addRecs(sr.toString()); }
		// PACKET is taken out too; packHeader writes it back from the handler.
		Object pk = keywords.main.remove(PKT);
		if (packet.isEmpty() && pk != null) packet = pk.toString();
		// The part before '/' names the handler: "VRT/DET" loads nxm.ice.lib.VRTPacket.
		if (!packet.split("/")[0].isEmpty()) ph = newHandler(packet.split("/")[0]);
		// '#' becomes the '?' wildcard, so "S#" accepts "SF" and "SD".
		if (!allowed(types,""+type) || !allowed(formats.replace('#','?'),format))
			M.error("File "+url+" of type "+type+" format "+format+" is not one of "+types+" / "+formats);
		// Must follow the record and type changes and come before the slice, which needs
		// unitBytes.
		setFormatVars();
		if (slice != null) {
			// Both ends are clamped to the whole units present. With 8-byte units, 800 bytes and
			// slice 10:19, the data moves 80 bytes in and keeps 80. A first past the last gives 0
			// bytes.
			double ub = unitBytes(), n = Math.floor(dataSize/ub), a = Math.min(slice[0],n), b = Math.min(slice[1]+1,n);
			dataStart += a*ub;
			dataSize = Math.max(0,b-a)*ub;
		}
		ioh.open();
		io = (detached != 0) ? IOResource.getInstance(M,0,detURL("det"),dir,null) : ioh;
		// Detached data gets its expected length before it is opened.
		if (io != ioh) { io.length = (long)(dataStart+dataSize); io.open(); }
		if (!io.isOpen) {
			if (quiet) return false;
			M.error("Unable to open the data of "+url);
		}
		bpos = 0;
		// Must come after io is open, because it may read the first packet header from the data.
		openPacket(dir);
		// The size counts payload units, with interleaved packet headers left out.
		size = dsz() / unitBytes();
		return true;
	}

	/** @return true when the list is empty or one of its items matches v ('?' any character) */
	private static boolean allowed (String list, String v) {
		if (list.isEmpty()) return true;
		for (String a : list.split(",")) if (StringUtil.isWildcardMatch(a.trim(),v)) return true;
		return false;
	}

	private boolean openOutput() {
		// ramd: and ice: data is always detached: the header sits in the local file and the data
		// in the .det resource.
		if (isCard()) detached = 1;
		dataStart = (detached != 0) ? 0 : 512;
		dataSize = 0;
		extStart = extSize = 0;
		setFormatVars();
		ioh = IOResource.getInstance(M,0,headerURL(),1,null);
		ioh.open();
		io = ioh;
		if (detached != 0) {
			io = IOResource.getInstance(M,0,detURL("det"),1,getQualifiers());
			// The detached data is preallocated from the size set before open, with at least 1
			// byte.
			io.length = (long)Math.max(1, size*unitBytes());
			io.open();
		}
		if (!ioh.isOpen || !io.isOpen) M.error("Unable to create "+url);
		bpos = 0;
		openPacket(1);
		// The header is written at open so the file is readable at once. Sizes are brought up to
		// date by flush and close.
		writeHeader();
		return true;
	}

	/** Closes; an output gets its final sizes, extended keywords and header. Harmless when not open. */
	public void close() {
		if (isOpen && writing) {
			byte[] ext = extBytes();
			extSize = ext.length;
			// Extended keywords go in the first 512-byte block after the data: start 512 and 1000
			// data bytes give block 3, offset 1536. Detached data leaves the header file free from
			// block 1.
			extStart = (extSize == 0) ? 0 : (detached != 0) ? 1 : (int)((dataStart+dataSize+511)/512);
			if (extSize > 0) { ioh.seek(extStart*512L); ioh.write(ext,0,extSize); }
			writeHeader();
			size = dsz() / unitBytes();
		}
		if (iop != null) iop.close();
		// io may be ioh itself, so it is closed only once.
		if (io != null && io != ioh) io.close();
		if (ioh != null) ioh.close();
		isOpen = false;
	}

	private byte[] extBytes() {
		Keywords k = new Keywords();
		k.ext.putAll(keywords.ext);
		if (isRec() && !recs.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (Rec r : recs) sb.append(sb.length() > 0 ? "," : "").append(r.name).append('|').append(r.fmt);
			k.ext.put(SUBREC,sb.toString());
		}
		return k.extBytes();
	}

	private void writeHeader() {
		packHeader();
		ioh.seek(0);
		ioh.write(hb,0,512);
	}

	private void packHeader() {
		// Cleared first, so every byte not written below is zero in the new header.
		java.util.Arrays.fill(hb,0,512,(byte)0);
		ascii(hb,0,"NXM1EEEIEEEI",12);
		Convert.packL(hb,12,detached);
		Convert.packL(hb,24,extStart);
		Convert.packL(hb,28,extSize);
		Convert.packD(hb,32,dataStart);
		Convert.packD(hb,40,dataSize);
		Convert.packL(hb,48,type);
		ascii(hb,52,format,2);
		Convert.packD(hb,56,timecode);
		keywords.main.remove(PKT);
		// PACKET is regenerated from the handler on every write, keeping "/DET".
		if (ph != null) keywords.main.put(PKT,pktType()+(packet.contains("/DET") ? "/DET" : ""));
		String k = keywords.mainText();
		// The main keyword text gets at most 92 bytes (164 to 255); longer text is cut.
		int n = Math.min(k.length(),92);
		Convert.packL(hb,160,n);
		ascii(hb,164,k,n);
		Convert.packD(hb,256,xstart);
		Convert.packD(hb,264,xdelta);
		Convert.packL(hb,272,xunits);
		Convert.packL(hb,276,subsize);
		Convert.packD(hb,280,ystart);
		Convert.packD(hb,288,ydelta);
		Convert.packL(hb,296,yunits);
	}

	private static void ascii (byte[] b, int off, String s, int n) {
		for (int i = 0; i < n && i < s.length(); i++) b[off+i] = (byte)s.charAt(i);
	}

	/** Writes the header with the sizes reached so far. */
	public void flush() { if (isOpen && writing) writeHeader(); }

	/** Applies changed settings of an open file. */
	public void update() {
		// An input only recomputes its size, for example after frame settings change.
		if (isOpen && writing) writeHeader();
		else if (isOpen) size = dsz() / unitBytes();
	}

	//--------------------------------------------------------------------------------
	// packets
	//--------------------------------------------------------------------------------

	private PacketHandler newHandler (String t) {
		try {
			// Handler class by name: "sdds" loads nxm.ice.lib.SDDSPacket.
			return (PacketHandler)Class.forName("nxm.ice.lib."+t.toUpperCase()+"Packet").getDeclaredConstructor().newInstance();
		} catch (Exception e) { M.error("No packet handler for "+t+": "+e); return null; }
	}

	private String pktType() {
		String n = ph.getClass().getSimpleName();
		// "VRTPacket" gives "VRT".
		return n.endsWith("Packet") ? n.substring(0,n.length()-6) : n;
	}

	/** Calls the handler: getSize() (b null), setBuffer(b,0) or getBuffer(b,0) (else copies its public buf). */
	private int pkt (String m, byte[] b) {
		try {
			Class<?> c = ph.getClass();
			if (b == null) return ((Number)c.getMethod(m).invoke(ph)).intValue();
			try { c.getMethod(m,byte[].class,int.class).invoke(ph,b,0); }
			catch (NoSuchMethodException e) { System.arraycopy((byte[])c.getField("buf").get(ph),0,b,0,H); }
			return H;
		} catch (ReflectiveOperationException e) { M.error("Packet handler "+ph.getClass().getName()+": "+e); return 0; }
	}

	/** Loads a header read into the handler and passes it on to the outputs modelled on this file. */
	private void load (byte[] h) {
		if (ph != null) pkt("setBuffer",h);
		// Recurses, so outputs modelled on outputs also receive the header.
		for (DataFile o : passTo) o.load(h);
	}

	/** Sets up a packetised file (a handler is set): an input loads its first header; the packet size comes from the handler. */
	private void openPacket (int dir) {
		pktB = 0;
		iop = null;
		if (ph == null) return;
		if (packet.contains("/DET")) {
			iop = IOResource.getInstance(M,0,detURL("pkt"),dir,null);
			iop.open();
		}
		byte[] h = new byte[H];
		// Only an input reads its first header, at 0 in the .pkt file or at dataStart. A short
		// read leaves the handler as it was.
		if (dir != 1 && (iop != null ? iop : io).read(h,0,H,(iop != null) ? 0 : (long)dataStart) == H) pkt("setBuffer",h);
		// Packet size in bytes is the handler's element count times dbpe: 1024 elements of SF give
		// 4096.
		pktB = (long)(pkt("getSize",null) * dbpe);
		if (pktB <= 0) M.error("No packet size for "+url);
	}

	/** Payload bytes of the data (without interleaved headers). */
	private double dsz() {
		// With detached headers, or without packets, all data bytes are payload.
		if (pktB <= 0 || iop != null) return dataSize;
		long u = H + pktB, n = (long)dataSize;
		// With pktB 4096 the stride is 4160. 8400 bytes hold 2 whole packets plus 16 payload bytes
		// after the third header, 8208 in all.
		return n/u*pktB + Math.max(0, n%u-H);
	}

	/** Offset in the resource of payload byte p, or (hdr) of the header of its packet. */
	private long pos (long p, boolean hdr) {
		if (pktB <= 0) return (long)dataStart + p;
		long k = p / pktB;
		// Header of packet k = p/pktB: at k*H in the .pkt file, else at the start of that packet's
		// stride.
		if (hdr) return (iop != null) ? k*H : (long)dataStart + k*(H+pktB);
		// For p 5000 and pktB 4096: dataStart + 4160 + 64 + 904.
		return (long)dataStart + ((iop != null) ? p : k*(H+pktB) + H + p%pktB);
	}

	/** Reads n payload bytes at the position; each packet's header goes into the handler. */
	private int rbytes (byte[] b, int n) {
		byte[] h = new byte[H];
		int k = 0;
		for (int m; k < n; k += m) {
			long p = bpos + k;
			// A chunk never crosses a packet boundary, so every chunk has exactly one header.
			m = (pktB > 0) ? (int)Math.min(n-k, pktB - p%pktB) : n-k;
			// Each chunk reloads its packet's header, so the handler holds the header of the last
			// packet read.
			if (pktB > 0 && (iop != null ? iop : io).read(h,0,H,pos(p,true)) == H) load(h);
			int g = io.read(b,k,m,pos(p,false));
			// A short read returns the bytes read so far.
			if (g < m) return k + Math.max(g,0);
		}
		return k;
	}

	//--------------------------------------------------------------------------------
	// format
	//--------------------------------------------------------------------------------

	private boolean isRec() { return !recs.isEmpty() || typeClass == 3 || typeClass == 6; }

	private static int bpsOf (int t) {
		switch (t) {
		case 'I': return 2;
		case 'L': case 'F': return 4;
		case 'X': case 'D': return 8;
		// 'P' (packed bits) gives -1, so dbpe becomes spa/8.
		case 'P': return -1;
		default: return 1;
		}
	}

	private void setFormatVars() {
		typeClass = type / 1000;
		int recLen = 0;
		int off = 0;
		// Fields are laid out in order with no padding.
		for (Rec r : recs) { r.off = off; off += r.len; }
		recLen = off;
		// A record type with fields uses the whole record as its element.
		if (isRec() && recLen > 0) {
			spa = 1; bps = 1; dbpe = recLen; bpa = recLen;
			return;
		}
		char m = format.charAt(0);
		spa = (m == 'C') ? 2 : Character.isDigit(m) ? m - '0' : 1;
		bps = bpsOf(format.charAt(1));
		// Packed formats give a fraction: "SP" gives 0.125 bytes and bpa 0.
		dbpe = (bps > 0) ? spa*bps : spa/8.0;
		bpa = (int)dbpe;
	}

	/** Elements per I/O unit: the subsize when framed, else 1 (records: 1). */
	private int fsz() {
		// dfs 0 or above overrides subsize; 0 makes the unit a single element.
		if (dfs >= 0) return Math.max(1,dfs);
		return (typeClass == 2 && subsize > 0) ? subsize : 1;
	}

	private double unitBytes() { return dbpe * fsz(); }

	//--------------------------------------------------------------------------------
	// records
	//--------------------------------------------------------------------------------

	private void addRecs (String list) {
		for (String s : list.split(",")) {
			int i = s.indexOf('|');
			if (i > 0) addRec(s.substring(0,i).trim(), s.substring(i+1).trim());
		}
	}

	private void addRec (String name, String fmt) {
		Rec r = new Rec();
		r.name = name.toUpperCase();
		r.fmt = fmt.toUpperCase();
		r.t = (byte)r.fmt.charAt(r.fmt.length()-1);
		String m = r.fmt.substring(0,r.fmt.length()-1);
		// "C" counts 2, digits count their value, and anything else counts 1: "4D" is 4 doubles
		// (32 bytes).
		r.cnt = m.equals("C") ? 2 : m.matches("\\d+") ? Integer.parseInt(m) : 1;
		// Text fields take 8 bytes per count: "2A" gives 16.
		r.len = r.cnt * ((r.t == 'A') ? 8 : bpsOf(r.t));
		recs.add(r);
		// Offsets and the record length are recomputed after every field.
		setFormatVars();
	}

	/** Adds one record field (name, format such as "SD", "SL", "8A"). */
	public void addSubRec (String name, String fmt) { addSubRec(name,fmt,-1,0,0); }

	/** Adds one record field; offset -1 = next, units (35 dB, 3 Hz) are not kept. */
	public void addSubRec (String name, String fmt, int off, int x, int units) {
		addRec(name,fmt);
		output = true;
	}

	/** Record layout "NAME|FMT,NAME|FMT,..."; a leading "+" appends. */
	public void setSubRecords (String list) {
		if (list.startsWith("+")) list = list.substring(1);
		else recs.clear();
		addRecs(list);
		output = true;
	}

	/** Index of a record field, -1 if absent. */
	public int findRec (String name) {
		for (int i = 0; i < recs.size(); i++) if (recs.get(i).name.equalsIgnoreCase(name)) return i;
		return -1;
	}

	private Object recValue (byte[] b, Rec r) {
		if (r.t == 'A') return Keywords.trim(new String(b,r.off,r.len));
		int s = bpsOf(r.t);
		if (r.cnt > 1) {
			double[] d = new double[r.cnt];
			for (int i = 0; i < r.cnt; i++) d[i] = get(b,r.off+i*s,r.t);
			return d;
		}
		double v = get(b,r.off,r.t);
		// Reals give a Double, X a Long and other letters an Integer.
		return (r.t == 'F' || r.t == 'D') ? (Object)v : (r.t == 'X') ? (Object)(long)v : (Object)(int)v;
	}

	private byte[] readRecord (int row) {
		byte[] b = new byte[(int)dbpe];
		// Reads directly at the row, without packets; the position does not move.
		io.read(b,0,b.length,(long)(dataStart+row*dbpe));
		return b;
	}

	/** Record row as a Table. */
	public Table getDataTable (int row) {
		byte[] b = readRecord(row);
		Table t = new Table();
		for (Rec r : recs) t.put(r.name,recValue(b,r));
		return t;
	}

	/** Field col (from 0) of record row. */
	public Data getData (int row, int col) {
		Object v = recValue(readRecord(row),recs.get(col));
		if (v instanceof String) return new Data((String)v);
		if (v instanceof double[]) return new Data((double[])v);
		return new Data(((Number)v).doubleValue());
	}

	/** Writes one record at the current position; values are taken by field name, other keys are ignored. */
	public void writeDataTable (Table t) {
		byte[] b = new byte[(int)dbpe];
		for (Rec r : recs) {
			Object v = t.get(r.name);
			// A field without a value keeps zero bytes.
			if (v == null) continue;
			if (r.t == 'A') {
				byte[] s = v.toString().getBytes();
				// Text is cut to the field length; the rest stays zero, not blanks.
				System.arraycopy(s,0,b,r.off,Math.min(s.length,r.len));
			}
			else if (v instanceof double[]) {
				double[] d = (double[])v;
				for (int i = 0; i < r.cnt && i < d.length; i++) put(b,r.off+i*bpsOf(r.t),r.t,d[i]);
			}
			else put(b,r.off,r.t,Convert.o2d(v));
		}
		// Written at the current position, which then moves on by one record.
		wbytes(b,0,b.length);
	}

	/** Writes a Table as record row. */
	public void setData (double row, Table t) {
		seek(row);
		writeDataTable(t);
	}

	/** Writes a record at row; row < 0 appends. */
	public void insertData (int row, Table t) {
		// Appends after the last data byte.
		if (row < 0) bpos = (long)dataSize;
		else seek(row);
		writeDataTable(t);
	}

	public double getNumberOfRows() { return dataSize / dbpe; }

	//--------------------------------------------------------------------------------
	// data
	//--------------------------------------------------------------------------------

	private static double get (byte[] b, int o, int t) {
		switch (t) {
		case 'B': return b[o];
		case 'I': return Convert.unpackI(b,o);
		case 'L': return Convert.unpackL(b,o);
		case 'X': return Convert.unpackX(b,o);
		case 'F': return Convert.unpackF(b,o);
		default: return Convert.unpackD(b,o);
		}
	}

	private static void put (byte[] b, int o, int t, double v) {
		switch (t) {
		// rint rounds half to even (2.5 gives 2); narrowing casts wrap.
		case 'B': b[o] = (byte)Math.rint(v); break;
		case 'I': Convert.packI(b,o,(short)Math.rint(v)); break;
		case 'L': Convert.packL(b,o,(int)Math.rint(v)); break;
		case 'X': Convert.packX(b,o,(long)Math.rint(v)); break;
		case 'F': Convert.packF(b,o,(float)v); break;
		default: Convert.packD(b,o,v);
		}
	}

	private static void convert (byte[] src, int st, byte[] dst, int dt, int n) {
		int sb = bpsOf(st), db = bpsOf(dt);
		// Every scalar goes through a double.
		for (int i = 0; i < n; i++) put(dst,i*db,dt,get(src,i*sb,st));
	}

	/** Type letter of the buffer when it differs from the file's, else 0 (raw bytes). */
	private int otherType (Data d) {
		// Record files and buffers of the file's own type move raw bytes.
		return (isRec() || d.type == format.charAt(1)) ? 0 : d.type;
	}

	/** Units (elements, frames or records) the buffer holds. */
	private int capacity (Data d) {
		// For example a buffer of size 1024 with subsize 256 holds 4 frames.
		return isRec() ? (int)(d.buf.length / dbpe) : d.size / fsz();
	}

	/** A buffer of n units; for records, element i is field i when all fields have one type, else bytes. */
	public Data getDataBuffer (int n) {
		if (!isRec()) return new Data(format,n*fsz());
		byte t = recs.isEmpty() ? (byte)'B' : recs.get(0).t;
		// Mixed field types fall back to bytes.
		for (Rec r : recs) if (r.t != t) t = 'B';
		// 3 records of 24 bytes, all D, give 9 elements.
		return new Data("S"+(char)t,(int)(n*dbpe/Data.getBPS(t)));
	}

	public Data getDataBuffer (int n, byte t) {
		return isRec() ? getDataBuffer(n) : new Data(""+format.charAt(0)+(char)t,n*fsz());
	}

	/** Reads one transfer; returns the units read, <0 at the end. */
	public int read (Data d) { return read(d, (transLen > 0) ? transLen : Integer.MAX_VALUE); }

	/** Reads n units at a unit offset. */
	public int read (Data d, double off, int n) {
		seek(off);
		return read(d,n);
	}

	/** Reads up to n units into the buffer (converting the type); returns the units read, 0 when none yet, <0 at the end. The position advances by the consumption length when set. */
	public int read (Data d, int n) {
		if (!isOpen) return -1;
		double ub = unitBytes();
		// Only whole units count; a partial unit at the end is never read.
		long left = (long)Math.floor((dsz() - bpos) / ub);
		if (left <= 0) return -1;
		int k = (int)Math.min(Math.min(n,capacity(d)),left);
		int nb = (int)(k*ub);
		int t = otherType(d);
		// A buffer of the file's type is read into directly; otherwise a scratch array is
		// converted.
		byte[] raw = (t == 0) ? d.buf : new byte[nb];
		int got = rbytes(raw,nb);
		// On a short read the position does not move.
		if (got < nb) return -1;
		// Scalars converted = units times elements per unit times spa.
		if (t != 0) convert(raw,format.charAt(1),d.buf,t,k*fsz()*spa);
		// A consumption length lets reads overlap or skip. With transfer 1024 and consumption 512,
		// each read moves on by half.
		bpos += (long)(((consLen > 0) ? consLen : k) * ub);
		return k;
	}

	/** Writes one transfer (the whole buffer). */
	public int write (Data d) { return write(d,Integer.MAX_VALUE); }

	/** Writes n units from the buffer (converting the type). */
	public int write (Data d, int n) {
		int k = Math.min(n,capacity(d));
		int nb = (int)(k*unitBytes());
		int t = otherType(d);
		byte[] raw = d.buf;
		if (t != 0) { raw = new byte[nb]; convert(d.buf,t,raw,format.charAt(1),k*fsz()*spa); }
		wbytes(raw,0,nb);
		return k;
	}

	/** Writes at the current position, the handler's header before each packet; nothing for a file not opened (an optional output without a name). */
	private void wbytes (byte[] b, int off, int n) {
		if (!isOpen) return;
		byte[] h = new byte[H];
		for (int m; n > 0; off += m, n -= m) {
			// A chunk never crosses a packet boundary.
			m = (pktB > 0) ? (int)Math.min(n, pktB - bpos%pktB) : n;
			// A header is written only where a packet starts; a write starting mid-packet leaves
			// it alone.
			if (pktB > 0 && bpos%pktB == 0) {
				IOResource r = (iop != null) ? iop : io;
				pkt("getBuffer",h);
				r.seek(pos(bpos,true));
				r.write(h,0,H);
			}
			io.seek(pos(bpos,false));
			if (io.write(b,off,m) <= 0) { M.error("Unable to write the data of "+url); return; }
			bpos += m;
			// dataSize grows to the last resource byte written, including headers, and never
			// shrinks.
			dataSize = Math.max(dataSize,pos(bpos-1,false)+1-dataStart);
		}
	}

	/** Reads up to n data bytes; <0 at the end. */
	public int read (byte[] buf, int off, int n) {
		// Byte I/O is bounded by dataSize counted from dataStart, and includes any interleaved
		// headers.
		n = (int)Math.min(n, (long)dataSize - bpos);
		return (n <= 0) ? -1 : super.read(buf,off,n);
	}

	public int write (byte[] buf, int off, int n) {
		int k = super.write(buf,off,n);
		dataSize = Math.max(dataSize,bpos);
		return k;
	}

	public int read (long ptr, int off, int n) {
		n = (int)Math.min(n, (long)dataSize - bpos);
		return (n <= 0) ? -1 : super.read(ptr,off,n);
	}

	public int write (long ptr, int off, int n) {
		int k = super.write(ptr,off,n);
		dataSize = Math.max(dataSize,bpos);
		return k;
	}

	/**
	 * Byte positions are counted from the start of the data, not from the start of the resource.
	 */
	protected long dataOffset() { return (long)dataStart + bpos; }

	/** Units available to read now. */
	public double avail() { return Math.max(0, Math.floor((dsz() - bpos) / unitBytes())); }

	/** n when a read or write of n units can go ahead now. */
	public int processReady (int n) { return isOpen ? n : 0; }

	public void seek (double pos) {
		// Units to bytes: with 8-byte units, seek(10) gives byte 80. A packetised file counts
		// payload bytes.
		bpos = (long)(pos * unitBytes());
		// Seeking past the end of an output extends dataSize, leaving a gap.
		if (writing) dataSize = Math.max(dataSize,bpos);
	}
	public double seek() { return bpos / unitBytes(); }
	public double getOffset() { return seek(); }

	//--------------------------------------------------------------------------------
	// header fields
	//--------------------------------------------------------------------------------

	public double getSize() { return size; }
	public void setSize (double n) { size = n; output = true; }
	public int getType() { return type; }
	public void setType (int t) { type = t; output = true; setFormatVars(); }
	public int getTypeCodeClass() { return type / 1000; }
	public String getFormat() { return format; }
	public void setFormat (String f) { format = f.toUpperCase(); output = true; setFormatVars(); }
	public byte getFormatType() { return (byte)format.charAt(1); }
	public void setFormatType (byte t) { format = ""+format.charAt(0)+(char)t; output = true; setFormatVars(); }
	public double getBPE() { return dbpe; }
	public int getBPS() { return bps; }
	public int getSPA() { return spa; }
	public int getSubSize() { return subsize; }
	public int getSubsize() { return subsize; }
	public void setSubSize (int n) { subsize = n; output = true; }
	public int getFrameSize() { return (subsize > 0) ? subsize : 1; }
	/** Frame size; 0 = unframed (counts are elements). */
	public void setFS (int n) { if (n > 0) subsize = n; dfs = n; if (isOpen && !writing) size = dsz() / unitBytes(); }
	/** 0 = read/write counts are elements, not frames. */
	public void setDFS (int n) { dfs = (n == 0) ? 0 : -1; if (isOpen && !writing) size = dsz() / unitBytes(); }
	public void setTransLength (int n) { transLen = n; }
	public void setXferLength (int n) { transLen = n; }
	public void setConsLength (int n) { consLen = n; }
	public double getXStart() { return xstart; }
	public double getStart() { return xstart; }
	public void setXStart (double v) { xstart = v; output = true; }
	public double getXDelta() { return xdelta; }
	public double getDelta() { return xdelta; }
	public void setXDelta (double v) { xdelta = v; output = true; }
	public int getXUnits() { return xunits; }
	public void setXUnits (int u) { xunits = u; output = true; }
	public double getYStart() { return ystart; }
	public void setYStart (double v) { ystart = v; output = true; }
	public double getYDelta() { return ydelta; }
	public void setYDelta (double v) { ydelta = v; output = true; }
	public void setYUnits (int u) { yunits = u; output = true; }
	public double getRate() { return 1.0 / xdelta; }
	/** Duration: size times the step of the size axis. */
	public double getLength() { return size * ((typeClass == 2 && fsz() > 1) ? ydelta : xdelta); }
	public double getDataSize() { return dataSize; }
	public void setDataSize (double v) { dataSize = v; Convert.packD(hb,40,v); }
	public void setDataStart (double v) { dataStart = v; Convert.packD(hb,32,v); }
	public void setDetached (int d) { detached = d; output = true; }
	public double getInByte() { return Convert.unpackD(hb,80); }
	public void setOutput (boolean b) { output = writing = b; }
	public boolean isStream() { return false; }
	public boolean isStreaming() { return false; }
	public String getFileName() { return filename; }
	public void setName (String name) { setName(name,"tmp"); }

	/** A ramd: or ice: name keeps its header in a local .tmp file, also when it is named by its .det. */
	@Override
	protected void setName (String name, String ext) {
		super.setName(name,ext);
		// "ramd:/x/y.det" keeps its header in "/x/y.tmp".
		if (isCard()) filename = filename.replaceAll("\\.det$",".tmp");
	}
	/** Locates the named file; false when it is not there. */
	public boolean find (int mode) { return exists(); }

	public boolean exists() {
		// Existence is that of the header, which for ramd: and ice: is the local file.
		IOResource r = IOResource.getInstance(M,0,headerURL(),-1,null);
		return r != null && r.exists();
	}

	/** Qualifiers given in braces after the name, e.g. {TYPE=3000}; null if none. */
	public Table getQualifiers() { return (quals == null) ? null : new Table(quals); }

	public String getPacket() { return packet; }
	public void setPacket (String p) { packet = p; }
	public PacketHandler getPacketHandler() { return ph; }
	public void setPacketHandler (PacketHandler p) { ph = p; }

	//--------------------------------------------------------------------------------
	// time and keywords
	//--------------------------------------------------------------------------------

	public Time getTime() { return getTimeAt(0,null); }
	public void setTime (Time t) { timecode = t.toJ1950(); output = true; }
	public void setTime (double wsec, double fsec) { timecode = wsec + fsec; output = true; }

	/** Time (J1950 seconds) at a unit offset. */
	public double getTimeAt (double off) {
		// With timecode 100, xdelta 0.001 and offset 500, the result is 100.5.
		return timecode + off * ((typeClass == 2 && fsz() > 1) ? ydelta : xdelta);
	}

	public Time getTimeAt (double off, Time t) {
		if (t == null) t = new Time();
		t.fromJ1950(getTimeAt(off));
		return t;
	}

	/** Keyword value (extended, then main), null if absent. */
	public Object getKeyWord (String name) { return keywords.get(name); }

	public Keywords getKeywordsObject() { return keywords; }

	/** Copies "TIMECODE|KEYWORDS" from another file. */
	public void propagate (DataFile src, String what) {
		// Matches by substring of the upper-cased text, so "timecode,keywords" copies both.
		if (what.toUpperCase().contains("TIMECODE")) timecode = src.timecode;
		if (what.toUpperCase().contains("KEYWORDS")) {
			keywords.main.putAll(src.keywords.main);
			keywords.ext.putAll(src.keywords.ext);
		}
		output = true;
	}
}
