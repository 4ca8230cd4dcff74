/*
 * Polls a host mailbox, a shared-memory message block, a zero-terminated queue of DMA descriptors
 * and an NVME-style command register, and services whichever has work. run() checks each source in
 * turn forever; processMbx dispatches numbered commands and replies through the word at bus
 * 0x2000070. processDMA handles one descriptor per call, moving data between a host buffer and a
 * circular buffer and starting or stopping ports through portStart and portStop. The static fields
 * dmaqp, lastDir, runMode, dsgType and baddr carry state between calls; lastDir lets processDMA
 * and processNVME skip route setup when the transfer direction has not changed. JTAG helpers
 * (dojtag, rwiob, adon_*) and 8-bit serial helpers (mpc_*) carry the mailbox commands that reach
 * external devices.
 */
package nxm.ice.lib;

public class IcePIC8 extends IceJVM {
	/**
	 * OR-ed with CF_RESET to form the bus address that resetCmdFifo writes.
	 */
	public final static int CF_ALLPM = 0xc0000000;
	public final static int CF_SLOTS = 0x28;
	public final static int CF_SNIFF = 0x20;
	public final static int CF_XFER = 0x30;
	public final static int CF_RESET = 0x28;
	
	/**
	 * runMode becomes 1 on mailbox command 9 with a non-negative address and returns to 0 in reset
	 * and initAlgorithm; lastDir holds the dir of the last host transfer that was set up, and 0
	 * means none.
	 */
	public static int runMode, lastDir;
	/**
	 * dmaqp points at the next word of the descriptor queue at 0xfd01fe00, whose nonzero entries
	 * are word locations; baddr is the running byte address for rwiob's memory mode; dsgType is
	 * stored by mailbox command 9 and tested by portStart and portStop.
	 */
	public static int baddr, dmaqp, dsgType;
	
/** Main loop - process mailbox / messages / DMA queue / NVME requests
 */
	public static void run() {
		// timer counts passes of the loop; it is written to 0xfd00fffc on every pass and to bus
		// 0x200007c whenever the queue walk rewinds.
		int timer = 1, xt;
// initial reset				
		reset();
		resetCmdFifo(1);
		for ( ; ; ) {
			xt = arBus(0x2000048);
			if ((xt & 0x10000) != 0) processMbx();
			xt = arMem(0xfd000000);
			// processMessages rewrites the header with top byte 0xaa, so each message is handled
			// once.
			if (xt >>> 24 == 0x55) processMessages();
			xt = arMem(dmaqp);
			// Queue entries are word addresses, so they are shifted to byte addresses; processDMA
			// moves dmaqp on by 4.
			if (xt != 0) processDMA(xt << 2);
			else {
				// At the zero terminator the number of entries walked is stored before rewinding;
				// for example, after three descriptors dmaqp is base+12, and 3 is written.
				awMem(0xfd01fdf4, (dmaqp - 0xfd01fe00) >> 2);
				dmaqp = 0xfd01fe00;
				awBus(0x200007c, timer);
			}
			xt = arBus(0x2000080);
			if ((xt & 0x40) != 0) processNVME(xt);
			awMem(0xfd00fffc, timer++);
		}
	}
	
	/**
	 * Runs a single step of the queue walk without touching timer, so processNVME can keep
	 * descriptors moving while it waits.
	 */
	public static void processDMAx() {
		int xt = arMem(dmaqp);
		if (xt != 0) processDMA(xt << 2);
		else {
			awMem(0xfd01fdf4, (dmaqp - 0xfd01fe00) >> 2);
			dmaqp = 0xfd01fe00;
		}
	}

	/**
	 * Returns 0 for addresses whose top byte is 0 or 0xfd, which go to memory, and 1 for anything
	 * else; e.g. 0xfd001000 gives 0 and 0x02000048 gives 1.
	 */
	public static int isBus(int adr) {
		adr &= 0xff000000;
		if (adr == 0xfd000000) return 0;
		if (adr != 0) return 1;
		return 0;
	}

	public static void resetFifo() {
		int tx = arBus(0x2000048);
		// Nothing is reset while bit 0x8000000 is set; otherwise the loop waits for bit 0x10 to
		// clear, then writes the status back with bit 4 added.
		if ((tx & 0x8000000) != 0) return;
		while ((tx & 0x10) != 0) tx = arBus(0x2000048);
		awBus(0x2000048, tx | 4);
	}
	
	/**
	 * A negative arg writes 1 then 0 as a pulse; any other arg is written twice unchanged.
	 */
	public static void resetCmdFifo(int arg) {
		awBus(CF_ALLPM | CF_RESET, arg < 0 ? 1 : arg);
		awBus(CF_ALLPM | CF_RESET, arg < 0 ? 0 : arg);
	}
	
