/*
 * Moves sample data from a UDP packet stream (ICE, SDDS or VRT), a file, or a file still being
 * written, into an output file, a monitor file and an optional archive. open reads the switches,
 * sizes one transfer and a single receive buffer that every sink writes from, and picks the replay
 * mode. Each process call then moves one transfer and returns 0 to go on, -1 to wait or 9 to end;
 * close releases the handles. Replay mode, channel enables and sequence counters are shared
 * between process and the key-setting methods.
 */
package nxm.ice.prim;

import nxm.ice.lib.Archiver;
import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.NetIO;
import nxm.ice.lib.SDDSPacket;
import nxm.ice.lib.VRTPacket;
import nxm.sys.inc.Keyable;
import nxm.sys.inc.PacketHandler;
import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.StringUtil;
import nxm.sys.lib.Table;
import nxm.sys.lib.Time;

public class sourceice extends Primitive implements Keyable {
    /**
     * Replay codes follow their position in replayList shifted by replayListOffset, so Abort,
     * entry 11, maps to 11-3 = 8 and File, entry 2, to -1.
     */
    private static int rFILE = -1;
    private static int rSTOPPED = 0;
    private static int rONESHOT = 1;
    private static int rCONTINUOUS = 2;
    private static int rSTOPTOP = 3;
    private static int rSTOPNOW = 4;
    private static int rSPIN = 5;
    private static int rARCHIVE = 6;
    private static int rRESTART = 7;
    private static int rABORT = 8;
    public static String replayList = "-NShot,File,Stopped,OneShot,Continuous,StopTop,StopNow,Spin,Archive,Restart,Abort";
    private static int replayListOffset = -3;
    public static String ptList = "ICE,SDDS,VRT";
    /**
     * Packet type and header codes are 1-based positions in ptList and pkthdrList.
     */
    public static int ICE=1, SDDS=2, VRT=3;
    public static String pkthdrList = "Strip,Copy,Attach,Detach,Create";
    public static int STRIP=1, COPY=2, ATTACH=3, DETACH=4, CREATE=5;
    public static String sourceList = "Net,File,RtFile,DevIce";
    public static int NET=1, FILE=2, RTFILE=3, DEVICE=4;
    private NetIO nio;
    private Data data;
    private DataFile hi;
    private DataFile ho;
    private DataFile hm;
    private Archiver ha;
    private ICEPacket opkh = null;
    private ICEPacket ipkh = new ICEPacket();
    private VRTPacket vpkh = new VRTPacket();
    private SDDSPacket spkh = new SDDSPacket();
    private boolean swap, wrap, net, usenat, check, attach, detach, skipframe, hasMon;
    /**
     * bxoff is where received bytes land in bdata, bxfer how many bytes one receive may fill,
     * bxall the buffer size in bytes and bpe the bytes in one transfer.
     */
    private int replay, pt, bxoff, bxall, bxfer, bpa, bpe, errors, pkthdr,
      skip, iskip, frame, nper, stats, sbytes, scyc, spin, ispin, source,
      mcs=0, chan=0, cena=-1;
    /**
     * For a growing file, rtinbyte is how far the writer has got and rtoutbyte how far this reader
     * has got; both count bytes.
     */
    private double done, todo, drate, rtinbyte=0, rtoutbyte, rtbufsize, timer, timetop;
    private String format;
    private byte[] bdata;
    private Table keys = new Table();
    
