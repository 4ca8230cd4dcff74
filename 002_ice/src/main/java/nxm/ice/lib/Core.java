/*
 * Provides a base processing core: a block of integer and long settings (HALO), a set of process
 * entry points chosen by flow mode, and a typed key/value interface. Keys may carry a one-letter
 * type prefix such as "L:" or "D:". Each scalar or array set overload wraps its value in a Data
 * and then a Value before reaching set(String, Value). The get overloads build a Data of the
 * requested type and fill it through get(String, Value). getFormats packs up to three format codes
 * into an int, one per byte, and getFormatBits, getFormatBytes and getFormatMode decode them
 * again. load and unload move stream data to or from a DataFile, through native buffers when
 * halo.impl is positive and through the Stream itself otherwise.
 */
package nxm.ice.lib;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * The default lifecycle methods return 0, while every process variant prints a message and returns
 * -1.
 */
public class Core extends CoreComponent {

	/**
	 * Flow is set to 0 before init runs, so init always sees buffer flow. init is a virtual call
	 * here, so an override runs before any subclass field initializers.
	 */
	public Core () {
		setFlow (0);
		init ();
	}

	/**
	 * Holds the core's settings. fmts, flow, impl, flgs, scid and mcid are the fields that the
	 * methods below read or write.
	 */
	public class HALO {
    	public int sys;	    //* PMI ipc(sys,mode) values:
		public int dec;		//* halo decimation clock rate divide
		public int gain;	//* halo entry gain in dB
		public int rate;	//* halo output rate in Msamp/sec
		public int ratio;	//* halo output data ratio (16:8, 16:16, 16:24)
		public int frame;	//* frame length (samples)
		public int freq;	//* fundamental frequency (Mhz)
		public int flag;	//* processing flag word
		public int user0;	//* user param 0 word (for other constants)
		public int user1;	//* user param 1 word (for other constants)
		public int user2;	//* user param 2 word (for other constants)
		public int user3;	//* user param 3 word (for other constants)
		public int user4;	//* user param 4 word (for other constants)
		public int user5;	//* user param 5 word (for other constants)
		public int user6;	//* user param 6 word (for other constants)
		public int user7;	//* user param 7 word (for other constants)
		public int	func;		// processing function
		public int  fmts;		// processing formats: fmt2|fmt1|fmt0
		public int  flow;		// processing flow: Buffer, Stream, Packet
		public int  impl;		// implementation: 0=Java, >0 native
		public int	flgs;		// processing flags: logging, verbose, ...
		public int	psize;		// processing platform, quantum...
		public int	status;		// status
		public int	scid;		// Stream Core ID: 0/1 (e.g. X or Y)
		public int	mcid;		// Main Core ID: 0->N (e.g. Halo #) in MC halo
		public int	fill1;
		public int	fill2;
		public int	fill3;
		public int	ni1;
		public int	ni2;
		public int	no1;
		public int	no2;
    	public long config;
    	public long setkey;
    	public long getkey;
    	public long init;
    	public long work;
    	public long free;
    	public long set;
    	public long get;
    	public long open;
    	public long process;
    	public long close;
    }; 
    public HALO halo = new HALO();
    public String name;

    /**
     * name is assigned only after the factory returns, so it is still null during construction and
     * init.
     */
    public static Core forName (String name, Args args) {
    	Core c = CoreFactory.getCore (name, args);
    	c.name = name;
    	return c;
    }

	// CoreNative only
	public void allocNative (String config) {
		System.out.println ("Err: Should not be calling allocNative from this implementation");
	}

	/**
	 * Lengths are scaled before the Buffer is built: tl=1024, ibw=2, obw=4 gives Buffer(2048, 16,
	 * 32, useNative). The native variant is chosen whenever impl is positive.
	 */
	public Buffer getBuffer (int tl, int ibw, int obw) {
		boolean useNative = (halo.impl > 0);
		return new Buffer (tl * 2, ibw * 8, obw * 8, useNative);
	}

	public void setFlow (int flow) {
		halo.flow = flow;
	}