	/**
	 * Reads command, word address, data and mask; vadr is the byte address. Most cases end in the
	 * final write of rx to 0x2000070, and an unknown command just echoes data. Cases 4, 16, 23,
	 * 29, command 20 with adr -10, and the longer paths of 8 write their reply word before moving
	 * data and return early.
	 */
	public static void processMbx() {
		int com = arBus(0x2000060);
		int adr = arBus(0x2000064);
		int data = arBus(0x2000068);
		int arg = arBus(0x200006c);
		int vadr = adr << 2, rx = data;

		switch (com) {
		case 1:
			if (isBus(vadr) != 0) awBus(vadr,data);
			else awMem(vadr,data);
			break;
		case 2:
			if (isBus(vadr) != 0) rx = arBus(vadr);
			else rx = arMem(vadr);
			wait4dma(16);
			break;
		case 3:
			rx = arMem(vadr);
			// Bits outside arg keep their old value, and bits inside arg come from data.
			rx = (rx & ~arg) | (data & arg);
			awMem(vadr,rx);
			break;
		case 4:
			// The count is limited to 16 bits, and bit 4 of arg picks the direction: memory into
			// the bus FIFO (wfifo) or the FIFO into memory (rfifo).
			rx = data & 0xffff;		
			resetFifo();
			awBus(0x2000070, rx);
			if ((arg & 4) != 0) wfifo(vadr,rx);
			else rfifo(vadr,rx);
			return;
		// The low four bits of adr land in bits 28-31; writemod uses bits 28-29 of that word to
		// pick its bus address.
		case 7: rx = data | (adr << 28); writemod(rx); break;
		case 8: {
			int mod = arg >> 16;
			// Any nonzero mod makes arg larger than 4, so this single-word path is taken only when
			// mod is 0; arg 0 reads and 1 to 4 writes.
			if (arg <= 4) {
				if (arg == 0) rx = arBus(adr);
				else awBus(adr,data);
				break;
			}
			arg &= 0xffff;
			if (arg > 4) resetFifo();
			// After masking, a zero count with a nonzero mod means a remote read; e.g. arg
			// 0x00020008 gives mod 2 and count 8, which goes to adon_wrbf instead.
			if (arg == 0) rx = adon_rdbf(adr,data,arg,mod);
			awBus(0x2000070, rx);
			if (arg == 0) return;
			// mod 0 streams count/4 FIFO words to one bus address; mod 1 to 3 goes through
			// adon_wrbf, and larger mod values become a JTAG select for adon_wrbj.
			if (mod == 0) for (;arg > 0; arg-=4) awBus(adr, rafifo());
			else if (mod <= 3) rx = adon_wrbf(adr,data,arg,mod);	
			else rx = adon_wrbj(adr,data,arg,mod << 16);
			return;
		}
		case 9:
			// initMC clears memory and the DMA tables before the command FIFO gets its 1-then-0
			// pulse.
			if (adr >= 0) { initMC(); runMode = 1; resetCmdFifo(-1); }
			else runMode = 0;
			dsgType = data;
			break;
		case 10: rx = adon_tc(vadr,data,arg); break;
		case 11: rx = adon_mstat(adr); break;
		case 12: rx = adon_nstat(adr); break;
		case 13: {
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(vadr);
			// For a descriptor still active, the sign of stat is flipped and hxfer is returned;
			// finished descriptors report 0.
			if (dma.todo != 0) { dma.stat = -dma.stat; rx = dma.hxfer; }
			else rx = 0;
			break;
		}
		case 14: case 15:
			// Bits 6-7 of adr move to bits 26-27 and the low six bits stay; e.g. adr 0x45 becomes
			// 0x04400005.
			adr = (adr & 0xc0) << 20 | 0x400000 | (adr & 0x3f);
			if (com == 14) awBus(adr, data); 
			else rx = arBus(adr);
			break;
		case 16:
			resetFifo();		
			awBus(0x2000070, 0);
			rx = rwiob(adr,data,arg,false);
			return;
		case 17: rx = rwiob(adr,data,arg,true); break;
		case 19: {
			IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(vadr);
			awBus(0x2000078,dma.hcycle);
			awBus(0x2000074,dma.hindex);
			// The remaining circular-buffer offset is clamped to 16 bits and stat fills the upper
			// half; e.g. an offset of 0x12345 with stat 1 gives 0x1ffff.
			rx = dma.cindex - dma.caddr;
			if (rx > 0xffff) rx = 0xffff;
			rx |= dma.stat << 16;
			break;
		}
		case 20:
			// adr -10 shifts data FIFO words out without reading back; -11 shifts len memory words
			// starting at word address data; -12 shifts out the first memory word, then zeros, and
			// stores each value read back.
			if (adr == -10) {
				resetFifo();
				awBus(0x2000070, 0);
				for ( ; data > 0; data--) {
					dojtagx(0,rafifo(),arg | 0xf);					
				}
				return;
			} else if (adr == -11 || adr == -12) {
				// The low half of arg is the word count, and the high half is OR-ed into each JTAG
				// enable.
				int len = arg & 0xffff;
				int cmd = arg & 0xffff0000;
				rx = arMem(data << 2);
				for (int i = 0; i < len; i++, data++) {
					if (adr == -11) {
						dojtag(0,arMem(data << 2),cmd | 0xf);
					}
					if (adr == -12) {
						rx = dojtag(0,rx,cmd | 0xf0f);
						awMem(data << 2, rx);
						rx = 0;
					}
				}
			} else rx = dojtag(adr,data,arg);
			break;
		case 22: rx = dompio(adr,data,arg); break;
		case 23:
			// The reply goes out first, then after udelay(10000) adr and data are written in that
			// order to 0x80000.
			awBus(0x2000070,rx);
			udelay(10000);
			awBus(0x80000,adr);
			awBus(0x80000,data);
			return;
		case 26: {
			rx = arg;
			wait4dma(16);
			int enb;
			// A negative arg means an inbound transfer of -arg that is set up before the host
			// transfer starts; a positive arg sets up the outbound channel only after the host
			// transfer starts, and arg 0 sets up neither channel.
			if (arg < 0) {
				rx = -arg;	
				setupDMAi(1,data | 0x1f,data + rx);
				awBus(0x1008008,0x02000000);
				enb = 0x30;
			} else {
				awBus(0x1008010,0);
				enb = 0x1010;
			}
			awBus(0x2000058,adr << 6);
			// The bits above 26 become the upper address word; enable bit 0x800 is added only when
			// that value is positive.
			adr >>= 26;
			if (adr > 0) enb |= 0x800;
			awBus(0x2000044,adr);
			awBus(0x200005c,rx);
			awBus(0x2000048,enb);
			wait4dma(0x100);
			if (arg > 0) {
				setupDMAo(1,data | 0x1f,data + rx);
				awBus(0x1008008,0x00020000);
			}
			wait4dma(16);
			break;
		}
		case 27: case 28: {
			// Both commands send the same framing and differ only in the first word; the fourth
			// call, with mask bits 0x0f00 set, is the only one whose read-back becomes the reply.
			rx = (com == 27) ? 0xa5a5 : 0xd2d2;
			int enb = arg | 0xf;
			dojtag(-2,rx,enb);
			dojtag(-2,adr,enb);
			dojtag(-2,0xb4b4,enb);
			rx = dojtag(-2,data,arg | 0x0f0f);
			dojtag(-2,-1,enb);
			dojtag(-2,-1,0xf);
			break;
		}
		case 29:
			resetFifo();
			awBus(0x2000070, 0);
			rx = adon_wriop(adr,data,arg);
			return;
		case 30:
			maddr = vadr;
			// Each of the arg steps reads mdata once for aBus and once more for wBus.
			for ( ; arg > 0; arg--) { aBus(mdata); wBus(mdata); }
			break;
		case 31:
			// The control word at data is cleared before the block and set to 1 after it; words go
			// to offsets 0, 4, 8, 16 and 20 from arg, and the third is reduced by the word read at
			// data+11.
			awBus(data, 0);
			maddr = vadr;
			awBus(arg, mdata);
			arg += 4;
			rx = arBus(data+11);
			awBus(arg,mdata);
			arg += 4;
			awBus(arg, mdata - rx);
			arg += 8;
			awBus(arg, mdata);
			arg += 4;
			awBus(arg, mdata);
			awBus(data, 1);
			break;
		case 33: rx = jvm_rwmem(adr,data,arg,-1); break;
		case 32: rx = jvm_rwmem(adr,data,arg,1); break;
		}
		awBus(0x2000070,rx);
	}
		
