/*
 * Streams input file data into a DMA buffer mapped on a card and has the card play that buffer out
 * through one of its ports, optionally copying each played block to a monitor file. open reads the
 * parameters, opens the device, the input file, the buffer file and the monitor file, sets up the
 * port and DMA channel, and may preload the whole buffer. process is then called repeatedly: it
 * tops up the buffer through readBuffer, or leaves that to a DeArchiver thread under /ASYNC,
 * starts the DMA once enough data is ahead, and follows the card's index and cycle. Each pass then
 * ends, repeats or stops as the replay mode says. The shared state is three byte-index/cycle
 * pairs: indx/icyc for the writer, rndx/rcyc for the card and ondx/ocyc for the monitor. setKey
 * and getKey share process's lock, and close waits for the reader thread to stop before releasing
 * anything.
 */
package nxm.ice.prim;

import nxm.ice.inc.PicSlave;
import nxm.ice.lib.ArchSFN;
import nxm.ice.lib.Archiver;
import nxm.ice.lib.DevIce;
import nxm.ice.lib.ICEPacket;
import nxm.ice.lib.MDevIce;
import nxm.ice.lib.RamDiskResource;
import nxm.sys.inc.Keyable;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasThread;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;

/**
 * DMA sink primitive.
 *
 * Loads IN data into a mapped DMA buffer on the card and replays it through
 * the card's output port, using OUT as the DMA buffer. /MON taps the output.
 */

