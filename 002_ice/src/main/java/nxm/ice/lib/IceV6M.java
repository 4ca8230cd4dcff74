package nxm.ice.lib;

/**
 * Algorithm hooks for the tuner-bank pipeline. The FTT block sits at 0x480 (bank 0) or 0x600, and
 * its three TB blocks sit at FTT+0x60, +0xB0 and +0x100, each 0x50 apart.
 */
public class IceV6M extends IcePM {

    public static void initAlgorithm() {

        resetDMA();

        IceHW.FTTStruct ftt = (IceHW.FTTStruct) getObjectAt(0x480);

        ftt.stages = 0;
        // Cleared so processAlgorithm stops servicing the second FTT (stage 4).
        ftt2 = 0;

        runMode = 0;
        return;

    }


    public static void openAlgorithm(int port, int type, int route) {

//      Open Algorithm

        awBus(0x01008008, route);                                       // Start route
        awBus(0x01008004, 0xF0);                                        // Clear All Interrupts

        // Only type 9 sets up tuner banks; other types just start the route.
        if (type == 9) initTBank(port);
        runMode = 2;
        return;

    }


    public static void processAlgorithm() {

        IceHW.FTTStruct ftt = (IceHW.FTTStruct) getObjectAt(0x480);
        int stages = ftt.stages;
        // A negative stage count marks the modb layout (see the (x & 0xE) << 5 offsets below); the
        // magnitude is the stage count.
        if (stages < 0) stages = -stages;
        int cstage = ftt.cstage;

        // The bottom pass is serviced before the top, so the top pass sees the busy state the
        // bottom pass left.
        if (stages > 1) doTBank(cstage, true);          // Service Bottom
        if (stages > 0) doTBank(stages-1, false);       // Service Top
        if (ftt2 > 0)   doTBank(4,false);               // Other Top
        if (dcfgA != 0) processDelay(dcfgA, delayA);	// Delay
        if (dcfgB != 0) processDelay(dcfgB, delayB);	// Delay
        return;

    }


    public static void closeAlgorithm(int port, int type, int route) {

//      Close Algorithm

        awBus(0x0100800C, route);                                       // Stop route

        // runMode is reset only for type 9. The DMA reset below happens only if the busy register
        // reads zero.
        if (type ==9) {
            exitTBank(port);
            udelay(1000);
            runMode = 0;
        }

        int dbusy = arBus(0x01008000);                                  // DMA busy

        if (dbusy == 0) resetDMA();

        return;

    }


    public static void modifyAlgorithm(int data, int size) {

        return;

    }


    public static int ftt2;

    protected static void initTBank(int port) {

        int fttloc = 0x480;                             // FTT on Bank 0
        IceHW.FTTStruct ftt = (IceHW.FTTStruct) getObjectAt(fttloc);
        IceHW.TBStruct tb = null;

        // A second open on port 2 while bank 0 runs a single stage moves to the FTT at 0x600. ftt2
        // = 1 makes processAlgorithm service it as stage 4.
        if (port ==2 && ftt.stages ==1) {
            fttloc = 0x600;                             // FTT on Bank 3
            ftt = (IceHW.FTTStruct) getObjectAt(fttloc);
            ftt2 = 1;
        }

        int oact = ftt.active;
        // Port 3 is widened to 7 in the active mask; exitTBank widens every port above 2 the same
        // way.
        if (port == 3) port = 7;
        int act = oact | port;
        // top is 1 only when the active mask is exactly 2.
        int top = (act ==2) ? 1 : 0;                    // 0=both, 1=seis on moda
        int stages = ftt.stages;

        ftt.chantop = top;
        ftt.active = act;

        // Runs on every open, even when already initialized. i = 0, 1, 2 maps to offsets 0x60,
        // 0xB0 and 0x100.
        for (int i=0; i<3; i++) {
            int tbi = fttloc + ((i > 1) ? 0x100 : ((i > 0) ? 0xB0 : 0x60));
            tb = (IceHW.TBStruct) getObjectAt(tbi);
            tb.chan = top;
            tb.pindx = 0;
            tb.tphase = 0;
            tb.tdphase = 0;
        }

        // The rest runs only on the first open, when no port was active before.
        if (oact != 0) return;                          // Already Initialized

        ftt.cstage = 0;
        ftt.lstage = -1;
        ftt.busy = -1;
        ftt.dca0 = null;
        ftt.dca1 = null;

        tb = (IceHW.TBStruct) getObjectAt(fttloc + 0x60);
        int nchan = tb.nchan;
        int pcfg = tb.pcfg;
        int pstrt = tb.pstrt;
        int psize = tb.psize;
        // With more than one stage only even DMA channels (0, 2, 4, ...) are set up here; doTBank
        // loads the odd ones in its bottom pass.
        int inc = (stages > 1) ? 2 : 1;

        for (int i=0, j=0, adr = pstrt | pcfg; i<nchan; i++, j+=inc, adr += psize) {
            // For the modb layout, j = 2 gives 0x40 and j = 6 gives 0xC0.
            int temp = (ftt.stages < 0) ? ((j & 0xE) << 5) : 0;
            setupDMAt(j, adr + temp);                           // SetupDMA:
        }
        ftt.tbctl = arBus(0x80490000);                          // read BIUTBC

        if (stages > 1) {                                       // Seis Single on Bottom
            ssBank(0);                                          // Disable TS on Bank 0
        }

        return;

    }