	public static void processDMA(int stkloc) {
		IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(stkloc);
		int dir = dma.dir;
		// dmaqp advances before any return, so an early exit still moves the walk on to the next
		// entry.
		dmaqp += 4;
		if (dma.todo == 0) {
			if (dma.stat > 0) portStop(dma);
			return;
		}
		if (dma.stat != 0 || (dir > 0 && dma.todo != -1)) {
		} else portStart(dma);
		if (dma.todo == -1) {
			if (dma.master == -1) {
				if (dma.hind != 0) {
					int t1 = arBus(dma.hind << 2);
					// hcycle goes up when the new index has a zero top byte and the old one did
					// not.
					if ((t1 & 0xff000000) == 0 && (dma.hindex & 0xff000000) != 0) dma.hcycle++;
					dma.hindex = t1;
				}
			}
			return;
		}
		int chwb = dir == 3 ? dma.cind : dma.cindp;
		int t0 = arMemSync(chwb << 2);
		if (dir == -2) {
			if (t0 < dma.hindex) {
				if (t0 <= 1) t0 = dma.haddr;
				dma.hcycle++;
				if (dma.todo > 0) dma.todo--;
			}
			dma.hindex = t0;
			updateHIP(dma,dma.hindex);
			return;
		}
		int hlim = dma.haddr + dma.hsize;
		int actz = hlim - dma.hindex;
		// mck is the distance to the next 0x04000000 boundary; e.g. hindex 0x03fffff0 limits actz
		// to 0x10.
		int mck = 0x04000000 - (dma.hindex & 0x03ffffff);
		if (actz > mck) actz = mck;
// adjust for frame interleave, if applicable
		if (dma.frame != 0) {
			// appp starts at (frame & 0xffff) << 3 and its magnitude limits each chunk.
			if (dma.appp == 0) dma.appp = (dma.frame & 0xffff) << 3;
			int isc = dma.appp;
			if (isc < 0) isc = -isc;
			if (actz > isc) actz = isc;		
		}
		if (actz > dma.hxfer) actz = dma.hxfer;
		// One host index unit is 16 cindex units, since host addresses are hidx << 6 bytes and
		// buffer addresses are cindex << 2 bytes.
		int bufsz = actz << 4;
		int cstr = dma.csize;
		int cend = dma.caddr + cstr;
		int hofs = dma.hindex + actz;
		if (hofs >= hlim) hofs = dma.haddr;
// - next CFIFO index
		int iofs = dma.cindex + bufsz;
		if (iofs >= cend) iofs -= cstr;

// - calculate CFIFO fullness (miss detection)
		int iwb = (t0 >> 2) & 0x3ffffff0;
		int lof = iwb - dma.cindex;
		// A negative distance wraps by the buffer size; zero counts as a full buffer only on the
		// first pass (stat, ccycle 0, not dir 3). E.g. cstr 0x1000, cindex 0xf00 and iwb 0x100
		// give lof 0x200 and freeb 0xe00.
		if (lof < 0 || (lof == 0 && dma.stat == 0 && dma.ccycle == 0 && dir != 3)) lof += cstr;
		int freeb = cstr - lof;
		if (dir < 0) {
			// Inbound needs a full chunk buffered; a miss is counted when less than an eighth of
			// the buffer is free and no frame interleave is set.
			if (lof < bufsz) return;
			if (freeb < (cstr >> 3) && dma.frame == 0) dma.miss++; 
		} else if (dir == 2) {
		} else if (dir == 3) {
			// dir 3 first sets stat 3 and starts the port, then waits for half a buffer before
			// enabling; after that it moves only when the cindp write-back shows a full chunk or
			// has wrapped, and it moves as an inbound transfer.
			if (dma.stat != 1) {
				if (dma.stat == 0) { dma.stat = 3; portStart(dma); }			
// require at least half buffer
				if (lof < (cstr >> 1)) return;
				awBus(0x1008008,dma.enb);
				dma.stat = 1;				
			}
			lof = (arMemSync(dma.cindp << 2) >> 2) - dma.cindex;
			if (lof < 0 || lof >= bufsz) dir = -3;
			else return;
		} else if (dma.todo == -17) {
			if (lof == 0 || lof > bufsz) {
				// Reads the host-side write index from dma.alg; htop is the host data available,
				// counted around the ring.
				dma.hind = arBusSync(dma.alg);
				int htop = dma.hind - dma.hindex;
				if (htop < 0) htop += dma.hsize;
				if (htop < actz) return;
				// Because + binds tighter than <<, this writes cindex as a byte address into the
				// word after cindp.
				awMem(dma.cindp + 1 << 2, dma.cindex << 2);
				int enb = arBus(0x1008000) & dma.enb & 0xff000000;
				if (enb == 0) {
					if (dma.stat > 0) awBus(0x1008008, dma.enb);
					else if (lof != 0 && freeb >= (cstr >> 1)) portStart(dma);
				}
			} else return;
		} else if (dma.todo == -19) {
			if (dma.stat == 0 && freeb >= cstr) portStart(dma);		
			if (lof < bufsz) return;
			// After the first host cycle no host transfer is made (dir 0); before that, an iofs
			// equal to caddr is moved to cend, so cindex does not look wrapped and ccycle does not
			// count.
			if (dma.hcycle > 0) dir = 0;
			else if (iofs == dma.caddr) iofs += cstr;
		} else if (dma.todo == -23) {
			if (dma.stat == 0) portStart(dma);		
			if (lof < bufsz) return;
			dir = 0;
		} else {
			if (dma.stat == 0 && freeb >= (cstr >> 1)) portStart(dma);
			// The default case requires bufsz plus 256 units buffered and counts a miss when
			// running with less than a quarter free.
			if (lof < (bufsz + 256)) return;
			if (dma.stat != 0 && freeb < (cstr >> 2)) dma.miss++;
		}
// frames in a skip phase only advance the counters, without a transfer
		boolean move = true;
		if (dma.frame != 0) {
			if (dma.appp <= 0) { dma.appp += actz; hofs = dma.hindex; move = false; }
			else {
				dma.appp -= actz;
				// Reloads the phase length times (1 - frame >> 16); e.g. frame 0x00020040 moves
				// 0x200 units, then sets appp to -0x200, a skip phase that runs until appp climbs
				// back to 0.
				if (dma.appp == 0) dma.appp = ((dma.frame & 0xffff) << 3) * (1 - (dma.frame >> 16));
			}
		}
		if (move && dma.todo != -14) {
			// t0 becomes the buffer byte address and keeps the low five bits of the write-back
			// word.
			t0 = (dma.cindex << 2) | (t0 & 0x1f);
			mck = iofs << 2;
			int hidx = dma.hindex;
// is a new host route required?
			if (dir != lastDir) {
				// Changing direction waits for the previous kind of transfer to finish before the
				// route register is cleared.
				if (lastDir <= 0) wait4dma(0x10);			
				else wait4route(0x20000);
				awBus(0x1008010,0);
			}
			if (dir != 0) {
				if (dir < 0) {
					int exo;
					// Inbound chunks round up to a multiple of 32 units by starting earlier; e.g.
					// actz 0x45 gets 27 units of padding, so actz becomes 0x60, hidx drops by 27
					// and t0 drops by 27 << 6 bytes, wrapping into the buffer if needed.
					if ((exo = actz & 0x1f) != 0) {
						exo = 32 - exo;
						actz += exo;
						hidx -= exo;
						t0 -= exo << 6;
						if (t0 < dma.caddr << 2) t0 += cstr << 2;
					}
					// On a route timeout the descriptor's indices are left unchanged, so the same
					// chunk is tried again on a later pass.
					if (wait4route(0x02000000) < 0) { unlockDMA(dma); return; }
					setupDMAi(1,t0,mck);
					wait4dma(0x10);
					awBus(0x1008008, 0x02000000);
				} else if (dir == 2) {
					wait4dma(0x10);
				} else {
					if (wait4route(0x20000) < 0) { unlockDMA(dma); return; }
					awBus(0x1008010, 0);				
				}
			}
			if (dir != 0) {
				int mcsr = dma.mcsr;
				// The host byte address hidx*64 is split into a low word (hidx << 6) and a high
				// word (hidx >> 26), with length actz << 6 bytes.
				awBus(0x2000058,hidx << 6);
				awBus(0x2000044,hidx >> 26);
				awBus(0x200005c,actz << 6);
				awBus(0x2000048,mcsr);	
				wait4dma(0x100);
			}
// cfifo out
			if (dir == 1) {
				setupDMAo(1,t0,mck);
				awBus(0x1008008, 0x00020000);			
			}
			updateHIP(dma,dma.hindex);
			lastDir = dir;
		}
		if (iofs < dma.cindex) dma.ccycle++;
		dma.cindex = iofs;
		if (hofs < dma.hindex) {
			dma.hcycle++;
			if (dma.todo >= 1) dma.todo--;
			if (dma.todo == 0 && dma.chain > 0) {
				int t1 = dma.chain << 2;
				dma.haddr = arMem(t1); t1 += 4;
				dma.hsize = arMem(t1); t1 += 4;
				dma.todo = arMem(t1); t1 += 4;
				dma.chain = arMem(t1);
				hofs = dma.haddr;
			}
// update status if error
			t0 = readmod(dma.mcfg);
			if ((t0 & 4) != 0) {
				dma.err = (t0 >>> 8) & 0x00ff;
				// An error flag with a zero code is stored as 256 so err is still nonzero.
				if (dma.err == 0) dma.err = 256;
			}
		}
		dma.hindex = hofs;		
	}
	
