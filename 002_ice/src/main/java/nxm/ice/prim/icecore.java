/*
 * Runs an ICE core as a primitive that streams data from IN through the core to OUT. open() finds
 * or creates the core, builds its key table from /CFG and the remaining arguments, opens the core,
 * sets the output's spacing from the DEC and RATIO keys, and gets buffers sized by the transfer
 * lengths. process() polls core status on a timer, optionally writing it to a /CSF file. It then
 * loads the input and packet buffers, calls the process variant chosen by the core's flow value,
 * and unloads the results. close() refreshes empty keys, can dump trace data, and either stores
 * the core under /COUT or closes it. The Chainable and Keyable methods expose the core and its
 * keys to other code.
 */
package nxm.ice.prim;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.sys.inc.Chainable;
import nxm.sys.inc.Keyable;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

/**
 * A primitive that runs an ICE core.
 */
public class icecore extends Primitive implements Chainable, Keyable {
	/**
	 * tagcnt of -1 means no packet tag has started yet; a start marker sets it to 0.
	 */
	private int dump, tmode, tl=4096, itl, otl, ilen, olen, iptl, optl, mcid=-1, flow, tagcnt=-1;
	private DataFile hi, ho, hip, hop, hcsf, ht;
	private Data dcsf,dt;
	private Core core;
	private Table keys;
	private String csfkeys;
	/**
	 * csfdt is the status poll interval in seconds and csft is the time of the last poll.
	 */
	private double csfdt=1.0,csft=0,csfdi,csfi;
	private CoreComponent.Buffer bi,bo,bip,bop;
	private boolean isThreaded,isPacket,isICEX,mimicRT;