    protected static void doTBank(int stage, boolean bpass) {

        // Stage 4 selects the second FTT and is then handled as stage 0.
        int fttloc = (stage == 4) ? 0x600 : 0x480;              // FTT on Bank 0-3
        IceHW.FTTStruct ftt = (IceHW.FTTStruct) getObjectAt(fttloc);
        IceHW.TBStruct tb = null;
        IceHW.TBStruct tbn = null;
        int temp2, temp3;
        if (stage == 4) stage = 0;                              // Always Top

        int act = ftt.active;
        if (act == 0) return;                                   // Not Active

        int dcaa = fttloc + (bpass ? 0x15C : 0x158);            // DCA1 or DCD1
        int dci = arMem(dcaa);
        // Returns while dmaSync reports nonzero for the descriptor saved at dcaa on the previous
        // call. A zero slot means nothing has been saved yet.
        if (dci != 0 && dmaSync(dci) != 0) return;              // DMA Not started

        int tbi = fttloc + ((stage == 0) ? 0x60 : ((stage == 1) ? 0xB0 : 0x100));
        tb = (IceHW.TBStruct) getObjectAt(tbi);
        int tbni = tbi + 0x50;                                  // Next stage
        tbn = (IceHW.TBStruct) getObjectAt(tbni);
        int chan = tb.chan;
        int ctop = ftt.chantop;                                 // Chan Top for Type of Shots
        boolean odd = ((chan & 0x1) !=0 && act != 7);           // Happens Only for Sonar&Seis or Sonar
        int io = bpass ? 7 : (odd ? ftt.omodb : ftt.omoda);

        // busy holds the stage whose bottom DMA is in flight, or -1 for none.
        if (stage == ftt.busy) {                				// Last DMA for Bottom
            awBus(0x0100800C, (1 << 24) << io);					// Set DMA Stop Bit for Bottom Stage
            ftt.busy = -1;                                      // Start Top and Increment Samples
            if (chan == ctop) {                                 // Check Chan on Top Stages
                tbn.pindx = (tbn.pindx + tb.prod) & tbn.pmask;  // SEIS syncs with SONAR
            }
            ssBank(0);                                          // Disable TS, Force HTTP
        }

        // A bottom pass never starts new work while a bottom DMA is still pending.
        if (bpass && ftt.busy >= 0) return;

        int addr = 0;
        if (stage == 0) {                                                       // Top only
            int chani = bpass ? chan << 1 : chan;                               // One or Two Channels
            addr = arMem(0xFD800000 + (chani << 2));                            // Sat256 Address
        } else {                                                                // Seismic
            if (chan == ctop) {                                                 // Chan Top
                addr = getBase(tb, chan);                                       // Install new address
            } else {                                                            // Continuous
                addr = ftt.addr;                                                // Use local addr
            }
        }
        int mask = tb.pmask;                                                    // Mask = PSize-1
        int indx = tb.index;                                                    // Buffer Index
        int xfer = tb.xfer;                                                     // Transfer Size
        int size = tb.psize;                                                    // Panel Size
        // Assumes psize is a power of two so that mask = psize-1. Example: mask 0xFFF, addr&mask
        // 0x100, indx 0xF00 gives -0xE00 + 0x1000 = 0x200 bytes available.
        int diff = ((addr & mask) - indx);                                      // Who leads and by how much?
        if (diff < 0) diff += size;                                             // Index beat address - size
        if (diff < xfer) {                                                      // Did we fill up the panel?
            if (bpass && chan == ctop && ftt.stages > 2) {                      // Do Top for Sonar
                ftt.cstage = 1 - ftt.cstage;
            }
            return;                                                             // No need for more data
        }

        if (bpass) {
            ssBank(0);                                                          // Disable TS
            if (chan == ctop) {                                                 // Bottom & Chan Top
                ftt.base = getBase(tbn, chan);                                  // Could use this as addr
            }
            int base = ftt.base;
            temp2 = tbn.psize;                                                  // Panel Size
            if (act != 7) temp2 <<= 1;                                          // Two Channels at a Time
            int lstage = ftt.lstage;
            int phinc = tbn.phinc;
            int dphinc = tbn.dphinc;
            int tphase = tbn.tphase;
            int tdphase = tbn.tdphase;
            int start = tphase;                                                 // Calc Start Phase
            // Covers odd DMA channels 1, 3, ... below 2*mchan; each channel's register block is
            // 0x10000 further on.
            for (int i=1, dci0=0x80000000, cpb2 = tbn.mchan << 1; i<cpb2; i+=2, phinc+=dphinc, base+=temp2, dci0+=0x10000, start+=tdphase) {
                // The phase increment is rewritten only when the stage differs from the last
                // bottom pass.
                if (stage != lstage) awBus((dci0 + 0x18), -phinc);              // Only if NOT Same & DCA1
                if (chan == ctop) awBus((dci0 + 0x1C), -start);                 // Only if TopChan & DCD1
                setupDMAt(i, base);                                             // Loads Addr2 & Size2
            }
            if (chan == ctop) {                                                 // Update Phases Once
                tbn.tphase = tphase + tbn.tphinc;
                tbn.tdphase = tdphase + tbn.tdphinc;
            }
            if (act == 3) {                                                     // Shot on moda but recording cont on modb else rep
                base = odd ? base - tbn.psize : ftt.base + tbn.psize;
            }
            // -1 makes ssBank clear bit 15; 1 writes the control word back unchanged.
            int cm = (stage == 0 && ftt.stages > 2) ? -1 : 1;                   // Single or (Top for Sonar) (TS = Mod A)
            ssBank(cm);                                                         // Setup TS, Force TS

            ftt.lstage = stage;
            ftt.busy = stage;
            ftt.base = base;
        }

        temp2 = (ftt.stages < 0) ? chan : 0;                            // Use modb
        // Modb example: chan 5 gives (5 & 0xE) << 5 = 0x80 added to the index.
        int start = indx + ((temp2 & 0xE) << 5);                        // Start=index+lastbank
        // Stop wraps inside the panel through the mask.
        int stop = (start + xfer) & mask;                               // Stop=start+xfer
        int base = addr & ~mask;									    // addr-indx
        dci = 0xFD803F00 + (io << 3);
        awMem(dci + 0, base + start);
        awMem(dci + 4, base + stop);
        awBus(0x01008008, (0x1 << 24) << io);						    // Start DMA

        // The channel steps by 1 when both low bits of act are set, and by 2 otherwise.
        temp3 = ((act & 3) == 3) ? 0 : 1;                               // Even Chans normally used by Top Stage
        chan += temp3;                                                  // Go to Even if Required
        chan++;
        if (chan >= tb.nchan) {                                         // Chan outside of Nchan
            chan = ctop;                                                // Chan = Chan Top
            indx = (indx + tb.cons) & mask;                             // Next Index
            tb.index = indx;
        }
        if (stage > 0) {                                                // Seismic
            addr += size;                                               // Next Addr Mod size
            if ((act & 3) != 3) addr += size;                           // By 2 if needed
            ftt.addr = addr;                                            // Save for next channel
        }
        tb.chan = chan;                                                 // SAVE Chan for Resume
        // Saved so the next call's dmaSync check waits on this transfer.
        awMem(dcaa, dci);                                               // SAVE DCI

        return;

    }