	/**
	 * Builds the port control word p04 from its saved copy and the enable bits, stores it both at
	 * 0xfd01ffb4 and in register 0x1008004, then reads the side's command register. mbusy holds
	 * the enables already active, so the feed setup writes only go to groups that this descriptor
	 * newly enables.
	 */
	public static void portStart(IceHW.DMAStruct dma) {
		int p04, side = getside(dma);
		int dir = dma.dir;
		int mbusy = arBus(0x1008000);
		int enb = mbusy | dma.enb;
		// Bits 5-7 are cleared each time and rebuilt from the current enables.
		p04 = arMem(0xfd01ffb4) & 0xffffff1f;
		if ((dma.feed & 0xf) != 0) {
			if ((enb & 0x40003a00) != 0 && (mbusy & 0x40003a00) == 0)
				awBus(0x40000000,1);			
			if ((enb & 0x8000c500) != 0 && (mbusy & 0x8000c500) == 0)	
				awBus(0x80000000,1);			
			if ((enb & 0x1200) != 0 && (mbusy & 0x1200) == 0)
				awBus2z(0x40000010);				
			if ((enb & 0x2800) != 0 && (mbusy & 0x2800) == 0)
				awBus2z(0x40000014);				
			if ((enb & 0x4100) != 0 && (mbusy & 0x4100) == 0)
				awBus2z(0x80000010);				
			if ((enb & 0x8400) != 0 && (mbusy & 0x8400) == 0)
				awBus2z(0x80000014);
		}
		if ((enb & 0x400000) == 0 || (enb & 0x800000) == 0) p04 |= 0x80;
		// Bit 0x20 is set when exactly one of the two enable groups has bits set.
		if (((enb & 0x4045153) != 0) != ((enb & 0x808a8ac) != 0)) p04 |= 0x20;
		if ((dma.mcfg & 0x200000) != 0) {
			p04 |= 0x20;
			if ((enb & 0x99) != 0) p04 |= 0x40;
		}
		if (dsgType < 5 && (dma.flags & 0x80000000) != 0) {
			if (dir < 0) p04 |= 0x2000000;
			else if ((dma.flags & 0x00100000) == 0) {
				p04 |= 0x1000000;				
				awBus(0x1008008,0x00010000);
			}
		}
		if (dir == -2) {
			awMem((dma.cindp ^ 0x10) << 2, dma.todo == 1 ? 0 : dma.haddr);
			p04 |= 0x00100000;
		}
		awMem(0xfd01ffb4,p04);
		awBus(0x1008004,p04);
// use side cmd
		int mcc = (side == 2) ? 0x8000004 : 0x4000004;
		int cerr = arMem(0xfd01fff0);
		if (cerr != 0) awBus(mcc-3,0);
		int t1 = arBusSync(mcc);
		if (side == 3 && (dma.mcfg & 0x80000000) != 0) t1 += arBus(0x8000004);
		if (dma.stat == 0) awBus(0x1008008,dma.enb);
		writemod(cerr);
		awMem(0xfd01ffe8,t1);
		awMem(0xfd01fff0,0);
		if (dma.stat != 3) dma.stat = 1;
		if (dir < 0) updateHIP(dma,0);
		else {
			// chain -1 marks an outbound descriptor whose final cindex portStop must post once.
			if (dma.todo > 0 || dma.todo == -17)
				dma.chain = -1;
			if (dma.todo == -11) { dma.stat = -1; dma.todo = 1; }
		}
	}
	
	/**
	 * An outbound chained descriptor with no feed posts its final cindex once (chain -1 becomes
	 * -2) and returns while its enables are still active on the bus; run() keeps calling portStop
	 * for it while stat is positive.
	 */
	public static void portStop(IceHW.DMAStruct dma) {
		int enb = dma.enb;
		int side = getside(dma);
		int skipc = arBus(0x1008000);
		if (dma.dir > 0 && dma.chain < 0 && dma.feed == 0) {
			if (dma.chain == -1) { dma.chain = -2; awMem(dma.cindp + 1 << 2, dma.cindex << 2); }
			if ((enb & arBus(0x1008000)) != 0) return;
		}
		if (dma.dir > 0 && (enb & 0xff000000) != 0) {
			awBus(0x100800c, enb & 0xff000000);
			udelay(100);
		}
		dma.stat = 0;
// clear requests if no others on same port
		int tact = getenb();
		enb &= skipc ^ tact;
		if ((dma.feed & 0xf) != 0) {
			int pfll = dsgType > 0 ? 1 : 0;
			if ((tact & 0x40003a00) == 0 && (skipc & 0x40003a00) != 0)
				awBus(0x40000000,pfll);
			if ((tact & 0x8000c500) == 0 && (skipc & 0x8000c500) != 0)
				awBus(0x80000000,pfll);
		}
		awBus(side == 2 ? 0x8000001 : 0x4000001, 0);
		awBus(0x100800c,enb);
		// Side 3 uses side 1's saved value at 0xfd01fff0 + side*4.
		if (side == 3) side = 1;
		int t1 = arMem(0xfd01fff0 + (side << 2));
		writemod(t1);
		updateHIP(dma,0);
		if (tact == 0) {
			t1 = arMem(0xfd01ffb4);
			// With no descriptor active, bits 0x03300000 are cleared in both the saved copy and
			// the register.
			t1 &= 0xfccfffff;
			awMem(0xfd01ffb4, t1);
			awBus(0x1008004, t1);
		}
	}

	/**
	 * ORs the base mask at 0xfd01ffac with the enables of every queued descriptor whose stat is
	 * nonzero, walking the list up to its zero entry.
	 */
	public static int getenb() {
		int enb = arMem(0xfd01ffac);
		IceHW.DMAStruct dma;
		for (int qp = 0xfd01fe00; ; qp += 4) {
			int stkloc = arMem(qp);
			if (stkloc == 0) break;
			stkloc <<= 2;
			dma = (IceHW.DMAStruct) getObjectAt(stkloc);
			if (dma.stat != 0) enb |= dma.enb;
		}
		return enb;
	}
	
	public static int getside(IceHW.DMAStruct dma) {
		// Bits 28-29 of mcfg pick the side; when they are 0, an odd port gives side 1 and an even
		// port side 2, e.g. port 3 gives 1.
		int side = (dma.mcfg >>> 28) & 3;
		if (side == 0) side = (dma.port & 1) != 0 ? 1 : 2;
		return side;
	}

	public static void updateHIP(IceHW.DMAStruct dma, int atl) {
		// Only pointers above word 0x28000 are written, and the target is the bus byte address
		// hindp << 2.
		if (dma.hindp <= 0x00028000) return;
		awBus(dma.hindp << 2,atl);
	}
	
	/**
	 * Clears bit 0x10 of 0x2000048 if it is set and counts the failure in dma.err.
	 */
	public static void unlockDMA(IceHW.DMAStruct dma) {
		int t0 = arBus(0x2000048);
		if ((t0 & 0x10) != 0) {
			t0 &= 0xffffffef;
			awBus(0x2000048,t0);
		}
		dma.err++;
	}

