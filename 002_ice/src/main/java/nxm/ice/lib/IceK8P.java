/*
 * Drives the TBank pipeline from FTTStruct state at 0x480, plus a second record at 0x600 flagged
 * by ftt2. After initAlgorithm, openAlgorithm sets the route and, for type 9, runs initTBank. Each
 * processAlgorithm call then runs doTBank for the bypass stage (cstage), the last stage and the
 * second bank, and finishes with any configured delay processing. doTBank returns early while the
 * previous DMA of its pass is unfinished or while too little data has arrived, so repeated calls
 * move the pipeline forward. closeAlgorithm releases the port through exitTBank.
 */
package nxm.ice.lib;

public class IceK8P extends IcePM
{
    public static int ftt2;

    public static void initAlgorithm()
    {
	resetDMA();
	FTTStruct ftt = (FTTStruct) getObjectAt(0x480);
	ftt.stages = 0;
	ftt2 = 0;
	runMode = 0;
    }


  public static void openAlgorithm(int port, int type, int route)
    {
	// The route is written first, then 0xF0 is stored outright, which replaces the register's
	// other bits.
	awBus(0x01008008, route);
	awBus(0x01008004, 0xF0);
	if(type == 9)
	{
	    initTBank(port);
	}
	runMode = 2;
    }

    public static void processAlgorithm()
    {
	FTTStruct ftt = (FTTStruct) getObjectAt(0x480);
	int stages = ftt.stages;

	stages = (stages < 0)? -stages : stages;
	int cstage = ftt.cstage;

	if(stages > 1)
	{
	    doTBank(cstage, true);
	}
	if(stages > 0)
	{
	    doTBank(stages-1, false);
	}
	if(ftt2 > 0)
	{
	    doTBank(4, false);
	}

	if(dcfgA != 0)
	    processDelay(dcfgA, delayA);
	if(dcfgB != 0)
	    processDelay(dcfgB, delayB);
    }


    public static void closeAlgorithm(int port, int type, int route)
    {
	awBus(0x0100800C, route);
	if(type == 9)
	{
	    exitTBank(port);
	    udelay(1000);
	    // runMode is reset only on the type 9 path; the DMA reset still depends on 0x01008000
	    // reading 0.
	    runMode = 0;
	}
	if(arBus(0x01008000) == 0)
	{
	    resetDMA();
	}
    }

    protected static void initTBank(int port)
    {
	int fttloc = 0x480;
	FTTStruct ftt = (FTTStruct) getObjectAt(fttloc);
	TBStruct tb = null;

	if((port == 2) && (ftt.stages == 1)) // double in single bank
	{
	    fttloc = 0x600;
	    ftt = (FTTStruct) getObjectAt(fttloc);
	    ftt2 = 1;
	}
 
	int oact = ftt.active;
	// Port 3 becomes the full mask 7, and the top channel is 1 only when port 2 alone is active.
	port = (port == 3) ? 7 : port;
	int act = oact | port;
	int top = (act == 2)? 1 : 0;
	int stages = ftt.stages;

	ftt.chantop = top;
	ftt.active = act;

	for(int i = 0; i < 3; i++)
	{
	    int tbi = fttloc + ((i > 1)? 0x100 : ((i > 0)? 0x0B0 : 0x60));
	    
	    tb = (TBStruct) getObjectAt(tbi);
	    tb.chan = top;
	    tb.pindx = 0;
	    tb.tphase = 0;
	    tb.tdphase = 0;
	}
	if(oact != 0)
	    return;
	
	ftt.cstage = 0;
	ftt.lstage = -1;
	ftt.busy = -1;
	ftt.dca0 = null;
	ftt.dca1 = null;
	tb = (TBStruct) getObjectAt(fttloc+0x60);

	int nchan = tb.nchan;
	int pcfg = tb.pcfg;
	int pstrt = tb.pstrt;
	int psize = tb.psize;

	int inc = (stages > 1)? 2 : 1;

	for(int i = 0, j = 0, adr = pcfg | pstrt; i < nchan; i++, j += inc, adr += psize)
	{
	    setupDMAt(j, adr + ((ftt.stages < 0) ? ((j & 0xE) << 7) : 0));
	}

	// tbctl keeps the control word read before ssBank changes it.
	ftt.tbctl = arBus(0x80490000);
	if(stages > 1)
	{
	    ssBank(0);
	}
    }