    /**
     * Opens the network or file source and the output and monitor files.
     */
    public int open() {
      hi = MA.getDataFile("IN", "1000", "S#,C#", 0);
      // A udp: URL only sets the default; /SOURCE overrides it, and both NET and DEVICE then count
      // as network sources.
      net = hi.getURL().startsWith("udp:");
      source = MA.getSelectionIndex("/SOURCE", sourceList, net ? NET : FILE);
      net = source==NET || source==DEVICE;
      format = MA.getFormat("FORMAT", "S#,C#");
      drate = MA.getD("RATE");
      pt = MA.getState("/SDDS") ? SDDS : ICE;
      pt = MA.getChoice("/PT", ptList, pt);
      check = MA.getState("/SEQCHECK");
      usenat = MA.getState("/NATIVE", true);
      hasMon = MA.isPresent("/MON");
      mcs = MA.getL("/MCS", 0);
      todo = MA.getD("/MAXOUT");
      frame = MA.getL("/FRAME", 0);
      spin = MA.getL("/SPIN");
      wrap = MA.getState("/WRAP");
      pkthdr = MA.getSelectionIndex("/PKTHDR", pkthdrList, mcs>0 ? CREATE : STRIP);
      if (source==NET) {
        nio = new NetIO(usenat);
        if (nio.open(hi.getURL(), 0, NetIO.INPUT)<=0)
          M.error("Problem opening ICE formatted network stream URL="+hi.getURL());
        ho = MA.getDataFile("OUT", "1000", format, 0);
        bpa = ho.bpa;
        ho.setXDelta(1/drate);
        ho.setXUnits(1);
        ho.setSize(Math.max(todo, 4096/bpa));
        // With 2-byte elements and no frame, /TL defaults to 4096/2 = 2048 elements and /PKTLEN to
        // 4096 bytes, which divides back to 2048.
        xfer = MA.getL("/TL", frame>0 ? 1 : 4096/bpa);
        if (frame>0) xfer *= frame;
        xfer = MA.getL("/PKTLEN", xfer*bpa)/bpa;
      } else if (source!=DEVICE) {
        hi.open();
        bpa = hi.bpa;
        drate =  hi.getRate();
        ho = MA.getDataFile("OUT", hi, 0);
        ho.setSize(Math.max(todo, hi.getSize()));
        PacketHandler pkh = ho.getPacketHandler();
        if (pkh!=null) {
          String packet = ho.getPacket();
          int idet = packet.indexOf("/DET");
          // Strip drops the output packet header, Attach removes a /DET suffix, Detach adds one,
          // and Copy keeps the input's packet as it is.
          if (pkthdr==STRIP) ho.setPacketHandler(null);
          else if (pkthdr==ATTACH && idet>=0) ho.setPacket(packet.substring(0, idet));
          else if (pkthdr==DETACH && idet<0) ho.setPacket(packet+"/DET");
          // The transfer length then comes from the input's packet size rather than /TL.
          if (pt==ICE) xfer = ((ICEPacket)pkh).getSize();
          if (pt==VRT) xfer = ((VRTPacket)pkh).getSize();
          if (pt==SDDS) xfer = ((SDDSPacket)pkh).getSize();
        } else {
          xfer = MA.getL("/TL", frame>0 ? 1 : 4096/bpa);
          if (frame>0) xfer *= frame;
        }
      }
      setProgressFeed(ho, "SOURCEICE "+hi.getURL()+" to "+ho.getURL());
      // Reading starts at the writer's current position, rounded to a whole transfer, and the
      // output time is taken from that sample.
      if (source==RTFILE) {
        resyncRTFile(false);
        ho.setTime(hi.getTimeAt(rtoutbyte/bpa, null));
      }
      skip = 1;
      if (frame>0) {
        double monrate = MA.getD("/MONRATE", 10);
        // Example: rate 1e6, frame 1000, monitor rate 10 gives skip = 1e6/(1000*10) = 100 frames.
        skip = (int) (drate / (frame*monrate));
        skip = MA.getL("/SKIP", skip);
        ho.setFS(frame);
        ho.setYUnits(1);
        ho.setYDelta(frame/drate);
      }
      if (pkthdr==CREATE) {
        int ipflag = 3;
        opkh = new ICEPacket(format, xfer, ipflag);
        ho.setPacketHandler(opkh);
      }
      // Without a monitor, thinning happens in the output itself, so its frame spacing widens by
      // skip.
      if (skip>1 && !hasMon)
        ho.setYDelta(skip*frame/drate);
      ho.open(64);
      ho.setDFS(0);
      hm = MA.getDataFile("/MON", ho, 0);
      if (skip>1 && hasMon)
        hm.setYDelta(skip*frame/drate);
      hm.open(64);
      hm.setDFS(0);
      // SDDS always moves 1024 payload bytes and VRT 1440, replacing any earlier length; SDDS data
      // lands at byte 8 so its header ends where the 64-byte payload offset begins.
      if (pt==SDDS) {
        xfer = 1024/bpa;
        bxoff = 8;
      } else if (pt==VRT) {
        xfer = 1440/bpa;
        bxoff = 0;
      } else {
        bxoff = 0;
      }
      // Example, ICE with 2-byte elements and xfer 2048: bpe 4096, bxall 4160, bxfer 4160; SDDS
      // with 2-byte elements gives xfer 512, bxall 1088, bxfer 1080.
      bpe = bpa*xfer;
      bxall = 64 + xfer*bpa;
      bxfer = bxall - bxoff;
      // bdata backs this Data buffer, so file reads into data and network receives into bdata fill
      // the same bytes that every sink writes.
      data = hm.getDataBuffer(bxall/bpa);
      bdata = data.buf;
      swap = MA.getState("/SWAP", pt==SDDS && bpa>=2);
      // nper is transfers per frame and skip is rescaled to transfers: frame 4096, xfer 1024 and
      // skip 100 give nper 4 and skip 400, so iskip cycles 0..399 and only the first 4 transfers
      // of each cycle pass.
      nper = frame>0 ? frame/xfer : 1; 
      skip *= nper;
      iskip = -1;
      skipframe = skip>1 || frame>0;
      // Pipe mode 1 defaults to continuous replay; otherwise the default is File.
      if (M.pipeMode==1) replay = rCONTINUOUS; else replay = rFILE;
      replay = MA.getSelectionIndex("/REPLAY", replayList, replay, replayListOffset);
      time.fromCurrent();
      startArchiver();
      stats = MA.getL("/STATS");
      return 0;
    }

