package nxm.ice.prim;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;

/**
 Protocol analyzer for a raw sampled bus-state stream. USB2 commands found
 between idles are decoded and written as TIME,RPT,LEN,TYPE,DATA records.

 Bus-state samples with BDR value 48 are invalid and are filtered by repeating
 the previous value.
*/

public class icepa extends Primitive
{
	private DataFile hi; // input file
	private DataFile ho; // output file
	private Data dati;
	private Data dato;
	private int mode = 1; // protocol index in protocolList
	private int spb; // samples/bit
	private int hspb; // half spb
	private int spms; // samples/ms
	private int bufSize = 65536;
	private double xs,xd;
	private long offset;
	private byte[][] cmda = new byte[32][8];

	public static String protocolList = "USB2LS,USB2FS,USB2HS,USB3,DP,PCIe,AUX,TGbE";
	public static String usb2cmdList = "OUT,ACK,DATA0,PING,SOF,NYET,DATA2,SPLIT,IN,NAK,DATA1,PRE,SETUP,STALL,MDATA,SE0,RESET";
	public static String usb2smBits = "rsv,rx_recv,rx_dm,rx_dp,intr,tx_se0,tx_data,tx_en";

	public static int U2_IDLE = 0;
	public static int U2_SE0 = 16;
	public static int U2_RESET = 17;
	public static int U2_LAST = 18;

	public int open()
	{
		hi = MA.getDataFile("IN"); hi.open();
		ho = MA.getDataFile("OUT","3000","NH",0);
		ho.setSubRecords("TIME|SD,RPT|SL,LEN|SL,TYPE|1A,DATA|1A");
		ho.open(2);

		mode = MA.getSelectionIndex("MODE",protocolList,mode);
		// Selection 2 uses 5 samples per bit and all others use 40. hspb is the mid-bit sampling
		// point.
		spb = mode==2 ? 5 : 40;
		hspb = spb/2;
		// The reset length is reported in whole ms: a low run of 150000 samples gives 2. Runs
		// under 60000 samples are not reported.
		spms = 60000;
		
		setProgressFeed(hi,"IcePA " + hi.getURL() + " to " + ho.getURL());
		xfer = Math.max(1,(int)(bufSize / hi.dbpe));
		xfer = MA.getL("/TL",xfer);
		dati = hi.getDataBuffer(xfer);
		dato = ho.getDataBuffer(1);
		xs = 0.0; xd = hi.getXDelta(); offset = 0l;
	  
		Parser p = new Parser(usb2cmdList);
		for(int i = 0; i < U2_LAST; i++)
		{
			String cmd = i==0 ? "IDLE" : p.get(i);
			// Padded to 8 bytes because writeOut copies 8 bytes into TYPE.
			for(;;) { if(cmd.length() >= 8) break; cmd += " "; }
			cmda[i] = cmd.getBytes();
		}

		return(0);
	}

	public int process()
	{
		int n = hi.read(dati);
		if(n <= 0) return 9;

		processUSB(dati.buf,n);

		offset += n;
		return 0;
	}

	public int close()
	{
		hi.close();
		ho.close();
		return 0;
	}

	// Write one output record
	void writeOut(long start, int rpt, int len, int cmd, byte[] data, int dlen)
	{
		// Record layout: TIME double at 0, RPT at 8, LEN at 12, 8 bytes of TYPE at 16, DATA at 24.
		Convert.packD(dato.buf,0,xs+xd*start);
		Convert.packL(dato.buf,8,rpt);
		Convert.packL(dato.buf,12,len);
		Convert.packA(dato.buf,16,8,cmda[cmd]);
		Convert.packA(dato.buf,24,dlen,data);
		ho.write(dato,1);
	}
	
	int lbdr = 32; // last BDR
	int state = 0; // 0-idle,-1-bus low,>0-command
	long start = 0l; // start sample of current sequence
	int length = 0; // length (relative to start)
	int lcmd; // # captured command bits 
	byte[] bcmd = new byte[4096]; // captured command bits
	byte[] bdata = new byte[256]; // captured data bytes

	// Decode next USB command
	void processUSBcmd()
	{
		int cmd = 0, dlen = 0, k = 1, i = 1, s = 0;
		while(i < lcmd)
		{
			// A level change from the previous bit sample decodes as 0, no change as 1. After six
			// 1s the next sample is a stuffed bit and is skipped.
			boolean nrzi = (bcmd[i] == 0) ^ (bcmd[i-1] == 0);
			if(nrzi) s = 0;
			else if(++s == 6) { i++; s = 0; }
			// Bits fill bytes LSB first. k starts at 1, so byte 0 holds bits 1..7.
			int j = k&7; // byte bit index
			if(j == 0) bdata[dlen] = 0;
			if(!nrzi) bdata[dlen] |= (1<<j);
			if(j == 7 && dlen < bdata.length-1) dlen++;
			// The low nibble of byte 1 is the command. Data then refills bdata from byte 0.
			if(k == 15) { cmd = bdata[1]&15; dlen = 0; } // command byte
			i++; k++;
		}
		
		if(dlen > 4) dlen = 4; // limit copy length
		String sdata = Convert.bb2hex(bdata,0,dlen).substring(2);
		for(;;) { if(sdata.length() >= 8) break; sdata += " "; }
		byte[] edata = sdata.getBytes();
		int rpt = 1;
		
		// LEN is k, which is one more than the number of decoded bits.
		writeOut(start,rpt,k,cmd,edata,8);
	}

	// Stream process raw encoded USB2 stream
	void processUSB(byte[] buf, int len)
	{
		for(int i = 0; i < len; i++)
		{
			int bus = buf[i]; int bdr = bus&48;
			if(bus < 0) continue; // ignore samples with the high bit set
			if(bdr == 48) bdr = lbdr; // treat the invalid BDR value as a repeat of the previous one
			if(bdr != lbdr)
			{
				if(bdr == 0) // bus low: finish any pending command
				{
					if(state > 0 && lcmd > 0) processUSBcmd();
					state = -1;
					// Absolute sample index: offset counts samples from earlier buffers.
					start = offset+i;
					length = 0;
				}
				
				// end of a low period, long ones are reported as resets
				else if(state < 0 && bdr != 0)
				{
					int reset = length/spms;
					if(reset > 0) writeOut(start,1,reset,U2_RESET,null,8);
					state = 0;
				}
				
				else if(state == 0 && bdr == 16) // initiate command mode FSM
				{
					state = 1;
					start = offset+i;
					length = 0;
					lcmd = 0;
				}
			}
			// One bit sample is taken per spb samples, at the mid-bit point. Capture stops at the
			// bcmd size.
			if(state > 0 && length%spb == hspb && lcmd < 4096)
			{
				if((bus&48) == 48) System.out.println("Bad BDR at " + offset + " " + i);
				bcmd[lcmd++] = (byte)(bdr == 16 ? 1 : 0);
			}
			// lbdr takes the substituted value, so a run of 48s keeps repeating the last valid
			// state.
			length++; lbdr = bdr;
		}
	}
}