	/**
	 * ORs the mcfg of each active descriptor that shares a bit with side << 28; e.g. side 1 checks
	 * bit 0x10000000.
	 */
	public static int adon_mstat(int side) {
		int mcfg = 0;
		int mask = side << 28;
		IceHW.DMAStruct dma;
		for (int qp = 0xfd01fe00; ; qp += 4) {
			int stkloc = arMem(qp);
			if (stkloc == 0) break;
			stkloc <<= 2;
			dma = (IceHW.DMAStruct) getObjectAt(stkloc);
			if (dma.stat == 0 || (dma.mcfg & mask) == 0) continue;
			mcfg |= dma.mcfg;
		}
		return mcfg;
	}
	
	public static int adon_nstat(int dmac) {
		int stat = 0;
		// Descriptor for dmac in a table of 48-word entries from word 0x27000; e.g. dmac 2 gives
		// byte location 0x9c0c0.
		int stki = (0x00027000 + (dmac - 1) * 48) << 2;
		IceHW.DMAStruct dma;
		for (int qp = 0xfd01fe00; ; qp += 4) {
			int stkloc = arMem(qp);
			if (stkloc == 0) break;
			stkloc <<= 2;
			dma = (IceHW.DMAStruct) getObjectAt(stkloc);
			if (stkloc == stki) {
				stat |= dma.dec - 1;
				if (dma.todo != 0) stat |= 0x8000;
				continue;
			}
// show which DMA active on each master
			if (dma.master == dmac) {
				// Each other descriptor mastered by dmac sets bit 16 + ((port-1) >> 1); e.g. port
				// 5 sets bit 18.
				int mask = ((dma.port - 1) >>> 1) & 0xf;
				stat |= 1 << (16 + mask);
			}
		}
		return stat;
	}
	
	/**
	 * Returns the number of polls on success; after 0xfff0 polls it writes mask to 0x100800c and
	 * returns -1. Polls after the first 0x1000 are spaced by udelay(10).
	 */
	public static int wait4route(int mask) {
		int i, xm;
		for (i = 0; i < 0xfff0; i++) {
			xm = arBus(0x1008000);
// wait for route to free up
			if ((xm & mask) == 0) return i;
			if (i > 0x1000) udelay(10);
		}
		awBus(0x100800c, mask);
		return -1;
	}
	
	public static int wait4dma(int mask) {
		int i, xm;
		for (i = 0; ; i++) {
			xm = arBus(0x2000048);
// wait for DMA to stop/timeout (either)
			if ((xm & mask) == 0) return i;
			// Bit 0x80 ends the wait as well, with the same return value as a clear mask.
			if ((xm & 0x80) != 0) return i;
			if (i > 0xfff0) return -1;
			if (i > 0x1000) udelay(10);
		}
	}

	public static void initMC() {
		memz(0,0x1fff);
		resetDMA();
	}
	
	public static void wfifo(int adr, int len) {
		// dram > 0 only for addresses from 0x00100000 to 0x7fffffff, so 0xfd... addresses, being
		// negative, go direct. Staged addresses move through 0xfd01ff40 in blocks of 16 words (64
		// bytes).
		int dram = adr & 0xfff00000, rmax = dram > 0 ? 64 : len;
		maddr = dram > 0 ? 0xfd01ff40 : adr;
		for (int i = 0; i < len; ) {
			int xm = arBusSync(0x2000048);
			// Polls until bit 0x10000000 clears before each FIFO write.
			if ((xm & 0x10000000) != 0) continue;
			if (dram > 0 && (i & 0xf) == 0) {
				maddr = 0xfd01ff40; ioadr = adr; ioctl = 0x00010040;
				adr += rmax;
				maddr = 0xfd01ff40;
			}
			int data = mdata;
			awBus(0x2000000,data);
			i++;
		}
	}
	
	public static int rafifo() {
		while ((arBus(0x2000048) & 0x8000000) != 0);
		return arBus(0x2000000);
	}
	
	public static void rfifo(int adr, int len) {
		int dram = adr & 0xfff00000, rmax = dram > 0 ? 64 : len;
		maddr = dram > 0 ? 0xfd01ff40 : adr;
		for (int i = 0; i < len; ) {
			int xm = arBusSync(0x2000048);
			if ((xm & 0x08000000) != 0) continue;
			int data = arBus(0x2000000);
			mdata = data;
			// Each full group of 16 words is flushed from the staging area to adr.
			if (++i > 0 && dram > 0) if ((i & 0xf) == 0) {  
				maddr = 0xfd01ff40; ioadr = adr; ioctl = 0x00020040;
				adr += rmax;
				maddr = 0xfd01ff40;							
			}
		}
		// A last block of fewer than 16 words is flushed with its own byte count.
		if (dram > 0 && (len & 0xf) != 0) memw(adr,0xfd01ff40,len & 0xf);
	}
	
	protected static void writemod(int iom) {
		if (iom == 0) return;
		// Bits 28-29 of iom pick the module address; e.g. iom 0x20000005 is written to 0x08400000.
		// Zero means nothing to write or read.
		int req = ((iom >>> 28) & 0x3) << 26 | 0x00400000;
		awBus(req,iom);
	}
	
	protected static int readmod(int iom) {
		if (iom == 0) return 0;
		int req = ((iom >>> 28) & 0x3) << 26 | 0x00400000;
		return arBus(req);
	}
	
	public static void dojtagx(int tms, int tdi, int ena) {
		awBus(0x00800000, tms);
		while ((arBus(0x0080000c) & 1) != 0);
		awBus(0x00800004, tdi);
		awBus(0x00800008, ena);
	}
	
	public static int dojtag(int tms, int tdi, int ena) {
		int tdo = tdi;
		awBus(0x00800000, tms);
		awBus(0x00800004, tdi);
		awBus(0x00800008, ena);
		while ((arBus(0x0080000c) & 1) != 0);
		// Data is read back only when enable bits 0xf00 are set; otherwise tdi is returned.
		if ((ena & 0xf00) != 0) tdo = arBus(0x00800000);
		return tdo;
	}
	
	public static int dompio(int adr, int data, int nbyte) {
		int mask, sel, t1, funct;
// send address
		sel = (adr >> 24) & 0xff;
		funct = (adr >> 16) & 0xfe;
		mpc_ssa(sel,1);
		mpc_dwr(sel,funct);
// send sub-address bytes
		if ((adr & 0x8000) != 0) mpc_dwr(sel,(adr >> 8) & 0x7f);
		mpc_dwr(sel,(adr & 0xff));
		if (nbyte < 0) { // read
			nbyte = -nbyte;
			data = 0;
			mpc_ssa(sel,-1);
			mpc_ssa(sel,1);
			mpc_dwr(sel,funct | 1);
			// Bytes come back least significant first and the last byte gets nak set; e.g. reading
			// 0x12 then 0x34 gives 0x3412.
			for (int xx = 0; xx < nbyte; xx++) {
				mask = nbyte - 1 == xx ? 1 : 0;
				t1 = mpc_drd(sel,mask);
				data |= t1 << (xx << 3);
			}
		}
		else if (nbyte > 0) { // write
			for (int xx = 0; xx < nbyte; xx++) {
				mpc_dwr(sel,data);			
				data >>= 8;
			}
		}
// end xfer
		mpc_ssa(sel,-1);
		return data;
	}

	/**
	 * ack > 0 writes (sel << 4) | data; otherwise the read is shifted right by 8 + sel; every
	 * access is followed by udelay(3).
	 */
	public static int mpc_acc(int sel, int data, int ack) {
		if (ack > 0) awBus(0x0080000c,(sel << 4) | data);
		else data = arBus(0x0080000c) >> (8 + sel);
		udelay(3);
		return data;
	}
		