    public int process() {
      int i=0, n=0, p=0;
      // Abort ends the primitive; Stopped returns -1 so the caller waits without moving data.
      if (replay==rABORT) return 9;
      if (replay==rSTOPPED) return -1;
      if (source==NET) {
        // The payload p starts after the 64-byte header, or the VRT packet's own header. With Strip
        // the network output starts there. Otherwise it starts at the received packet.
        n = nio.recv(0, bdata, bxoff, bxfer, 0);
        p = 64;
        if (pt==VRT) { vpkh.setBuffer(bdata, 0); p = vpkh.getHeaderSize(); }
        i = pkthdr==STRIP ? p : bxoff;
      } else if (source==RTFILE) {
        // If the next transfer would pass the writer's position, the header is reread once; still
        // short means wait.
        if (rtoutbyte+bpe>rtinbyte) {
          hi.ioh.read(hi.hb, 0, 512, 0);
          rtinbyte = hi.getInByte();
          if (rtoutbyte+bpe>rtinbyte) return -1;
        }
        // The read position wraps in the circular file: rtoutbyte 12288, rtbufsize 8192 and 2-byte
        // elements read at element 2048.
        double offset = ((rtoutbyte%rtbufsize)/bpa);
        n = hi.read(data, offset, xfer);
        rtoutbyte += n*bpa;
      } else {
        n = hi.read(data, xfer);
      }
      if (n>0) {
        sbytes += n;
        ispin = spin;
        if (check) checkPacket();
        // Packets whose channel bit is clear in cena are dropped; cena starts at -1, so every
        // channel is enabled until setEnable clears one.
        if (mcs>0) {
          int chan = getMCSchn(bdata);
          if ((1<<(chan-1) & cena)==0) return 0;
          opkh.setChannel(chan);
        }
        if (swap) Convert.swap2(bdata, p, 512);
        // The archive gets the payload, under the input's or the received ICE header (else its own).
        if (ha!=null) {
          if (!net) ha.setPktHeader(hi.getPacketHandler() instanceof ICEPacket ? (ICEPacket) hi.getPacketHandler() : null);
          else if (pt==ICE) { ipkh.setBuffer(bdata, 0); ha.setPktHeader(ipkh); }
          // n is bytes for network reads and elements for file reads, hence the two length
          // formulas.
          ha.write(0, bdata, p, net ? n+bxoff-p : n*bpa, 0);
        }
        if (++iskip >= skip) iskip = 0;
        boolean doskip = skipframe && iskip >= nper;
        // With a monitor, thinning applies only to the monitor and the output receives every
        // transfer.
        if (hm.isOpen && !doskip) hm.write(data, n);
        if (ho.isOpen && (hasMon || !doskip)) {
          if (net) ho.write(bdata, i, n+bxoff-i);
          else ho.write(data, n);
        }
      } else if (n<0) {
        // End of input finishes the run unless /WRAP rewinds to the start.
        if (!wrap) return 9;
        hi.seek(0);
      } else {
        // With /SPIN, ispin is reset on each data arrival and counts idle calls; after spin idle
        // calls process returns -1 instead of 0.
        if (spin>0 && --ispin < 0) return -1;
        return 0;
      }
      done += xfer;
      timer = Time.current();
      // Every stats seconds this reports throughput from sbytes and resets the counter.
      if (stats>0 && (timer - timetop)>stats) {
        float mbps = (float)(1.e-6 * sbytes/Math.max(0.01, timer - timetop));
        M.info("SourceIce STATS={CYC="+scyc+",MBPS="+mbps+",SEQERR="+errors+"}");
        timetop = timer;
        sbytes = 0;
        scyc++;
      }
      // done counts elements, so /MAXOUT is a sample limit; zero means no limit.
      if (todo>0 && done>todo) return 9;
      return 0;
    }
    