    protected static void exitTBank(int port) {

        IceHW.FTTStruct ftt = (IceHW.FTTStruct) getObjectAt(0x480);

        if (port > 2) port = 7;
        if (port == 2 && ftt2 > 0) ftt = (IceHW.FTTStruct) getObjectAt(0x600);
        if (port == 2) ftt2 = 0;
        // The bottom bank is shut down only once no port remains active.
        int act = ftt.active & ~port;
        ftt.active = act;

        if (act != 0) return;                                   // Still Active

        if (ftt.stages > 1) {                                   // Buffered
            ssBank(0);                                          // Disable TS, Force HTTP
        }

        return;

    }


//  ----------------------------------------------------------------------------
//  Extra Methods
//  ----------------------------------------------------------------------------


    static int getBase(IceHW.TBStruct tb, int chan) {

        return tb.pcfg | (tb.pstrt + (tb.psize * chan) + tb.pindx);

    }


    /**
     * mode < 0 clears bit 15, mode 0 clears bit 0, mode > 0 writes the word unchanged.
     */
    static void ssBank(int mode) {

        int ctl = arMem(0x5E0);
        if (mode < 0) ctl &= 0x7FFF;
        if (mode == 0) ctl &= ~1;
        awBus(0x80490000, ctl);

    }

}