	public int init () {
		return 0;
	}

	public int open () {
		return 0;
	}

	/**
	 * The one-second sleep slows any caller that keeps repeating an unimplemented call.
	 */
	public int process () {
		System.out.println ("This method process() should have been overridden");
		Time.sleep (1.0);
   		return -1;
	}
	
	/**
	 * Only flow 1 is forwarded to the stream variant, and both arguments must really be Stream
	 * objects or the casts throw ClassCastException.
	 */
	public int process (Buffer bi, Buffer bo) {
		if (halo.flow == 1) {
			return process ((Stream) bi, (Stream) bo);
		} else {
			System.out.println ("This flow=BUFFER method process(bi,bo) should have been overridden");
			Time.sleep (1.0);
	   		return -1;
		}
	}
	
	public int process (Buffer bi, Stream so) {
			System.out.println ("This flow=BUFSTR method process(bi,so) should have been overridden");
			Time.sleep (1.0);
	   		return -1;
	}
	
	@Override
	public int process (Stream si, Stream so) {
			System.out.println ("This flow=STREAM method process(si,so) should have been overridden");
			Time.sleep (1.0);
	   		return -1;
	}
	
	public int process (Buffer bi, Stream sip, Stream so, Stream sop) {
			System.out.println ("This flow=PACKET method process(bi,sip,so,sop) should have been overridden");
			Time.sleep (1.0);
	   		return -1;
	}
		
 	public int poll () {
 		return 0;
 	}

	public int close () {
    	return 0;
    }
    	    
    /**
     * A "T:" prefix counts only when the string is longer than two characters and its second
     * character is ':', and it is tested before any trailing '?' is removed. For "L:GAIN?" against
     * "GAIN", the key loses "?" and then "L:", so it matches. "S:NAME" keeps its prefix when both
     * sides are typed, so it matches "S:NAME" but not "L:NAME".
     */
    public boolean isMatch (String key, String name) {
        boolean kht = key.length () > 2 && key.charAt (1) == ':';
        boolean nht = name.length () > 2 && name.charAt (1) == ':';
    	if (key.endsWith ("?")) {
    		key = key.substring (0, key.length () - 1);
    	}
		if (kht && (! nht || ! key.startsWith ("S:"))) {
			key = key.substring (2);
		}
		if (nht && (! kht || ! name.startsWith ("S:"))) { 
			name = name.substring (2);
		}
		return name.equalsIgnoreCase (key);
    }
    
    /**
     * The text before the first '_' is matched, with any type prefix kept. "L:GAIN_X" becomes
     * "L:GAIN" and matches "GAIN". A key with no '_', or one that starts with '_', returns false.
     */
    public boolean isSubMatch (String key, String name) {
    	int ip = key.indexOf ('_');
    	if (ip <= 0) {
    		return false;
    	}
    	key = key.substring (0, ip);
    	return isMatch (key, name);
    }
    
    /**
     * Only the first '_' splits the key: "A_B_C" gives "B_C", and a key without a usable '_' gives
     * "".
     */
    public String subKey (String key) {
    	int ip = key.indexOf ('_');
    	if (ip <= 0) { 
    		return "";
    	}
    	return key.substring (ip + 1);
    }
    
    /**
     * NAME keys are accepted and ignored, and ICE.CONFIG is only printed. Any other key throws
     * MidasException, so every successful call returns 0.
     */
    public int set (String key, Value value) {
    	if (key.startsWith ("NAME") ||
    		key.startsWith ("S:NAME")) {
    	} else if (key.equals ("ICE.CONFIG")) {
    		System.out.println ("Setting the key=" + key + " to " + value);
    	} else {
    		throw new MidasException ("Problem setting key=" + key + " to value=" + value);
    	}
    	return 0;
    }
    
    /**
     * Every typed set overload ends here. It is synchronized, and it copies the Data's buffer,
     * mode, type and size into a Value.
     */
    public synchronized int set (String key, Data data) {
    	Value value = new Value (data.buf, data.mode, data.type, data.size);
    	return set (key, value);
    }
    