	/**
	 * Start writes 15 then 13, stop writes 13 then 15, and mode 0 writes 5.
	 */
	public static void mpc_ssa(int sel, int mode) {
		if (mode > 0) { // start
			mpc_acc(sel,15,1);
			mpc_acc(sel,13,1);
		} else if (mode < 0) { // stop
			mpc_acc(sel,13,1);
			mpc_acc(sel,15,1);
		} else {
			mpc_acc(sel,5,1);
		}
	}
	
	public static void mpc_dwr(int sel, int data) {
		mpc_acc(sel,12,1);
		// Sends 8 bits most significant first; value 2 carries the bit while bit 0 is toggled, and
		// the ack clock that follows is not read.
		for (int i = 0; i < 8; ++i) {
			int ty = (data & 0x80) != 0 ? 2 : 0;
			mpc_acc(sel,12 | ty, 1);
			mpc_acc(sel,13 | ty, 1);
			mpc_acc(sel,12 | ty, 1);
			data <<= 1;
		}
// read ack
		mpc_acc(sel,4, 1);
		mpc_acc(sel,5, 1);
		mpc_acc(sel,12, 1);
	}

	public static int mpc_drd(int sel, int nak) {
		int i, r, b, data = 0;
// data rd
		for (i = 0; i < 8; i++) {
			mpc_acc(sel,4, 1);
			mpc_acc(sel,5, 1);
			r = mpc_acc(sel,0, -1);
			// Bit 1 of each sample is the data bit, gathered most significant first.
			if ((r & 2) != 0) data |= (1 << (7 - i));
		}
// write ack
		b = nak != 0 ? 2 : 0;
		mpc_acc(sel,4, 1);
		mpc_acc(sel,12| b, 1);
		mpc_acc(sel,13| b, 1);
		mpc_acc(sel,12| b, 1);
		mpc_acc(sel,12, 1);
		return data;	
	}

	protected static int dmaSync(int phys) {
		maddr = phys;
		// Reads two consecutive mdata values at phys and returns their difference.
		int val = mdata;
		val -= mdata;
		return val;
	}	

	protected static void reset() {
		awBus(0x1008000,0xffffffff);
		awBus(0x1008010,0);	
		// Empties the queue and the message header so run() starts with nothing pending.
		dmaqp = 0xfd01fe00;
		awMem(dmaqp,0);
		awMem(0xfd000000,0);
		runMode = 0;
	}

	protected static void resetDMA() {
		awBus(0x1008000,0xffffffff);
		udelay(20);
		awBus(0x1008000,0xffffffff);
		// Zeros the channel tables used by setupDMAi, setupDMAo, setupDMAa and setupDMAt and the
		// block at 0xfd803fc0.
		memz(0xfd803f00,0x0010);
		memz(0xfd803f40,0x0010);
		memz(0xfd800000,0x0040);
		memz(0xfd803f80,0x0010);
		memz(0xfd803fc0,0x0010);
		awBus(0x1008004,0);		
	}
	
	static void setupDMAa(int ch, int cadr, int cmcb) {
		// Each channel entry is 8 bytes holding a start and an end word.
		maddr = 0xfd803f80 + (ch << 3);
		mdata = cadr;
		mdata = cmcb;
	}

	/**
	 * Polls the channel's first word until it reaches twait; returns the tries left, and 0 only
	 * when all lim tries fell short.
	 */
	static int waitDMAa(int ch, int twait, int lim) {
		do {
			maddr = 0xfd803f80 + (ch << 3);
		} while (mdata < twait && --lim > 0);
		return lim;
	}

	static void setupDMAo(int ch, int cadr, int cmcb) {
		maddr = 0xfd803f40 + (ch << 3);
		mdata = cadr;
		mdata = cmcb;		
	}

	static void setupDMAi(int ch, int cadr, int cmcb) {
		maddr = 0xfd803f00 + (ch << 3);
		mdata = cadr;
		mdata = cmcb;		
	}
	
	static int getDMAi(int ch) {
		maddr = 0xfd803f00 + (ch << 3);
		return mdata;
	}
	
	static void setupDMAt(int ch, int cstat) {
		maddr = 0xfd800000 + (ch << 2);
		mdata = cstat;
	}

	static void user2jcmd(int jsel) {
		// The top two bits of jsel give icl 0, 4, 8 or 12, which shifts the command pattern; e.g.
		// jsel 0x40000000 gives icl 8 and shift 14.
		int icl = (jsel >>> 27) & 0xc;		
		int jcbs = 22 - icl;
		if (icl == 12) dojtag(0x380000df,0xf03000ff,jsel | 0xf);
		else dojtag(0x380000df,0x00003fc3 << jcbs | 0xff,jsel | 0xf);
	}
		
// called during tick
	public static void processMessages() {
		// Header words node, opt and addr follow the status word; bits 0-5 of opt select the
		// action and bits 16-31 give a byte length, and the payload starts at 0xfd000010.
		maddr = 0xfd000004;
		int node = mdata;
		int opt = mdata;
		int addr = mdata;
		int dir = opt & 0x3f;
		int olen = (opt >> 16) & 0xffff;
		int size = olen >> 2;
		int buf = 0xfd000010;
		switch (dir) {
			case 1: busr(addr,buf,size); break;
			case 2: busw(addr,buf,size); olen = 0; break;
			case 3: memr(addr,buf,size); break;
			case 4: memw(addr,buf,size); olen = 0; break;
			case 6: initAlgorithm(); break;
			case 8: case 9: {
				int port = addr & 0xffff;
				int type = addr >> 16;
				// Open and close read a fourth header word as the route.
				int route = mdata;
				if (dir == 8) openAlgorithm(port, type, route);
				else closeAlgorithm(port, type, route);
				break;
			}
			case 14: busrwm(addr, buf, size); break;
			case 15: memi(buf,size); olen = 0; break;
		}
		maddr = 0xfd000000;
		// Write actions reply with length 0; e.g. olen 0x40 gives 0xaa0040aa, whose top byte is no
		// longer 0x55.
		mdata = 0xaa0000aa | (olen << 8);
	}
	
	public static void initAlgorithm() {
		resetDMA();
		runMode = 0;
	}
		
	public static void openAlgorithm(int port, int amd, int aroute) {
		awBus(0x1008008, aroute);
	}
	
	public static void processAlgorithm() {
	}
	
	public static void closeAlgorithm(int port, int amd, int aroute) {
		// Drops the route's enables, and resets the DMA tables once no enable bit remains.
		awBus(0x100800c, aroute);
		if (arBus(0x1008000) == 0) {
			resetDMA();	
		}
	}

	public static void modifyAlgorithm(int data, int amd) {
	}

	/**
	 * Writes zero at addr and at addr + 8 through saddr and sdata.
	 */
	protected static void awBus2z(int addr) {
		saddr = addr;
		sdata = 0;		
		saddr = addr + 8;
		sdata = 0;
	}

	/**
	 * Sends tms 0xff with all-ones data, then clears the enable register.
	 */
	public static void user2done(int jsel) {
		dojtag(0xff,-1,jsel | 1);
		awBus(0x00800008,0);
	}