    protected static void doTBank(int stage, boolean bpass)
    {
	int fttloc = (stage == 4) ? 0x600 : 0x480;
	FTTStruct ftt = (FTTStruct) getObjectAt(fttloc);
	TBStruct tb = null;
	TBStruct tbn = null;
	int dci, addr;
	final int ba = 0xFD800000;

	if(stage == 4)		// this is for second bank in doble bank mode
	{
	    stage = 0;
	}

	int act = ftt.active;
	if(act == 0)
	{
	    return;
	}
/*
 * Check if DMA is busy.
 */
	int dcaa = fttloc + (bpass? 0x15C : 0x158);

	dci = arMem(dcaa);
	if(dci != 0)
	{
	    if(dmaSync(dci) != 0)
	    {
		return;
	    }
	}
	int tbi = fttloc + ((stage == 0) ? 0x60 : ((stage == 1) ? 0x0B0 : 0x100));

	tb = (TBStruct) getObjectAt(tbi);
	int tbni = tbi+0x50;
	tbn = (TBStruct) getObjectAt(tbni);

	int chan = tb.chan;
	int ctop = ftt.chantop;

	boolean odd = ((chan & 1) != 0) && (act != 7);

	// Bypass passes always use io 7. Otherwise odd channels use omodb and even ones omoda, except
	// with act 7, where every channel counts as even.
	int io = bpass ? 7 : (odd ? ftt.omodb : ftt.omoda);

/*
 * Check if we were processing current stage and history is not 
 * occupied. Let's start second half of ODD processing.
 */
	if(stage == ftt.busy)
	{
	    awBus(0x0100800C, 0x1000000 << io);
	    ftt.busy = -1;

	    if(chan == ctop)
	    {
		tbn.pindx = ((tbn.pindx + tb.prod) & tbn.pmask);
	    }

	    ssBank(0);
	}

	if(bpass && (ftt.busy >= 0))
	{
	    return;
	}

/*
 * Check if we have sufficient data for next transfer
 */
	if(stage == 0)		// first stage polls IO buffer level
	{
	    // The bypass pass reads its word at twice the channel index, four bytes per word.
	    int chani = (bpass)? (chan << 1): chan;
	    addr = arMem(ba + (chani<<2));
	}
	else if(chan == ctop)
	{
	    addr = getBase(tb, chan);
	}
	else
	{
	    addr = ftt.addr;
	}

	int mask = tb.pmask;
	int indx = tb.index;
	int xfer = tb.xfer;
	int size = tb.psize;

	int diff = (addr & mask) - indx;
	diff = (diff < 0) ? diff + size : diff;

/*
 * Not enough data for a full transfer yet
 */
	if(diff < xfer)
	{
	    if(bpass && (chan == ctop) && (ftt.stages > 2))
	    {
		// Toggles cstage between 0 and 1, so the next processAlgorithm call polls the other stage.
		ftt.cstage = 1-ftt.cstage;
	    }
	    return;
	}

/*
 * Here we are configuring higher level stage involved in processing.
 */
	if(bpass)
	{
	    ssBank(0);
	    if(chan == ctop)
	    {
		ftt.base = getBase(tbn, chan);
	    }

	    int base = ftt.base;
	    int incr = tbn.psize;

	    incr = (act == 7) ? incr : incr << 1;
	    int lstage = ftt.lstage;
	    int phinc = tbn.phinc;
	    int dphinc = tbn.dphinc;
	    int tphase = tbn.tphase;
	    int tdphase = tbn.tdphase;
	    int start = tphase;
	    int taddr = 0x80000000;
	    int tinc = 0x10000;

	    for(int i = 1, cpb2 = tbn.mchan << 1; i < cpb2; i += 2)
	    {
		if(stage != lstage)
		{
		    awBus(taddr+0x18, -phinc);
		}
		if(chan == ctop)
		{
		    awBus(taddr+0x1c, -start);
		}
		start += tdphase;
		setupDMAt(i, base);
		phinc += dphinc;
		base += incr;
		taddr += tinc;
	    }

	    if(chan == ctop)
	    {
		tbn.tphase = tphase+tbn.tphinc;
		tbn.tdphase = tdphase+tbn.tdphinc;
	    }

	    // With act 3, the base for the next bypass steps back one psize after an odd channel, or
	    // moves to one psize past the saved base after an even one.
	    if(act == 3)
	    {
		if(odd)
		{
		    base -= tbn.psize;
		}
		else
		{
		    base = ftt.base + tbn.psize;
		}
	    }

	    // The -1 mode applies only when stage 0 runs in a pipeline of more than two stages.
	    int cm = (stage == 0 && ftt.stages > 2) ? -1 : 1;
	    ssBank(cm);
	    ftt.lstage = stage;
	    ftt.busy = stage;
	    ftt.base = base;
	}
/*
 * Start the transfer for the current channel
 */
	{
	    // Negative stages offset the start by (j & 0xE) << 7, matching initTBank; e.g. chan 6 adds
	    // 0x300.
	    int j = (ftt.stages < 0)? chan : 0;
	    int start = indx + ((j & 0xE) << 7);
	    int stop = (start + xfer) & mask;
	    int base = addr & ~mask;

	    dci = 0xFD803F00 + (io << 3);
	    awMem(dci+0, base + start);
	    awMem(dci+4, base + stop);
	    awBus(0x01008008, 0x1000000 << io);
	}

/*
 * Now we will decide which DMA is for which data channel
 * Then local sample copies are updated
 */
	chan += ((act & 3) != 3)? 1 : 0;
	if(++chan >= tb.nchan)
	{
	    chan = ctop;
	    indx = (indx + tb.cons) & mask;
	    tb.index = indx;
	}

	if(stage > 0)
	{
	    // Later stages have no polled word, so the next channel's address is derived: one psize
	    // ahead, or two when channels step by two.
	    addr += size;
	    if((act & 3) != 3)
	    {
		addr += size;
	    }
	    ftt.addr = addr;
	}

	tb.chan = chan;
	// Storing dci lets the next call of this pass wait on this DMA first.
	awMem(dcaa, dci);
    }