    public int set (String key, String value) {
    	return set (key, new Data (value));
    }
    
    public int set (String key, double value) {
    	return set (key, new Data (value));
    }
    
    public int set (String key, float value) {
    	return set (key, new Data (value));
    }
    
    public int set (String key, int value) {
    	return set (key, new Data (value));
    }
    
    /**
     * A boolean is stored as the int 1 or 0.
     */
    public int set (String key, boolean value) {
    	return set (key, new Data (value ? 1 : 0));
    }
    
    public int set (String key, float[] value) {
    	return set (key, new Data (value));
    }
    
    public int set (String key, int[] value) {
    	return set (key, new Data (value));
    }
    
    public int set (String key, short[] value) {
    	return set (key, new Data (value));
    }
    
    public int set (String key, byte[] value) {
    	return set (key, new Data (value));
    }
    
    /**
     * The file name is resolved to a Table through the Midas context, and a null root leaves
     * top-level keys without a prefix.
     */
    public int setKeyFile (String fn, boolean verbose) {
		Table keys = Convert.o2t (fn, Shell.getMidasContext ());
		return setKeyTable (null, keys, verbose);
	}
   
    /**
     * A nested table is applied with its own key as root, so its entries become "PARENT_KEY".
     * Entries whose value is "" are skipped. The returned count includes only this level's direct
     * sets.
     */
    public int setKeyTable (String root, Table keys, boolean verbose) {
		int n = 0;
		keys.setMode ("KV");
		String list[] = keys.getKeys ();
		for (int i = 0; i < list.length; i++) {
			String key = list[i];
			Object value = keys.get (key);
			if (value instanceof Table) {
				setKeyTable (key, (Table) value, verbose);
			} else if (! value.equals ("")) {
				Data d = keys.getData (key);
				// The type is the second character of the format: for example "SL" gives 'L', and
				// an 'A' type is renamed 'S'.
				String type = d.getFormat ().substring (1, 2);
				if (type.equals ("A")) {
					type = "S";
				}
				if (root != null) {
					key = root + "_" + key;
				}
				// Only S, L, F and D get a type prefix. With root "RX", a key GAIN with format
				// "SL" becomes "L:RX_GAIN".
				if ("SLFD".indexOf (type) >= 0) {
					key = type + ":" + key;
				}
				if (verbose) {
					System.out.println ("Set Key=" + key + " Value=" + value);
				}
				set (key, d);
				n++;
			}
		}	
		return n;
		
	}
    
    /**
     * Keys starting with BOGUS or ending in '?' succeed and leave value untouched, NAME and S:NAME
     * return the core's name, and any other key throws.
     */
    public int get (String key, Value value) {
    	if (key.startsWith ("BOGUS") ||
    		key.endsWith ("?")) {
    	} else if (key.equals ("NAME") ||
    			key.equals ("S:NAME")) {
    		value.setS (name);
    	} else {
    		throw new MidasException ("Problem getting key=" + key);
    	}
    	return 0;
    }
    
    public int get (String key, Data data) {
    	Value value = new Value (data.buf, data.mode, data.type, data.size);
    	int stat = get (key, value);
    	// setS replaces the Value's buffer, so a string comes back through data.buf.
    	if (value.buf != data.buf) { data.buf = value.buf; data.size = value.len; }
    	return stat;
    }
    
    public int get (String key, Data data, int off, int len) {
    	// The key is read by its "T:" type into a scratch Value, and len bytes go to data.buf at off.
    	Value value = new Value (new byte[Math.max (8, len)], (byte) 'S', (byte) ((key.indexOf (':') == 1) ? key.charAt (0) : 'F'), 1);
    	get (key, value);
    	System.arraycopy (value.buf, 0, data.buf, off, Math.min (len, value.buf.length));
    	return len;
    }
    
    public Data get (String key, byte type) {
    	Data data = new Data ();
    	// A single element of the requested type is prepared before the lookup.
    	data.setType (type);
    	data.setSize (1);
    	get (key, data);
    	return data;
    }