	/**
	 * ichk carries a select in its upper half and a register in its lower half; as chooses read.
	 * Select bit 0x10000000 goes to memory through baddr: registers 4 and 0xc set it, register 0
	 * reads or writes one word and steps it by 4. Otherwise each byte is shifted over JTAG, with
	 * (jsel >>> 16) & 7 above 2 picking the word format.
	 */
	public static int rwiob(int ichk, int out, int nc, boolean as) {
		int rv = as ? 0 : out;
		int jsel = ichk & ~0xffff;
		ichk &= 0xffff;
		boolean word = ((jsel >>> 16) & 7) > 2;
		if ((jsel & 0x10000000) != 0) {
			if (as) {
				if (ichk == 0) { rv = arMem(baddr); baddr += 4; }
			} else {
				for (int i = 0; i < nc; i += 4) {
					// For more than 4 bytes each word comes from the FIFO; otherwise out is used
					// as given.
					if (nc > 4) out = rafifo();
					if (ichk == 4 || ichk == 0xc) { baddr = out; }
					else if (ichk == 0) { awMem(baddr,out); baddr += 4; }
				}
			}
		} else {
			user2jcmd(jsel);
// now send command/addr
			int ja;
			if (word) {			
				ja = ( 0x00060002
					| ((ichk & 0xff00) << 0xc) | ((ichk & 0xff) << 4) );
			} else {
				ja = (as ? 0x0e000300 : 0x02000300) 
					| (ichk >> 8) | ((ichk & 0xff) << 0x10);
			}
			if (as) {
				dojtag(0,ja,jsel | 0xf);
// ..and now get back the response
				int i = 0;
				do {
					int v;
					if (word) v = 9;
					else v = (i + 1 == nc) ? 0x500 : 0xc00;
					v = dojtag(0,v,jsel | 0x303);
					if (word) v = v >> 8;
					v = (v & 0xff) << (i << 3);
					rv |= v;
				} while (++i < nc);
			} else {
				for (int i = 0; i < nc; i++) {
					int v;
					// The command and address word is resent before every group of 4 bytes.
					if ((i & 3) == 0) {
						dojtag(0,ja,jsel | 0xf);
						if (nc > 4) out = rafifo();					
					}
					if (word) { v = 0x08 | ((out & 0xff) << 4); }					
					else v = 0x800 | (out & 0xff);
					dojtag(0,v,jsel | 3);
					out >>= 8;
				}			
			}
			user2done(jsel);
		}
		return rv;
	}

	/**
	 * nc is doubled, and each group of 8 bytes pairs a FIFO word with the bytes of out; mask - 12
	 * equals jsel | 3 because the low 16 bits of jsel are clear. E.g. nc 2 sends a FIFO word's 4
	 * bytes, then out's 4 bytes.
	 */
	public static int adon_wriop(int ichk, int out, int nc) {
		int rv = out;
		int jsel = ichk & ~0xffff;
		ichk &= 0xffff;
		user2jcmd(jsel);
		int ja = 0x02000300 | (ichk >> 8) 
			| ((ichk & 0xff) << 0x10);
		int mask = jsel | 0xf;
		nc <<= 1;
		for (int i = 0; i < nc; i++) {					
			int v;
			if ((i & 3) == 0) {
				if ((i & 4) == 0) {
					dojtag(0,ja,mask);
					out = rafifo();
				} else out = rv;
			}
			v = 0x800 | (out & 0xff);
			dojtag(0,v,mask - 12);
			out >>= 8;
		}
		user2done(jsel);
		return rv;
	}
		
	public static void prep_rwdata(int jsel, int oc, boolean re) {
		int mask = jsel | 0xf;
		dojtag(0,0x00060042,mask);
		dojtag(0,0x00080008 | (oc << 4),mask);
		dojtag(0,re ? 0x00060102 : 0x00060002,mask);
	}

	public static int adon_rddata(int jsel) {
		int mask = jsel | 0xf0f;
		int rv = 0;
		for (int i = 0; i < 32; i += 16) {
			int j0 = dojtag(0,0xd000d,mask);
			// Each read packs bits 8-15 and 24-31 of j0 into 16 bits; the first read fills the low
			// half.
			rv |= (((j0 >> 8) & 0xff) | ((j0 >> 0x10) & 0xff00)) << i;
		}
		return rv;
	}

	public static void adon_wrdata(int jsel, int data) {
		int mask = jsel | 0xf;
		for (int i = 0; i < 2; i++) {
			// Sends data in two 16-bit halves, low half first, with the low byte at bits 4-11 and
			// the high byte at bits 20-27.
			int j1 = 0x000c000c 
				| ((data & 0xff00) << 0xc) | ((data & 0xff) << 4);
			dojtag(0,j1,mask);
			data >>= 0x10;
		}		
	}
		
	public static int adon_wrbf(int addr, int data, int len, int node) {
		// Sends a header word, addr and len, then either data or len/4 FIFO words; returns the
		// original len.
		int addrs = (node << 30) | 0x30, tlen = len;
		int xw = 0x1ce10004;
		awBus(addrs, xw);
		wBus(addr);
		wBus(len);
		if (len <= 4) wBus(data);
		else {
			for (; len > 0; len -=4) awBus(addrs, rafifo());
		}
		return tlen;
	}

	public static int adon_resp(int node, int lim) {
		int xw = 0, ok = 0;
		int adx = node << 30;
		while (lim > 0) {
			// The low 12 bits show words ready; words before the 0x1ce30002 marker are dropped and
			// the word after it is returned, or -0x6667 after lim polls.
			int rdys = arBusSync(adx | 0x28) & 0x0fff;
			if (rdys > 0) {
				xw = arBus(adx | 0x30);
				if (ok > 0) return xw;
				else if (xw == 0x1ce30002) ok = 1;
			} else udelay(10);
			lim--;
		}
		return -0x6667;
	}

	public static int adon_rdbf(int addr, int data, int len, int node) {
		int addrs = (node << 30) | 0x30;
		int xw = 0x1ce20002;
		awBus(addrs, xw);
		wBus(addr);
		return adon_resp(node, 0x1f40);
	}
	
	public static int adon_wrbj(int addr, int data, int len, int jsel) {
		int xw, tlen = len;
		xw = 0x55000077 | len << 8;
		user2jcmd(jsel);
		prep_rwdata(jsel,0x0004,false);
		adon_wrdata(jsel,addr);
		if (len <= 4) adon_wrdata(jsel, data);
		else {
			for (; len > 0; len -= 4) {
				data = rafifo();
				adon_wrdata(jsel, data);
			}
		}						
		prep_rwdata(jsel,0,true);
		adon_wrdata(jsel,xw);
		// Polls up to 1000 times for low byte 0xaa; an answer after more than 101 tries leaves
		// tlen negative, e.g. -149 when it arrives on try 150.
		for (int i = 0; i < 1000; i++) {					
			xw = adon_rddata(jsel);
			if ((xw & 0xff) == 0xaa) break;
			if (i > 100) tlen = -i;
		}
		user2done(jsel);
		return tlen;
	}
	