    protected static void exitTBank(int port)
    {
	FTTStruct ftt = (FTTStruct) getObjectAt(0x480);

	// Ports above 2 clear all three bits; the bank control is reset only when no port remains
	// active.
	port = (port > 2) ? 7 : port;
	if(port == 2)
	{
	    if(ftt2 > 0) ftt = (FTTStruct) getObjectAt(0x600);
	    ftt2 = 0;
	}
	int act = ftt.active & ~port;
	ftt.active = act;
	if(act != 0)
	{
	    return;
	}

	if(ftt.stages > 1)
	{
	    ssBank(0);
	}
    }

    static int getBase(TBStruct tb, int chan)
    {
	// Top-channel address: pstrt plus chan times psize plus pindx, ORed with pcfg; e.g. 0x800 +
	// 2*0x100 + 0 = 0xA00.
	return tb.pcfg | (tb.pstrt + (tb.psize * chan) + tb.pindx);
    }

    static void ssBank(int mode)
    {
	int ctl = arMem(0x5E0);
	ctl = (mode < 0) ? ctl & 0x7FFF : ctl;
	ctl = (mode == 0) ? ctl & 0xFFFFFFFE : ctl;
	awBus(0x80490000, ctl);
    }

    public static void modifyAlgorithm(int chan, int cirno)
    {
	
    }
}