	public int open() {
		hi=MA.getDataFile("IN","1000,2000","S#,C#",0);
		hi.open(64);
		String ifmt=MA.getS("/IFMT",hi.getFormat());
		ilen=MA.getL("/ILEN");
		String ofmt=MA.getS("/OFMT",ifmt);
		olen=MA.getL("/OLEN");
		mcid=MA.getL("/MCID",mcid);
		tmode=MA.getL("/TRACE",0);
		csfdt=MA.getD("/CPOLL",csfdt);

		String func=MA.getCS("FUNC","Bogus");
		core=(Core)MA.getO("/CIN");
		// A core object passed in /CIN takes precedence over creating one from the FUNC name.
		if (core == null) core=Core.forName(func,MA);
		if (core == null) {
			M.error("Opening core name="+func);
			return 9;
		}
		core.setFormats(ifmt,ofmt);
		core.setMCID(mcid);
		core.setTraceMode(tmode);
		flow=core.halo.flow;
		// An implementation value above 1 counts as threaded, which changes the tag layout written
		// by gentags().
		isThreaded=(core.halo.impl>1);
		// set up core keys
		keys=MA.getTable("/CFG");
		if (keys == null) keys=new Table();
		keys.setMode("KV");
		// Every argument from the fourth on becomes a core key, with a one-letter prefix such as
		// "L:" stripped, so "L:GAIN" is stored as GAIN.
		int n=4;
		while (n <= MA.numberOf()) {
			String key=MA.getKey(n);
			Data value=MA.getData(key);
			if ((key.length()>2)&&(key.charAt(1)==':')) key=key.substring(2);
			keys.put(key,value);
			n++;
		}
		core.setKeyTable(null,keys,verbose);

		// open core and get required values
		core.open();
		int dec=keys.containsKey("DEC")? keys.getL("DEC"):1;
		dec=MA.getL("/ODEC",dec);
		double ratio=keys.containsKey("RATIO")? keys.getD("RATIO"):1;
		// Output spacing is the input delta times DEC over RATIO, e.g. 1e-6*4/2 = 2e-6, unless
		// /OXD overrides it.
		double oxd=hi.getXDelta()*dec/ratio;
		oxd=MA.getD("/OXD",oxd);
		double oxs=hi.getXStart();
		oxs=MA.getD("/OXS",oxs);
		ho=MA.getDataFile("OUT",hi,0);
		ho.setXDelta(oxd);
		ho.setXStart(oxs);
		ho.setFormat(ofmt);
		ho.open(64);

		// packetized input sets the transfer length
		if (hi.typeClass==2) {
			tl=hi.getSubsize();
			hi.setDFS(0);
			ho.setDFS(0);
		}
		// /TL overrides that length, /ITL defaults to it, and /OTL defaults to the input length.
		tl=MA.getL("/TL",tl);
		itl=MA.getL("/ITL",tl);
		otl=MA.getL("/OTL",itl);
		// open optional input packet file
		hip=MA.getDataFile("/PIN","1000","SL",0);
		hip.open(64);
		if (hip.isOpen) iptl=MA.getL("/IPTL",itl);
		// Flow mode 4 carries packet tags in separate input and output buffers.
		if (flow==4) bip=core.getBuffer(128,4,4);
		// open optional output packet file
		hop=MA.getDataFile("/POUT",hip,0);
		hop.open(64);
		if (hop.isOpen) optl=MA.getL("/OPTL",otl);	
		if (flow==4) bop=core.getBuffer(1024,8,4);

		// open csf data file for status updates
		Table t=MA.getTable("/CSF");
		if (t != null) {
			hcsf=new DataFile(M,t.getS("FN"),"3000","NH",0);
			hcsf.setSubRecords(t.getS("FMT"));
			csfdt=t.getD("DT");
			hcsf.setXDelta(csfdt);
			csfkeys=t.getS("KEYS");
			hcsf.open(2);
			dcsf=hcsf.getDataBuffer(1);
		}
		// Input bytes that make up one poll interval, e.g. 4 bytes per element, 1 s and a delta of
		// 1e-3 give 4000; used with /MRT.
		if (hi.isOpen) csfdi=hi.dbpe*csfdt/hi.getDelta();
		mimicRT=MA.getState("/MRT");
		isICEX=MA.getS("/CORE").equals("ICEX");
		dump=MA.getL("/DUMP",0);
		if ((dump&1)!=0) dumpKeys();

		bi=core.getBuffer(itl,hi.bpa,hi.bpa);
		bo=core.getBuffer(otl,ho.bpa,ho.bpa);
		return 0;
	}
	public int process() {
		int ni=0,no=0,nip=0,nop=0;
		// With /MRT, polling follows the amount of input loaded rather than wall time.
		boolean poll=mimicRT?(csfi>csfdi):((Time.current()-csft)>csfdt);
		if (poll) { 
			core.poll();
			if (hcsf != null) {
				core.getList(csfkeys,dcsf);
				hcsf.write(dcsf);
			}
			csft=Time.current();
			csfi=0;
		}
		// For an ICEX core only the polling runs and no data move.
		if (isICEX) return -1;
		// copy input to core component stream
		if (hi.isOpen&&(ilen!=0)) ni=core.load(bi,hi);
		if (hip.isOpen) nip=core.load(bip,hip);
		else if (flow==4) nip=gentags(bi,ni,bip);
		// call Core process method to do compute operation
		if (flow==1) core.process((CoreComponent.Stream)bi,(CoreComponent.Stream)bo);
		else if (flow==2) core.process(bi,bo);
		else if (flow==3) core.process(bi,(CoreComponent.Stream)bo);
		else if (flow==4) core.process(bi,bip,bo,bop);
		else return -1;
		// copy core component stream to output
		if (ho.isOpen) no=core.unload(bo,ho);
		if (hop.isOpen) nop=core.unload(bop,hop);
		else if (flow==4) nop=flush(bop);
		// Returns -1 when nothing moved, 9 on a negative total with no packet tags left or once
		// /OLEN output is written.
		int ntot=ni+no+nip+nop;
		if (ntot==0) return -1;
		if ((ntot<0)&&((bip==null)||(bip.bib==0))) return 9;
		if ((olen>0)&&(ho.getOffset()>=olen)) return 9;
		// Counts input bytes toward the next /MRT poll.
		csfi+=ni;
		return 0;
	}
	public int close() {
		updateStatusKeys();
		if (tmode!=0) dumpTrace();
		if ((dump&2)!=0) dumpKeys();
		String cout=MA.getU("/COUT");
		// With /COUT set, the core is stored in the results table and left open.
		if (!StringUtil.isNullOrEmpty(cout)) MR.put(cout,core);
		else core.close();
		hi.close();
		ho.close();
		hip.close();
		hop.close();
		if (hcsf != null) hcsf.close();
		return 0;
	}
	/**
	 * Scans the last n bytes of bi one 4-byte word at a time for a start marker, 0x55555555
	 * followed by a word whose low 16 bits are 0xd555. Each marker closes the running byte count:
	 * unthreaded writes a pair of 0 and the count, threaded writes the count and then 0 to open
	 * the next tag. Once a tag has started, every word adds 4, e.g. a marker at the first of 4
	 * words leaves tagcnt at 16.
	 */
	public int gentags(CoreComponent.Buffer bi, int n, CoreComponent.Buffer bip) {
		int stat=0;
		for (int i=-n;i<0;i+=4) {
			if ((bi.xgetL(i)==0x55555555)&&((bi.xgetL(i+4)&0xFFFF)==0xd555)) {
				if (!isThreaded) {
					if (tagcnt>0) {
						bip.xwrL(0);
						bip.xwrL(tagcnt);
						stat+=8;
					}
					tagcnt=0;
				} else {
					if (tagcnt>0) {
						bip.xwrL(tagcnt);
						stat+=4;
					}
					tagcnt=0;
					bip.xwrL(tagcnt);
					stat+=4;
				}
			}
			if (tagcnt>=0) tagcnt+=4;
		}
		// A negative n marks the end, so the open count is written once, without adding to the status.
		if ((n<0)&&(tagcnt>=0)) {
			if (!isThreaded) bip.xwrL(0);
			bip.xwrL(tagcnt);
			tagcnt=-1;
		}
		return stat;
	}
	public int flush(CoreComponent.Buffer bop) {
		// Reports every byte held in the buffer and advances past all of them.
		int stat=bop.bib;
		bop.rnxt(stat);
		return stat;
	}
	public void updateStatusKeys() {
		String[] list=keys.getKeys();
		for (int i=0;i<list.length;i++) {
			String key=list[i];
			Object value=keys.get(key);
			// Keys left as empty strings are filled from the core's current values.
			if (value.equals("")) keys.put(key,core.get(key));
		}
	}
	public void dumpTrace() {
		int size=MA.getL("/TRACESZ",4096);
		ht=MA.getDataFile("/TRACEFN","1000","SL",0);
		ht.setSize(size);
		ht.open(2);
		dt=ht.getDataBuffer(1);
		// Unless both low trace-mode bits are set, the top 4 bits of each trace word give its
		// repeat count, so a count of 0 skips the word and 3 writes it three times.
		boolean compress=((tmode&3)!=3);
		for (int i=0;i<size;i++) {
			int data=core.getTraceData(i),count;
			dt.setL(0,data);
			count=compress?((data>>28)&0xf):1;
			while (count>0) {
				ht.write(dt);
				count--;
			}
		}
		ht.close();
	}
	public void dumpKeys() {
		String[] list=keys.getKeys();
		for (int i=0;i<list.length;i++) {
			String key=list[i],value,hex;
			// Each key is read back as the type of the value it was given; a string as L.
			byte type=keys.getData(key).type;
			if (type=='A') type='L';
			// A prefix such as "D:" overrides the stored type.
			if ((key.length()>1)&&(key.charAt(1)==':')) type=(byte)key.charAt(0);
			Data d=core.get(key,type);
			value=String.valueOf(d);
			hex=Convert.l2x(Convert.o2l(d));
			MT.writeln("Key="+key+" Value="+value+" Hex="+hex);
		}
	}
	public Object getNextLink() {
		return core;
	}
	public Object getPrevLink() {
		return null;
	}
	public String[] getKeys() {
		return keys.getKeys();
	}
	public Object setKey(String key, Object value) {
		Data data=(value instanceof Data)?(Data)value:new Data(value);
		// STATE changes the primitive's own state; MCID is converted to an integer; any other key
		// goes to the core.
		if (key.equals("STATE")) setState((String)value);
		else if (key.equals("MCID")) core.setMCID(Convert.o2l(value));
		else core.set(key,data);
		return value;
	}
	public Object getKey(String key) {
		if (key.equals("STATE")) return getState();
		Object value=core.get(key);
		if (verbose) MT.writeln("Get Key="+key+" Value="+value);
		return value;
	}
}