    public Data get (String key) {
    	// With no "T:" prefix the type defaults to 'L', while "D:FREQ" is read as type 'D'.
    	byte type = 'L';
    	if (key.indexOf (':') == 1) {
    		type = (byte) key.charAt (0);
    	}
    	return get (key, type);
    }
    
    public String getS (String key) {
    	Data value = get (key, (byte) 'S');
    	return value.toString ();
    }
    
    public double getD (String key) {
    	Data value = get (key, (byte) 'D');
    	return value.toD ();
    }
    
    public float getF (String key) {
    	Data value = get (key, (byte) 'F');
    	return value.toF ();
    }
    
    public int getL (String key) {
    	Data value = get (key, (byte) 'L');
    	return value.toL ();
    }
    
    public boolean getState (String key) {
    	Data value = get (key, (byte) 'L');
    	// Only a positive value counts as true, so zero or a negative value is false.
    	return value.toL () > 0;
    }
    
    public int getList (String keys, Data data) {
    	int off = 0;
    	int len = 0;
    	int i = 0;
    	int j = 0;
    	int ls = keys.length ();
    	// A leading '(' is skipped, and shortening ls also drops the last character, on the
    	// assumption that it is the closing ')'.
    	if (keys.charAt (0) == '(') {
    		i++; 
    		ls--;
    	}
    	for (; i < ls; i = j + 1) {
    		j = keys.indexOf (',', i);
    		if (j < 0) { 
    			j = ls;
    		}
    		String key = keys.substring (i, j);
    		// Each key's bytes land back to back in data, at offsets that grow by Data.getBPS of
    		// its type. Keys without a prefix are read as 'F'.
    		char type = (key.charAt (1) == ':') ? key.charAt (0) : 'F';
    		len = Data.getBPS ((byte) type);
    		off += get (key, data, off, len);
    	}
    	return off;
    }
        
    public boolean isSet (String list, String key, int mask) {
    	// Returns true when mask shares any bit with the mask Parser.mask returns for key within
    	// list.
    	int kmask = Parser.mask (list, key, 0);
    	return (mask & kmask) != 0;
    }
    
    public byte getDataType () {
    	return CoreFactory.getDataType (halo.impl);
    }
    
    /**
     * The second character sets the low three bits, and a first character of 'C' adds bit 3. "CF"
     * gives 6|8=14 and "SI" gives 0. An unknown type letter also yields 0.
     */
    public static int getFormats (String formats) {
		char fm = formats.charAt (0);
		char ft = formats.charAt (1);
		int fmt = 0;
		if      (ft == 'I') { fmt = 0; }		
		else if (ft == 'B') { fmt = 1; }
		else if (ft == 'N') { fmt = 2; }
		else if (ft == 'P') { fmt = 3; }		
		else if (ft == 'L') { fmt = 4; }		
		else if (ft == 'X') { fmt = 5; }		
		else if (ft == 'F') { fmt = 6; }		
		else if (ft == 'D') { fmt = 7; }
		if (fm == 'C') {
			fmt |= (1 << 3);
		}
		return fmt;
    }

    public static int getFormats (String fmt1, String fmt2) {
    	// fmt1 goes in the low byte and fmt2 in the next: ("SI","CF") gives 0 | 14<<8 = 3584.
    	return getFormats (fmt1) << ( 0 * 8) |
    		   getFormats (fmt2) << ( 1 * 8);
    }
    
    public static int getFormats (String fmt1, String fmt2, String fmt3) {
        return getFormats (fmt1) << ( 0 * 8) | 
        	   getFormats (fmt2) << ( 1 * 8) |
        	   getFormats (fmt3) << ( 2 * 8);
    }