    public int close() {
      if (nio!=null) nio.close();
      hi.close();
      hm.close();
      ho.close();
      if (ha!=null) ha.close();
      if (check) M.info("Transfer addr="+hi.getURL()+" size="+done+" errors="+errors);
      return 0;
    }
    
    /**
     * STOP and START are aliases; a value found above the offset is applied, and anything else
     * only gives a warning.
     */
    public void setReplay(String value) {
      if (value.equalsIgnoreCase("STOP")) value = "STOPNOW";
      if (value.equalsIgnoreCase("START")) value = "CONTINUOUS";
      int nreplay = Parser.find(replayList, value, replay, replayListOffset);
      if (nreplay>replayListOffset) setReplay(nreplay);
      else M.warning("Illegal replay mode: "+value);
    }
    
    /**
     * Stopping while running passes through StopNow, Restart from Stopped becomes Continuous, and
     * OneShot during Continuous becomes StopTop; both stop modes settle to Stopped at the end.
     */
    private void setReplay(int nreplay) {
      if (nreplay==replay) return;
      if (nreplay==rSTOPPED && replay!=rSTOPPED) replay = rSTOPNOW; 
      else if (nreplay==rRESTART && replay==rSTOPPED) replay = rCONTINUOUS; 
      else if (nreplay==rONESHOT && replay==rCONTINUOUS) replay = rSTOPTOP; 
      else replay = nreplay;
      if (nreplay==rCONTINUOUS || nreplay==rONESHOT) {
        // Starting resets the stats clock and, for a growing file, jumps to the writer's current
        // position.
        timetop = Time.current();
        if (source==RTFILE) resyncRTFile(true);
      }
      if (nreplay==rCONTINUOUS && stats>0) M.info("SourceIce START");
      if (nreplay==rSTOPNOW && stats>0) M.info("SourceIce STOP");
      if (replay==rSTOPNOW || replay==rSTOPTOP) replay = rSTOPPED;
    }
    
    private String getReplay(int replay) {
      return Parser.get(replayList, replay - replayListOffset);
    }

    public String getReplay() {
      return getReplay(replay);
    }
    
    public int getCycle() {
      return 0;
    }
    
    public double getOffset() {
      return (ha!=null && ha.isOpen) ? ha.getOffset() : ho.getOffset();
    }
    
    private void resyncRTFile(boolean reload) {
      if (reload) hi.ioh.read(hi.hb, 0, 512, 0);
      rtinbyte = hi.getInByte(); rtbufsize = hi.getDataSize();
      // Example: rtinbyte 10000 and bpe 4096 round to 2 transfers, so reading resumes at byte
      // 8192.
      rtoutbyte = (Math.round(rtinbyte/bpe)*bpe);
    }
    