public final class sinkpic extends Primitive implements PicSlave, Keyable {

// Replay modes
private static int rFILE = -1,
                  rSTOPPED = 0, rONESHOT = 1, rCONTINUOUS = 2, rSTOPTOP = 3,
                  rSTOPNOW = 4, rSPIN = 5, rARCHIVE = 6, rRESTART = 7,
                  rABORT = 8, rFINISH = 9, rNEWDEVICE = 10, rREOPEN = 11,
                  rRECONNECT = 12, rRELEASE = 13, rRESTART_WAIT = 99;

/**
 * setReplay and getReplay convert between these names and the r constants by shifting the position
 * by replayListOffset. Stopped is third in the list and maps to rSTOPPED=0; File is second and
 * maps to rFILE=-1.
 */
public static String replayList =
  "-NShot,File,Stopped,OneShot,Continuous,StopTop,StopNow,Spin,Archive,"+
  "Restart,Abort,Finish,NewDevice,Reopen,Reconnect,Release";
/**
 * Parser.find returns a value above this offset only when the name matched, which is how
 * setReplay(String) detects an illegal mode.
 */
private static int replayListOffset = -3;

public static String algorithmList =
  "NOOP,USER,SWAP,LUT,AM,FM,PM,PSK,QPSK";

private static int sSTOP = 1, sWAIT = 2, sRUN = 3;
public static String syncList =
  "Master,SlaveWait,SlaveRun";

/**
 * Throttle states are looked up with offset -1, so list position 1 (Off) is tOFF=0 and OnDemand is
 * tONDEMAND=4; process flips between tCONTINUOUS and tTHROTTLED at run time.
 */
private static int tOFF = 0, tONESHOTS = 1, tCONTINUOUS = 2, tTHROTTLED = 3,
                   tONDEMAND = 4;
public static String throttleList =
  "Off,OneShots,Continuous,Throttled,OnDemand";

/**
 * Monitor modes use the same -1 offset: Off=0 through Full=3.
 */
private static int mOFF = 0, mASYNC = 1, mINFO = 2, mFULL = 3;
public static String monitorList =
  "Off,Async,Info,Full";



/**
 * indx, rndx, ondx and lndx are byte offsets inside the mapped buffer, from 0 to map.bytes; bdelay
 * and bstart are byte counts of data to queue before the DMA starts.
 */
private long ondx, indx, lndx, rndx, bdelay, bstart, ramsz;

/**
 * Cycle counters count completed passes around the buffer; comparing a cycle together with an
 * index gives the true order of the reader, the card and the monitor.
 */
private int ocyc, icyc, lcyc, rcyc;

private int status, frame, bytes, flags, dmamode, throttle, monitor;
private int dmac, port, bits, gain, rate, trate, xfer, dec, skip, oskip, replay;
private int lost, lostc, block, packet, pktmod, ipkt, ptype, mnbytes;
private int tinc, tcmode, tcpp, archtl, archsf, nchn, stats;
private int pmin, pmax, pavg, ptot;

private boolean sgo, sss, xts, autors, reset, inmem, ramoncard, wrap;
private boolean doneReading, isSlave, isCX, nodma, rtfile, async, w2e;
private boolean skiponcard, lbdma;

private double freq, dfreq, fscale, mtodo, delta, ratio, drate;
private double tcoff, poll, wait, delay, prefill, sfactor, timer, timetop;
private double tctolr = 1e-8;

private String alias, slave;

private DevIce.TimeCode tc = new DevIce.TimeCode();
private Time tcs, time = new Time();

private DataFile hr, ho, hi;
private MDevIce pic;
private DevIce.DmaMap map, omap;
private ICEPacket pkt;
private PicSlave picSlave;
private nxm.sys.lib.Table keys = new nxm.sys.lib.Table();

private float mbps = 0;
private ArchSFN asfn;
private Archiver ha;

/**
 * Open sinkpic primitive and get all params and open all resources.
 */

public int open () {

  alias = MA.getS("DEV");
  pic = new MDevIce(MA,alias);
  if (pic.open() <= 0) M.error("Problem opening device: "+alias);

  autors = MA.getState("/AUTORS");
  wrap = MA.getState("/WRAP");
  rtfile = MA.getState("/RTFILE");
  throttle = MA.getSelectionIndex("/THROTTLE",throttleList,tOFF,-1);
  w2e = MA.getState("/WARN2ERR");
  lbdma = pic.getIntFlagDef("LBDMA",0) > 0;

  // The default for /RESET is true only when both device key values are nonzero.
  ptype = pic.getKeyL(0,102);
  port = pic.getKeyL(0,103);
  reset = ptype != 0 && port != 0;
  reset = MA.getState("/RESET",reset);

  archsf = MA.getL("/ARCHSF",0);
  // /ARCHSF of 1 is stored as -1; a negative value makes openNextFile restart the file index when
  // a named file cannot be found.
  if (archsf != 0) {
    if (archsf ==  1) archsf = -1;
    String fn = MA.getCS("IN");
    asfn = new ArchSFN(this,fn,archsf);
    hi = new DataFile(this,asfn.getSFN(),"","",0);
  } else {
    hi = MA.getDataFile("IN");
  }
  hi.open(128);
  tcs = hi.getTime();

  hr = MA.getDataFile("OUT");
  hr.open(3);
  hr.setOutput(false);

  // A block is a whole number of frames: the subrecord size for type-class-2 buffers, otherwise 1.
  frame = (hr.typeClass == 2) ? hr.getSubSize() : 1;
  isCX = hr.getSPA() == 2;

  dec = MA.getL("DEC"); if (dec==0) dec=1;
  skip = MA.getL("/SKIP",1);
  skiponcard = MA.getState("/SKIPONCARD");
  // For port type 3 with DEC above 1 and no /SKIP, decimation turns into skipping; for example
  // DEC=4 gives skip=4 and dec=1.
  if (ptype == 3 && dec > 1 && skip == 1) {
    skip = dec; dec = 1;
  }
  // oskip is the block stride for the monitor; it is 1 when the card does the skipping itself.
  oskip = skiponcard ? 1 : skip;

  delta = hr.getXDelta();
  ratio = MA.getD("/RATIO");
  nchn = MA.getL("/NCHN",1);

  ho = MA.getDataFile("/MON",hr,0);
  ho.setYDelta(delta*frame*skip);
  // The monitor holds every oskip-th element; for example hr.size 1000 with oskip 4 gives 999/4+1
  // = 250.75.
  ho.size = (hr.size-1.0)/oskip + 1.0;
  ho.open(64);

  hi.setDFS(0);
  hr.setFS(0);
  hr.update();

  // Bits come from bytes per sample times 8, or from the negated bps when bps is zero or negative,
  // and are negated for complex data.
  if (hr.bps > 0) bits = hr.bps*8;
  else bits = -hr.bps;
  if (hr.spa == 2) bits = -bits;
  bits = MA.getL("/BITS",bits);

  // The device rate is the decimation over the sample spacing; for example dec 2 and delta 1e-6
  // give 2,000,000. SFP ports also multiply by the number of scalars per atom.
  drate = Math.round(dec/delta);
  if (ptype == 9) {  // SFP
    drate = Math.round(hr.spa*dec/delta);
  }

  // /DFREQ defaults to the rate before /RATIO is applied.
  dfreq = MA.getD("/DFREQ",drate);
  if (ratio > 0) drate *= ratio;
  drate = MA.getD("/SRATE",drate);

  delay = MA.getD("/DELAY",0.2);
  prefill = MA.getD("/PREFILL");
  // A positive /PREFILL takes the place of /DELAY as the prefill time.
  if (prefill > 0) delay = prefill;

  freq = MA.getD("FREQ",0.0*drate);
  gain = MA.getL("GAIN");
  rate = (int) Math.round(drate);
  // The throttled rate defaults to an eighth of the rate, but never below 10000; for example a
  // rate of 1,000,000 gives 125000.
  trate = MA.getL("/TRATE",Math.max(10000,rate/8));
  // fscale normalises frequencies to the rate: 1/rate for complex data and 2/rate for real data.
  fscale = isCX ? 1.0/drate : 2.0/drate;

  if (ptype == 9) { // SFP
    ratio = drate*delta;
    pic.setKeyD(0,20,fscale*dfreq);
    pic.setKeyD(0,13,ratio);
    pic.setKeyL(0,107,nchn);
  }

  // xfer is the block size in elements. For example, a 65536-element buffer with /TL 4096 holds 16
  // blocks; a buffer that is exactly one block, or is not a multiple of it, only triggers a
  // warning.
  xfer = frame * MA.getL("/TL",(hr.typeClass == 2 ? 1 : 4096));
  ramsz = (long) hr.size;
  if ((ramsz % xfer) != 0 || ramsz == xfer) {
    warning("Ram size="+ramsz+" should be an integer multiple>1 of /TL="+xfer);
  }
  bytes = (int) (xfer * hr.dbpe);
  // From here ramsz holds bytes rather than elements.
  ramsz = (long) (hr.size * hr.dbpe);
  if ((bytes * oskip) > (ramsz/2))
    warning("/TL * DEC should be less than 1/2 ram buffer");

  block = MA.getL("/BLOCK",-1);

  // The default replay is CONTINUOUS in pipe mode 1; otherwise it is FILE, which ends the
  // primitive once the input has been played.
  if (M.pipeMode == 1) replay = rCONTINUOUS;
  else replay = rFILE;
  replay = MA.getSelectionIndex("/REPLAY",replayList,replay,replayListOffset);
  stats = MA.getL("/STATS");

  tcmode = pic.getKeyL(0,116);
  if (!tcs.isZero()) time.fromTime(tcs);
  else time.fromCurrent();
  // In time-code mode 1 no offset is applied. Otherwise the offset comes from the input file's
  // time, or from the current clock when the file has none.
  if (tcmode == 1) tcoff = 0.0; 
  else tcoff = time.getYiS();
  tcoff = MA.getD("/TCOFF",tcoff);
  tctolr = MA.getD("/TCTOLR",tctolr);
  // By default one time code is taken per buffer pass; for example 65536/4096/1 gives 16 blocks.
  // The value is at least 1.
  tcpp = MA.getL("/TCPP",Math.max(1,(int) (hr.size/xfer/oskip)));

  packet = MA.getLength("/PACKET");
  pktmod = MA.getL("/PKTMODE",-1);
  pkt = new ICEPacket(hi.getFormat(),xfer,pktmod);

  slave = MA.getS("/SLAVE","NONE");
  // NONE means this is not a slave, SS and XT select the flags set below, and any other value
  // except NS waits for a GO.
  isSlave = !slave.equals("NONE");
  sss = slave.equals("SS");
  xts = slave.equals("XT");
  sgo = isSlave && !sss && !xts && !slave.equals("NS");

  // From here slave holds the /MASTER name: another registered primitive that setSlaveReplay
  // drives in step with this one. It stays null when /MASTER is absent.
  slave = MA.getS("/MASTER",null);

  // A status of 1 stands in for success when no reset is requested.
  status = reset ? pic.reset(0) : 1;
  if (status < 0) M.error("Problem resetting device");
  map = pic.mapFile(hr);
  if (map == null) M.error("Problem mapping DMA memory");
  if (!MA.getState("/PAGED",true)) map.setPaged(false);
  // Port type 1 needs an unpaged map, with the whole range's virtual address requested up front.
  if (ptype == 1) {
    map.setPaged(false);
    map.getVirtualAddress(0,(int) map.bytes);
  }
  // omap is used only for the monitor reads in process.
  omap = map.getSubMap(0,1);

  flags = 0;
  if (sgo) flags |= 1048576; // Wait for GO
  if (sss) flags |= 1073741824; // Slave SS
  if (xts) flags |= 2097152 | 8388608; // Wait for Trigger
  if (throttle == tONESHOTS || throttle == tONDEMAND)
    flags |= 2048;
  // openPorts assigns dmac, which dmaSetup and every later key call need.
  openPorts();

  status = pic.dmaSetup(dmac,1,map,block,0);
  if (status < 0) M.error("Problem setting up DMA channel "+status);
  MR.put(MA.getU("/DMAC"),dmac);
  nodma = pic.getKeyL(dmac,37) > 0;
  if (skiponcard) {
    pic.setKeyL(dmac,6,frame);
    pic.setKeyL(dmac,28,skip);
  }

  // When the input and the buffer are the same file, the data already sits in the buffer, so
  // process makes the writer position follow the card instead of reading.
  inmem = hi.getURL().equals(hr.getURL());
  inmem = MA.getState("/INMEM",inmem);
  ramoncard = MA.getState("/RAMONCARD");
  wait = MA.getD("/WAIT");
  if (replay == rSTOPPED && MA.getState("/RELEASE")) replay = rSTOPNOW;
  // A slave always starts stopped and waits for its master's setReplay.
  if (isSlave) replay = rSTOPPED;
  if (!MA.find("/POLL")) setPollTime(0.025);

  if (!tcs.isZero()) pic.setKeyD(dmac,9,tcs.getWSec(),tcs.getFSec());
  dmamode = 0; todo = 0.0; mtodo = map.bytes; rcyc = lcyc = icyc = ocyc = 0;
  rndx = lndx = indx = ondx = 0;
  // Preloading sets icyc=1 and indx=0 and marks reading as done, so process can start at once.
  if (inmem && !rtfile) doneReading = loadRamBuffer();

  // The read chunk defaults to a sixteenth of the buffer, at most 1048576 bytes; for example a 4
  // MiB buffer gives 262144.
  archtl = MA.getL("/ARCHTL",(int) Math.min(1048576,map.bytes/16));
  // sfactor turns a byte count into a percentage of the buffer.
  sfactor = 100.0 / map.bytes;
  if (asfn != null) asfn.setTL(archtl);

  int csize = pic.getKeyL(dmac,112);
  // The prefill in bytes is the delay in samples times the bytes per element; for example 0.2 s,
  // delta 1e-6 and 4 bytes give 800000. It is then limited to 95% of the buffer, raised to at
  // least twice the value of key 112, and never more than the buffer.
  bdelay = Math.round(delay / delta * hi.dbpe);
  bstart = Math.min((long) (0.95*map.bytes),bdelay);
  bstart = Math.min(map.bytes,Math.max(bstart,2*csize));
  if (throttle == tONESHOTS) bstart = map.bytes; // need more head room
  if (throttle == tONDEMAND && prefill < 0.0) bstart = 0;
  if (nodma | lbdma) bstart = 0;
  if (lbdma) pic.setKeyD(dmac,164,delay*1e9);

  async = MA.getState("/ASYNC");
  // The reader thread starts only if data remains to read; otherwise async is cleared, so close
  // has nothing to wait for.
  if (async && !doneReading) {
    DeArchiver dearch = new DeArchiver();
    MidasThread thread = new MidasThread(M,dearch);
    thread.start();
  } else async = false;
  monitor = MA.getSelectionIndex("/MONITOR",monitorList,mFULL,-1);

  // Keys from /PICKEYS are applied last, because they need dmac.
  setKeys(MA.getTable("/PICKEYS"));

  return 0;
}

/**
 * Process routine feeds input data into the DMA buffer, starts and stops
 * the card's output and writes the played data to the monitor file.
 */

synchronized public int process () {

  // Returning 9 ends the run, just as process does when a FILE or FINISH replay completes.
  if (replay == rABORT) return 9;
  MDevIce pic = this.pic;
  int dmac = this.dmac;
  // noop is -1 when nothing moved and 0 once a read has stored data.
  int noop = -1;

  if (replay != rSTOPPED) {

    if (!async && !doneReading && readBuffer()) noop = 0;

    // On-demand throttling tells the card the writer position in 64-byte units whenever it moved;
    // for example indx 8192 gives 128.
    if (throttle == tONDEMAND && indx != lndx)
      pic.setKeyL(dmac,60,(int) (indx >> 6));

    if (throttle == tONESHOTS && icyc != lcyc && icyc > 1)
      pic.dmaFunc(dmac,-11); // DMA_SM_REVA

    // Hysteresis on buffer fill. For example, the writer at 1,000,000, the card at 600,000 and a
    // 4,000,000-byte buffer give 0.1, which is below 0.25, so the slower trate is used; full rate
    // returns above 0.75. Adding 1 handles a writer that has wrapped behind the card.
    if (throttle == tCONTINUOUS || throttle == tTHROTTLED) {
      long index = pic.dmaFuncX(dmac,-4); // DMA_INDEX
      double full = doneReading ? 1.0 : (double) (indx-index)/map.bytes;
      if (full <= 0)  full += 1;
      if (throttle == tCONTINUOUS && full < 0.25) {
        pic.setKeyL(dmac,1,trate); // DMA_RATE
        throttle = tTHROTTLED;
      }
      if (throttle == tTHROTTLED && full > 0.75) {
        pic.setKeyL(dmac,1,rate); // DMA_RATE
        throttle = tCONTINUOUS;
      }
    }

    // These are kept for change detection on the next call.
    lndx = indx;
    lcyc = icyc;

  }

  // Between passes: handle stop requests, reset the per-pass counters, wait for the prefill and
  // start the DMA.
  if (todo == 0) {

    if (replay == rSTOPTOP || replay == rSTOPNOW) {
      pic.dmaFunc(dmac,-8); // DMA_CANCEL
      replay = rSTOPPED;
    }
    if (replay == rSTOPPED) return noop;

    lost = lostc = rcyc = ocyc = 0; rndx = ondx = 0; pkt.setCount(0);
    // The first pass does not start until bstart bytes are queued, unless all data is already
    // read.
    if (icyc == 0 && indx < bstart && !doneReading) return noop;

    // Later assignments override earlier ones, so on-demand throttling wins over a ONESHOT replay.
    int newmode = nodma ? -20 : ramoncard ? -19 : // FILL : PLAYLIVE
                 lbdma  ? -23 : -2; // SELF_DELAY : IOMT
    if (replay == rSPIN) newmode = -1;
    if (replay == rONESHOT) newmode = 1;
    if (throttle == tONESHOTS) newmode = -11; // DMA_SM_REVA
    if (throttle == tONDEMAND) newmode = -17; // DMA_SM_ONDEMAND
    // A master pushes its new mode to the slave and blocks until the slave reports it.
    if (slave != null) setSlaveReplay(replay,newmode);
    if (wait > 0) Time.sleep(wait);
    if (stats > 0) M.info("Sinkpic START");
    pic.dmaFunc(dmac,newmode);
    dmamode = newmode; todo = mtodo; timer = timetop = Time.current();
  }

  if (replay == rSPIN) return noop;

  long index = pic.dmaFuncX(dmac,-4); // DMA_INDEX
  // An index of -1 together with a negative device key 0x93 forces a stop.
  if (index == -1 && pic.getKeyL(0,0x93) < 0)
    replay = rSTOPNOW;
  if (replay == rSTOPNOW || replay == rFINISH) todo = 0.0;
  if (todo > 0) {

    // A smaller index than last time means the card wrapped, so the cycle count is refreshed from
    // the card.
    if (index < rndx) rcyc = pic.dmaFunc(dmac,-5); // DMA_CYCLE
    rndx = index;
    // With the data in memory, the writer is kept one cycle ahead of the card, so the buffer never
    // looks empty.
    if (inmem && !rtfile) {indx = rndx; icyc = rcyc+1;}
    if (rcyc < ocyc+lost) return noop;

    // The run finishes once the monitor has passed every byte the reader stored.
    if (doneReading && !inmem && (ocyc > icyc || (ocyc == icyc && ondx >= indx))) {
      replay = rFINISH; return 0;
    }

    // Check if the input reader is falling behind the card

    int behind = rcyc - (icyc+lost);
    // For example rcyc 3, icyc 2, lost 0 and the card index past indx give behind 2. Adding that
    // to lost keeps the same gap from being reported again.
    if (index > indx) behind++;
    if (behind > 0 && !doneReading) {
      warning("Falling behind "+behind+" buffers "+
              "(rcyc="+rcyc+" rndx="+rndx+" icyc="+icyc+" indx="+indx+")");
      lost += behind;
    }

    // Wait until the card has played past this output block

    int tbytes = bytes;
    // A block crossing the buffer end is cut at the end; the method returns until the card has
    // played past the block, or has moved on to a later cycle.
    if (ondx + tbytes > map.bytes) tbytes = (int) (map.bytes - ondx);
    if (index < ondx+tbytes && rcyc <= ocyc+lost) return noop;

    int count = pkt.getCount();
    // A time code is taken every tcpp blocks; the first one also stamps the monitor's start time,
    // minus offset*delta.
    if (tcmode != 0 && (count % tcpp) == 0) {
      int tcstat = pic.tc(dmac,-1.0,delta,tc,0);
      tc.wsec += tcoff;
      pkt.setTC(tcmode,tcstat,tc.offset,tc.wsec,tc.fsec);
      if (count == 0)
        ho.setTime(tc.wsec,(tc.fsec - tc.offset*delta));
    }
    if (ho.isOpen && tbytes > 0) {
      long vaddr;
      // Near the end, the monitor reads the last full block that ends at the buffer end instead of
      // running past the map.
      if (ondx+bytes > map.bytes) {
        M.warning("Partial buffer out "+ondx+" "+map.bytes);
        vaddr = omap.getVirtualAddress(ondx-bytes,bytes);
      } else {
        vaddr = omap.getVirtualAddress(ondx,bytes);
      }
      if (monitor != mOFF) {
        // FULL always writes; the other modes write only when the monitor has room, and INFO
        // reports each dropped frame.
        if (monitor == mFULL || ho.io.avail() >= tbytes) {
          ho.write(vaddr,0,bytes);
        } else if (monitor == mINFO) {
          M.info("Dropping monitor frame");
        }
      }
    }

    if (tbytes <= 0) todo = 0;
    else {
      ondx += bytes*oskip;
      todo = mtodo - ondx;
      pkt.upCount();
    }

    if (tcmode == 1) time.fromCurrent();
    else if (tcmode != 0) {
      // The element position of the output is the total bytes played divided by the bytes per
      // element, folded back into the input length under /WRAP.
      double dtc = (ocyc*map.bytes+ondx)/hr.dbpe;
      if (wrap && dtc > hi.size) dtc %= hi.size;
      time.fromJ1950(hi.getTimeAt(dtc));
    }

  }
  if (todo <= 0) {
    // Subtracting map.bytes keeps any overshoot from the skip stride for the next pass.
    ocyc++; todo = 0; ondx -= map.bytes;
    // gap is how far the reader is ahead of the card. For example rndx 1 MiB, indx 3 MiB, equal
    // cycles and no losses give -2 MiB + 4 MiB = 2 MiB, and in a 4 MiB buffer pf is 50.
    long gap = (rndx - indx) + (rcyc - icyc - lost + 1) * map.bytes;
    int pf = doneReading ? 0 : (int) Math.round(sfactor*gap);
    timer = Time.current();
    boolean partial = replay == rSTOPNOW || replay == rFINISH;

    if (stats > 0 && !partial) {
      if (pf < pmin) pmin = pf;
      if (pf > pmax) pmax = pf;
      ptot += pf;
      if ((ocyc % stats) == 0) {
        pavg = ptot/stats;
        // Throughput in MB/s over the last stats passes, with the elapsed time never taken as less
        // than 0.01 s.
        mbps = (float) (1e-6*map.bytes*stats/Math.max(0.01,timer-timetop));
        M.info("Sinkpic STATS={CYC="+ocyc+",LOST="+lost+
               ",FAVG="+pavg+",FMIN="+pmin+",FMAX="+pmax+","+"MBPS="+mbps+"}");
        pmin = 100; pmax = 0; ptot = 0;
        timetop = timer;
      }
    }
    int lostd = pic.dmaFunc(dmac,-10); // DMA_DELTA
    // Only growth in the card's lost-buffer count is reported.
    if (lostd > lostc) {
      warning("Lost "+(lostd-lostc)+" card buffers");
      lostc = lostd;
    }

    // A continuous replay re-arms the next pass without stopping the DMA.
    if (replay == rCONTINUOUS) {
      todo = mtodo;
      return noop;
    }
    if (replay == rONESHOT) {
      pic.dmaFunc(dmac,-3); // DMA_EXTEND
      rcyc = 1;
    }
    if (stats > 0) M.info("Sinkpic STOP");
    pic.dmaFunc(dmac,0);  // DMA_STOP
    pic.dmaFunc(dmac,-8); // DMA_CANCEL
    dmamode = 0;

    if (slave != null) setSlaveReplay(replay,dmamode);
    if (replay == rFILE || replay == rFINISH) return 9;
    if (replay == rRESTART) replay = rCONTINUOUS;
    else replay = rSTOPPED;

  }
  return 0;
}

public int close () {

  // Setting doneReading makes DeArchiver leave its loop and clear async; this loop polls every 0.1
  // s until that happens.
  while (async) {doneReading = true; Time.sleep(0.1);} // signal other thread
  // dmac is positive only if openPorts succeeded.
  if (dmac > 0) pic.dmaFunc(dmac,-9); // DMA_RETURN
  if (dmamode != 0 && stats > 0) M.info("Sinkpic CANCEL");
  if (hr != null) hr.close();
  if (ho != null) ho.close();
  if (hi != null) hi.close();
  if (omap != null) omap.close(10);
  if (map != null) map.close();
  if (pic != null) pic.close();
  replay = rSTOPPED;
  dmamode = 0;
  return 0;
}

private void warning (String text) {
  // /WARN2ERR turns every warning into an error.
  if (w2e) M.error(text);
  else M.warning(text);
}

private void openPorts () {

  // Called from open and again for a RECONNECT replay, so the current rate, frequency, dec and
  // gain are applied anew.
  dmac = pic.ioPort(ptype,port,-1,1,bits,rate,fscale*freq,dec,gain,flags); 
  if (dmac <= 0) M.error("Problem setting up IO port");

}

private boolean loadRamBuffer () {

  // A RAM-disk input is not copied; for any other input the whole buffer is read. Either way the
  // method returns true, so reading counts as done.
  if (!(hi.io instanceof RamDiskResource)) {
    int tbytes = (int) (hr.size * hr.dbpe);
    long vaddr = map.getVirtualAddress(0,tbytes);
    hi.read(vaddr,0,tbytes);
  }
  icyc = 1;
  indx = 0;
  return true;

}

public boolean readBuffer () {

  // The read size is capped by the available bytes, by archtl and by the space left before the
  // buffer end.
  boolean isStream = rtfile || hi.isStream();
  long maxavail = rtfile ? availRTF() : isStream ? hi.io.avail() :
                  (long) ((hi.size - hi.seek())*hi.dbpe);
  int avail = (int) Math.min(1073741824,maxavail);
  int abytes = (int) Math.min(archtl,map.bytes - indx);

  if (avail > 0) abytes = Math.min(abytes,avail);
  else if (!isStream && (archsf == 0 || !openNextFile(false))) {
    if (wrap) hi.seek(0.0);
    else doneReading = true;
  }
  if (avail > 0 && avail < abytes) {
    abytes = avail;
  }

  // Nothing is read if it would overwrite bytes that the card has not played or the monitor has
  // not copied, that is, when the writer is a cycle ahead and would pass rndx or ondx.
  if ((icyc > rcyc - lost && indx + abytes > rndx) ||
      (icyc > ocyc && indx + abytes > ondx)) avail = 0;

  if (packet >= 0) {
    // In packet mode a 64-byte header is read first, and its packet length sets the read size.
    if (avail > 64) {
      hi.read(pkt.buf,0,64);
      avail = abytes = pkt.getBytes();
    }
  }
  // Returns true whenever the available bytes cover the request, even if nothing was read.
  if (avail >= abytes) {
    if (!inmem) {
      long vaddr = map.getVirtualAddress(indx,abytes);
      abytes = hi.read(vaddr,0,abytes);
    }
    if (abytes > 0) {
      indx += abytes;
      if (indx >= map.bytes)  {indx = 0; icyc++;}
      // Under /WRAP a plain file is rewound as soon as one read takes everything that was left.
      if (wrap && !isStream && abytes == maxavail && archsf == 0) {
        hi.seek(0.0);
      }
    }
    return true;
  }
  return false;
}

private boolean openNextFile (boolean reload) {
  if (hi != null && hi.isOpen()) hi.close();
  // reload reopens the current index; otherwise the next index is used. A NULL or NONE name, or a
  // missing one, ends the sequence.
  int index = reload ? asfn.getIndex() : asfn.nextIndex();
  String sfn = asfn.getSFN(index);
  if (sfn == null || sfn.equals("NULL") || sfn.equals("NONE")) return false;
  if (archsf < 0) {
    hi.setName(sfn);
    if (!hi.find(-1)) {
      index = asfn.resetIndex();
      sfn = asfn.getSFN(index);
    }
  }
  if (stats != 0 && (archsf > 0 || asfn.isLegit()))
    M.info("Sinkpic ArchSF index="+index+" fn="+sfn);
  hi = new DataFile(this,sfn,"","",0);
  hi.open(128);
  if (!hi.isOpen) return false;
  tcs = hi.getTime();
  // For time codes read from the file, the card gets the new file's start time and its element
  // position in the stream.
  if (tcmode != 0 && tcmode != 1 && !tcs.isZero()) {
    double dtc = (icyc*map.bytes+indx)/hr.dbpe;
    pic.setKeyD(dmac,9,tcs.getWSec(),tcs.getFSec(),dtc);
  }
  hi.setDFS(0);
  // Returns false when asfn.isTop() holds, which readBuffer treats like the end of the input.
  if (asfn.isTop()) return false;
  else return true;
}

private long availRTF () {

  // Available bytes are the file's input byte count minus all bytes consumed so far; for example a
  // 4 MiB buffer, icyc 2 and indx 1 MiB give 9 MiB consumed.
  long ibyte = map.bytes*icyc + indx;
  long inbyte = (long) hi.getInByte();
  long avail = inbyte - ibyte;

  // On-demand throttling with a negative prefill holds back bdelay bytes.
  if (throttle == tONDEMAND && prefill < 0)
    avail -= bdelay;

  // When little is available, the 512-byte header is read again.
  if (avail < archtl) hi.ioh.read(hi.hb,0,512,0);
  return avail;
}

public void setReplay (String value) {

  // STOP and START are accepted as aliases.
  if (value.equalsIgnoreCase("STOP")) value = "STOPNOW";
  if (value.equalsIgnoreCase("START")) value = "CONTINUOUS";

  int nreplay = Parser.find(replayList,value,replay,replayListOffset);
  if (nreplay > replayListOffset) setReplay(nreplay);
  else warning("Illegal replay mode: "+value);

}

private void setReplay (int nreplay) {

  // Stopping a run becomes STOPNOW; RESTART from stopped starts CONTINUOUS; ONESHOT during
  // CONTINUOUS becomes STOPTOP, which stops at the top of the next pass; RECONNECT reopens the
  // port and leaves it stopped.
  if (nreplay == 0 && replay != 0) replay = rSTOPNOW;
  else if (nreplay == rRESTART && replay == 0) replay = rCONTINUOUS;
  else if (nreplay == rONESHOT && replay == rCONTINUOUS) replay = rSTOPTOP;
  else if (nreplay == rRECONNECT) {
    openPorts();
    replay = 0;
  }
  else replay = nreplay;
  // STOPNOW runs process right away, so the DMA is cancelled without waiting for the next call.
  if (replay == rSTOPNOW) process();
  if (replay >= rABORT && slave != null)
    setSlaveReplay(replay,0);

  if (replay == rCONTINUOUS && nodma) replay = rSPIN;

}

private void setSlaveReplay (int value, int mode) {

  // The slave is looked up lazily by its registry name and then cached.
  if (picSlave == null) picSlave = (PicSlave) M.registry.get(slave);
  if (picSlave == null) {
    warning("Slave="+slave+" does not exist");
    return;
  }
  // Mode 0 means stopped, so any mode below ABORT is sent to the slave as STOPNOW.
  if (mode == 0 && value < rABORT) value = rSTOPNOW;
  if (nodma && value == rSPIN) value = rCONTINUOUS;
  picSlave.setReplay(getReplay(value));
  // Busy-waits, sleeping pollTime, until the slave's mode matches; modes -20 and -2 count as
  // equal.
  while (true) {
    int smode = picSlave.getDmaMode();
    if (smode == mode) break;
    if (smode == -20 && mode == -2) break;
    if (mode ==  -20 && smode == -2) break;
    Time.sleep(pollTime);
  }
}

public void setMonitor (String value) {
  monitor = Parser.find(monitorList,value,monitor,-1);
}

public void setChan (int chan) {
  pic.setKeyD(dmac,16,chan); // DMA_CHAN
}

public void setRate (int value) {
  rate = value;
  pic.setKeyL(dmac,1,rate); // DMA_RATE
}

public void setFreq (double value) {
  freq = value;
  pic.setKeyD(dmac,2,fscale*freq); // DMA_FRQ
}

public void setDec (int value) {
  // Stored only; the device sees it at the next openPorts.
  dec = value;
}

public void setGain (int value) {
  gain = value;
  pic.setKeyL(dmac,4,gain); // DMA_GAIN
}

public void setSkip (int value) {
  skip = value;
}

public void setStats (int value) {
  stats = value;
}

public String setSFName (String value) {
  if (value != null && value.length() > 0) {
    // A value starting with '_' replaces the text after the last '_' of the current input name;
    // for example run_01 with _02 gives run_02.
    if (value.startsWith("_")) {
      String fn = hi.getName().toString();
      int i = fn.lastIndexOf('_');
      if (i>0) value = fn.substring(0,i) + value;
    }
    asfn.setFormat(value);
  }
  // A negative archive mode is turned off when the name pattern is not accepted.
  if (archsf < 0 && !asfn.isLegit()) archsf = 0;
  return value;
}

public void setArchTop (double top) {
  // The file at the current index is reopened so the new top takes effect.
  if (archsf != 0) {asfn.setTop(top); openNextFile(true);}
}

public void setArchDur (double dur) {
  if (archsf != 0) asfn.setDur(dur);
}

private String getReplay (int replay) {
  // The inverse of the offset used by setReplay(String).
  return Parser.get(replayList,replay-replayListOffset);
}

public String getReplay () {
  return getReplay(replay);
}

public int getRate () {
  return rate;
}

public double getFreq () {
  return freq;
}

public int getDec () {
  return dec;
}

public int getGain () {
  return gain;
}

public int getSkip () {
  return skip;
}

public int getCycle () {
  return rcyc;
}

public long getIndex () {
  return rndx;
}

public double getProgress () {
  // Before all data is read, progress is the fraction of the input consumed; after that it is the
  // card's position in the buffer.
  return doneReading ? (double) rndx/map.bytes : hi.seek()/hi.size ;
}

public String getMonitor () {
  return Parser.get(monitorList,monitor,-1);
}

public String getThrottle () {
  return Parser.get(throttleList,throttle,-1);
}

public DevIce.TimeCode getTimeCode () {
  return tc;
}

public Time getTime () {
  return time;
}

public int getHBLost () {
  return lost;
}

public int getCBLost () {
  return lostc;
}

public int getPFull () {
  return pavg;
}

public ArchSFN getASFN () {
  return asfn;
}

public Archiver getArchiver () {
  return ha;
}

public double getArchDur () {
  return archsf != 0 ? asfn.getLength() : hi.getLength();
}

public double getArchOff () {
  return archsf != 0 ? asfn.getLengthTo(hi.getOffset()) :
                       hi.getOffset() * hi.getDelta();
}

public double getArchTop () {
  return archsf != 0 ? asfn.getTimeTop() : hi.getTimeAt(0.0);
}

public String getSFName () {
  return asfn.getSFN();
}

public int getDmaMode () {
  return dmamode;
}

public double getOffset () {
  return hi.getOffset();
}

public double getDelta () {
  return hi.getDelta();
}

public MDevIce getDevIce () {
  return pic;
}

public float getMBPS () {
  return mbps;
}

// Keyable interface

private void setKeys (nxm.sys.lib.Table kt) {
  // Empty or QUERY values are only recorded, so getKeys lists them; all other values are applied
  // through setKey.
  if (kt == null || kt.size() == 0) return;
  for (nxm.sys.lib.Table.Iterator i = kt.iterator(); i.getNext();) {
    String sval = i.value == null ? "QUERY" : i.value.toString();
    if (sval.length() != 0 && !sval.equals("QUERY"))
      setKey(i.key,i.value);
    else 
      keys.put(i.key,i.value);
  }
}

public String[] getKeys () {
  return keys.getKeys();
}

synchronized public Object setKey (String key, Object value) {
  // Named keys go to their setters and TABLE goes to the card as a string; any other name is
  // mapped to a device key number, and an unknown name returns null.
  if (key.equals("REPLAY")) setReplay(nxm.sys.lib.Convert.o2s(value));
  else if (key.equals("RATE")) setRate(nxm.sys.lib.Convert.o2l(value));
  else if (key.equals("FREQ")) setFreq(nxm.sys.lib.Convert.o2d(value));
  else if (key.equals("DEC")) setDec(nxm.sys.lib.Convert.o2l(value));
  else if (key.equals("GAIN")) setGain(nxm.sys.lib.Convert.o2l(value));
  else if (key.equals("TABLE")) {
    value = pic.setKeyTable(dmac,value.toString());
  } else {
    int ikey = pic.name2key(key);
    if (ikey <= 0) return null;
    int ityp = pic.getKeyType(ikey);
    switch (ikey) {
      case 402:
      case 403:
        // address keys are given as dotted strings
        value = new Integer(pic.str2ip(nxm.sys.lib.Convert.o2s(value)));
    }
    // Key type 68 takes a double; every other type is sent as a long. The value is then recorded
    // for getKeys.
    if (ityp == 68) pic.setKeyD(dmac,ikey,nxm.sys.lib.Convert.o2d(value));
    else pic.setKeyL(dmac,ikey,nxm.sys.lib.Convert.o2l(value));
    keys.put(key,value);
  }
  return value;
}

synchronized public Object getKey (String key) {
  Object value = null;
  if (key.equals("REPLAY")) value = getReplay();
  else if (key.equals("RATE")) value = nxm.sys.lib.Convert.l2o(getRate());
  else if (key.equals("FREQ")) value = nxm.sys.lib.Convert.d2o(getFreq());
  else if (key.equals("DEC")) value = nxm.sys.lib.Convert.l2o(getDec());
  else if (key.equals("GAIN")) value = nxm.sys.lib.Convert.l2o(getGain());
  else {
    // Unknown key names return null, as in setKey.
    int ikey = pic.name2key(key);
    if (ikey <= 0) return null;
    int ityp = pic.getKeyType(ikey);
    if (ityp == 68) value = nxm.sys.lib.Convert.d2o(pic.getKeyD(dmac,ikey));
    else value = Convert.l2o(pic.getKeyL(dmac,ikey));
  }
  return value;
}

// Inner class DeArchiver

public class DeArchiver implements Runnable {
  public void run () {
    // A read is tried only while state is 2, and the thread sleeps 10 ms when nothing was read;
    // clearing async on exit lets close return.
    while (!doneReading) {
      if (state == 2 && readBuffer()) continue;
      Time.sleep(0.01);
    }
    async = false;
  }
}

}