    public int getFormatBits (int fmts, int n) {
		// n is 1-based, so n=1 reads the low byte. For fmts 3584 and n=2, fmt is 14: bit 3 doubles
		// bps to 2 and leaves 6, so the result is 2*32 = 64 bits.
		int fmt = (fmts >> ((n - 1) * 8)) & 0xff;
		int bps = 1;
		if ((fmt & (1 << 3)) != 0) {		
			bps = 2;	
			fmt &= 0x7;
		}		
		if      (fmt == 0) { bps *= 16; }		//"II", 16 bits, S16LSB
		else if (fmt == 1) { bps *= 8; }		//"BI"   8 bits  8U
		else if (fmt == 2) { bps *= 4; }		//"NI"   4 bits  8U (2 per 8U)
		else if (fmt == 3) { bps *= 1; }		//"PI"   1 bit   8U (7fff=true 0=false) 
		else if (fmt == 4) { bps *= 32; }		//"LI"  32 bits, S32LSB
		else if (fmt == 5) { bps *= 64; }		//"XI"  64 bits, S64LSB
		else if (fmt == 6) { bps *= 32; }		//"FI"  32 bits, S32LSB
		else if (fmt == 7) { bps *= 64; }		//"DI"  64 bits, S64LSB
		return bps;
    }
    
    public int getFormatBytes (int fmts, int n) {
    	int byps = (getFormatBits (fmts, n)) >> 3;
    	// Sub-byte formats round up to one byte: 'N' gives 4 bits, which shifts to 0 and is
    	// returned as 1.
    	return (byps <= 0) ? 1 : byps;
    }
    
    public int getFormatBytes (int n) {
    	return getFormatBytes (halo.fmts, n);
    }
    
    public int getFormatBits (int n) {
    	return getFormatBits (halo.fmts, n);
    }
    
    public int getFormatMode (int fmts, int n) {
		int fmt = (fmts >> ((n - 1) * 8)) & 0xff;
		// Returns 2 when bit 3 (set by a leading 'C') is present, and 1 otherwise.
		int spa = (fmt & (1 << 3)) != 0 ? 2 : 1;
    	return spa;
    }
    
    public int getFormatMode (int n) {
    	return getFormatMode (halo.fmts, n);
    }
   
    public int setFormats (String fmt1, String fmt2) {
		halo.fmts = getFormats (fmt1, fmt2);
		return halo.fmts;
    }
    
    public int setSCID (int index) {
   		halo.scid = index;
   		return (halo.scid);
   	}   
    
    public int setMCID (int index) {
   		halo.mcid = index;
   		return (halo.mcid);
   	}   
    
    public int setTraceMode (int mode) {
    	// The mode is ORed in from bit 24 upward, and earlier trace bits are never cleared here.
    	halo.flgs |= (mode << 24);
    	return halo.flgs;
    }	
    
    public int getTraceData (int addr) {
    	return 0;
    }
    
    public void getVars (String list) {
    }
       
    public void putVars (String list) {
    }
    
    public void upDate (String list) {
    }
 
   public int load (Stream si, DataFile df) {
		// The native path gets the stream's buffer address and available byte count, reads at most
		// that many bytes, converts float data when impl is 5 or more, and then reports the read
		// status back to the stream.
		if (halo.impl > 0) {
			long lbuf = CoreNative.loadStreamBuffer (si.handle);
			int bytes = CoreNative.loadStreamAvail (si.handle);
			int status = df.read (lbuf, 0, bytes);
			if ((df.getFormatType () == 'F') && (halo.impl >= 5)) {
				CoreNative.fp2fptx (lbuf, status);
			}
			return CoreNative.loadStreamStatus (si.handle, status);
		} else {
			return si.load (df);
		}
   }
   
	public int unload (Stream so, DataFile df) {
		if (halo.impl > 0) {
			long lbuf = CoreNative.unloadStreamBuffer (so.handle);
			int bytes = CoreNative.unloadStreamAvail (so.handle);
			// Float conversion happens before the write, so the file receives the converted values
			// rather than the stream's own float form.
			if ((df.getFormatType () == 'F') && (halo.impl >= 5)) {
				CoreNative.fptx2fp (lbuf, bytes);
			}
			int status = df.write (lbuf, 0, bytes);
			return CoreNative.unloadStreamStatus (so.handle, status);
		} else {
			return so.unload (df);
		}
	}
}