	public static int adon_tc(int dmap, int port, int aopt) {
		IceHW.DMAStruct dma = (IceHW.DMAStruct) getObjectAt(dmap);
		int baddr, stat, xxpic8 = 0;
		// With mcfg bit 31 set, 0x04400000 is used unless its bit 0x80 is clear, in which case
		// 0x08400000 is used and xxpic8 adds 0x80 to the count; otherwise port parity picks the
		// base.
		if ((dma.mcfg & 0x80000000) != 0) {
			baddr = 0x04400000;
			stat = arBus(baddr);
			if ((stat & 0x80) == 0) { baddr = 0x08400000; xxpic8 = 0x80; }
		} else {
			baddr = 0x00400000 | ((port & 1) != 0 ? 0x04000000 : 0x08000000);
		}
		stat = arBus(baddr);
// no valid status
		if ((stat & 0x80) == 0) return 0;
		int cindex = dma.cindex;
		int ccycle = dma.ccycle;
		int hindex = dma.hindex;
		int hcycle = dma.hcycle;
		// Writes a snapshot at 0xfd01ffc0: cindex, ccycle, hcycle, four status words, then hindex.
		maddr = 0xfd01ffc0;
		mdata = cindex;
		mdata = ccycle;
		mdata = hcycle;
		if (aopt == 0x07) {
			int lm, ty;
			int ws = baddr + 0x80 + 0x08;
			if ((stat & 0x40) == 0) ws += 0x40;
			lm = arBus(ws);
			ty = 3 & lm;
			lm = xxpic8;
			ws += 4;
			mdata = arBus(ws);
			ws += 4;
			mdata = arBus(ws);
			ws += 4;
			mdata = arBus(ws);
			ws += 4;
			lm += arBus(ws);
			// The count is scaled by 8, 4 or 2 for types 0, 1 and other; e.g. type 1 and 0x100
			// give 0x400.
			if (ty == 0) lm <<= 3;
			else if (ty == 1) lm <<= 2;
			else lm <<= 1;
			mdata = lm;
		} else {
			int ws = baddr + 0x20;
			if ((stat & 0x40) == 0) ws += 0x10;
			mdata = arBus(ws);
			ws += 4;
			mdata = arBus(ws);
			ws += 4;
			mdata = arBus(ws);
			ws += 4;
			mdata = arBus(ws);
			ws += 4;
		}
		mdata = hindex;
		return stat;
	}
	
 	public static int jvm_rwmem(int ichk, int out, int ty, int as) {
 		// The low byte of ty is the byte count and the rest is the JTAG select; register 4
 		// receives the address before register 0 is read or written.
 		int bs = ty & 0xff;	
 		int jsel = ty & ~0xff;
 		rwiob(jsel | 4, 0 | ichk, 2, false);
 		if (as > 0) rwiob(jsel | 0, out, bs, false);
 		else out = rwiob(jsel | 0, 0, bs, true);
 		return out;
 	}
 	
	public static int jvm_rmem(int adr, int opt) { return jvm_rwmem(adr,0,opt,-1); }

	public static int jvm_wmem(int adr, int data, int opt) { return jvm_rwmem(adr,data,opt,1); }

	/**
	 * Splits a block command into chunks of up to 256 blocks and passes each through 1 MB buffer
	 * areas chosen by (invme & 3) + 1. Command 65 has the device fill the buffer and then sends it
	 * to the host; command 66 moves host data into the buffer and then sends it to the device.
	 * Blocks are 512 bytes.
	 */
	public static void processNVME(int cmd) {
		int dnb, route = 0;
		int device, invme = 0;
		int dev, dr, mlba, dma0, dport;
		int dport2 = 7;
		int maxblk = 256;
		int maxblk2 = 512;
		int cmds = arBusSync(0x2000080);
		int blocks = cmds >> 16;
		device = (cmds >> 8) & 0xff;
// process entire command in one loop
		cmd = cmds & 0xff;
		int dblkl = arBus(0x2000084);
		int mblkl = arBus(0x2000088);
		int dblku = arBus(0x200008c);
		int soff = arBus(0x2000090);
		int mblku = dblku >> 16;
		dblku &= 0xffff;
		while (blocks > 0) {
			int nblk = blocks;
			boolean dual = false;
			if (device == 3) {
				dev = (dblkl >> 8) & 1;
				mlba = dblkl & 0xff;
				// Both devices are used together only from an aligned group start on device 0 with
				// at least 512 blocks left; dr then counts both halves.
				dual = dev == 0 && mlba == 0 && blocks >= maxblk2;
				if (mlba + nblk > maxblk) nblk = maxblk - mlba;
				// Device 3 interleaves two devices in 256-block groups selected by bit 8; e.g.
				// dblkl 0x345 gives dev 1, offset 0x45 and device LBA 0x145, and limits the chunk
				// to 0xbb blocks.
				mlba = ((dblku << 31) | (dblkl >> 1) & 0x7fffff00) | mlba;
				mlba += soff;
				dnb = dblku >> 1;
			} else {
				dev = device - 1;
				if (nblk > maxblk) nblk = maxblk;
				mlba = dblkl + soff;
				dnb = dblku;
			}
			dr = nblk;
			if (dev == 1) {
				dport = 7;
				route = 0x80000000;
				dma0 = 0x80000034;
			} else if (dual) { 
				dport = 6; 
				route = 0xc0000000; 
				dma0 = 0xc0000034;
				dr = nblk << 1;
			} else { 
				dport = 6; 
				route = 0x40000000; 
				dma0 = 0x40000034;
			}
			int dstart = ((invme & 3) + 1) << 20;
			int dstop = dstart + (nblk << 9);
			int dstart2 = dstart + 0x20008;
			int dstop2 = dstart + (dr << 9);
			dstart |= 0x08;
			if (invme == 0) {
				wait4dma(16);
				wait4route(0x00020000);
			}
			if (cmd == 65) {
				setupDMAa(dev,dstart,-1);
				if (dual) setupDMAa(1,dstart2,-1);
				awBus(dma0, 0x1ce0003d);
				wBus(nblk);
				wBus(mlba);
				wBus(dnb);
				int tooc = 10000;
				// Each wait polls up to 16 times and services the queue between polls; 10000
				// rounds in all, shared with the second device, before a timeout.
				while (waitDMAa(dev,dstop,0x0010) == 0 && tooc > 0) {
					tooc--;
					lastDir = 0;
					processDMAx();
				}
				if (dual) while (waitDMAa(1,dstop2,0x0010) == 0 && tooc > 0) {
					tooc--;
					lastDir = 0;
					processDMAx();
				}
				if (tooc <= 0) {
					// A timeout sets bit 0x80 in the status returned below and abandons the
					// remaining blocks.
					cmds |= 0x80;
					break;
				}
				wait4dma(16);
				awBus(0x1008010,0);
				awBus(0x2000058, mblkl << 9);
				// The host byte address (block << 9) is split into low and high words.
				awBus(0x2000044,(mblku << 9) | (mblkl >> 23));
				awBus(0x200005c, dr << 9);
				setupDMAi(1,dstart,dstop2 + 256);
				awBus(0x1008008, 0x02000000);				
				awBus(0x2000048, 0x0030);
				lastDir = -1;
			}
			if (cmd == 66) {
				awBus(0x1008010,0);
				awBus(0x2000058, mblkl << 9);
				awBus(0x2000044,(mblku << 9) | (mblkl >> 23));
				awBus(0x200005c, dr << 9);
				awBus(0x2000048, 0x1010);
				lastDir = 1;
				wait4dma(0x100);
				setupDMAo(1,dstart,dstop2);
				awBus(0x1008008,0x00020000);
				wait4route(0x00020000);				
				processDMAx();
				wait4dma(16);				
				wait4route(0x00020000);
				wait4route(route);
				awBus(dma0, 0x1ce0003e);
				wBus(nblk);
				wBus(mlba);
				wBus(dnb);
				setupDMAi(dport,dstart,dstop);
				if (dual) setupDMAi(dport2,dstart2,dstop2);
				awBus(0x1008008,route);
			}
			blocks -= dr;
			mblkl += dr;
			dblkl += dr;
			// A dual chunk uses two buffer areas, so the next chunk skips both.
			invme += dual ? 2 : 1;
		}
		if (cmd == 65) wait4dma(16);
		if (cmd == 66) wait4route(route);
		// Flips bit 0x40, the bit run() tests to call processNVME, and returns any timeout flag
		// with it.
		awBus(0x2000080,cmds ^ 0x40);
		lastDir = 0;
	}
}