    int total = 0, nextseq = -1;
    /**
     * Reads the count from the input's packet handler when it has one of the right type, otherwise
     * from the header in bdata, and warns on gaps, at most 19 times.
     */
    private void checkPacket() {
        int seq;
        if (pt==SDDS) {
            spkh.setBuffer(bdata, 0);
            seq = (hi.getPacketHandler() instanceof SDDSPacket ? (SDDSPacket) hi.getPacketHandler() : spkh).getCount();
        } else if (pt==VRT) {
            vpkh.setBuffer(bdata, 0);
            seq = (hi.getPacketHandler() instanceof VRTPacket ? (VRTPacket) hi.getPacketHandler() : vpkh).getCount();
        } else {
            if (hi.getPacketHandler() instanceof ICEPacket) ipkh.copyFrom((ICEPacket) hi.getPacketHandler());
            else ipkh.setBuffer(bdata, 0);
            seq = ipkh.getCount();
        }
        if (nextseq>=0 && seq != nextseq)
            if (++errors<20) M.warning("Sequence gap curr="+seq+" next="+nextseq);
        if ((++total % 100)==0 && stats<=0) M.info("Packet total="+total+" samples="+(total*xfer));
        nextseq = seq+1;
        // SDDS counts wrap at 16 bits and skip values whose low 5 bits are 31, so after 30 comes
        // 32; VRT counts wrap at 4 bits.
        if (pt==SDDS) {
            if ((nextseq & 0x1f)==31) nextseq++;
            nextseq = nextseq & 0xFFFF;
        } else if (pt==VRT) {
            nextseq = nextseq & 0xf;
        }
    }

    /** Channel number (1-based, capped at mcs) from the low bits of bytes 0,2,4,6. */
    private int getMCSchn(byte[] buf) {
      // Example: low bits 1,0,1,0 give 5, so channel 6, or mcs if that is smaller.
      int i = ((buf[0]&1)<<0) + ((buf[2]&1)<<1) + ((buf[4]&1)<<2) + ((buf[6]&1)<<3);
      i++;
      if (i>mcs) i = mcs;
      return i;
    }
    
    public void setChan(int ichan) {
      chan = ichan;
    }
    
    public void setEnable(int ena) {
      // setChan must come first; chan 3 gives mask 4.
      int mask = 1 << chan-1;
      if (ena==0) cena &= ~mask;
      else cena |= mask;
    }

    /**
     * No archive without /ARCH; if the archiver fails to open, ha stays null and process skips
     * archiving.
     */
    private void startArchiver() {
      String fname = MA.getS("/ARCH");
      int nchan = MA.getL("/NCHAN", 0);
      if (StringUtil.isNullOrEmpty(fname)) return;
      ICEPacket apkt = new ICEPacket(ho.getFormat(), xfer, 0);
      ha = new Archiver();
      ha.init(this, fname, ho, 0);
      ha.setPacketHandler(apkt);
      ha.setNChan(nchan);
      ha.setFS(0);
      ha.open(0x80 | 0x40);
      if (!ha.isOpen) ha = null;
    }

    public String[] getKeys() {
      return keys.getKeys();
    }
    
    /**
     * Calls off the primitive's own thread are queued as SET messages; VLAN and connection keys
     * are accepted and ignored, and unknown keys return null.
     */
    public Object setKey(String key, Object value) {
      if (!thisIsMe()) MQ.put("SET."+key, 0, value);
      else if (key.equals("REPLAY")) setReplay(Convert.o2s(value));
      else if (key.equals("VLAN")|| key.equals("IPVLAN") || key.equals("JOIN") || key.equals("IPCONN")) ;
      else return null;
      return value;
    }

    public Object getKey(String key) {
      // TIME is the clock read when open ran.
      if (key.equals("TIME")) return time;
      else if (key.equals("CYCLE")) return new Data(0);
      return null;
    }

    private Time time = new Time();
    
}
