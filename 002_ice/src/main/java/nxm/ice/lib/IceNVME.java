/*
 * Control loop that brings up a PCIe-attached NVMe controller and carries out block reads and
 * writes that arrive through a command FIFO. run watches bit 0x80 of DCMD. When the bit rises, run
 * boots the root port and the target with configuration writes. It then serves four-word requests
 * from the FIFO and single-byte debug commands posted in the word at 0x18. Every target access is
 * a descriptor written at DSCR and started through DCMD, and its reply is read back from DBUFX.
 * Admin commands use an 8-slot queue and wait for their completion; I/O uses a 16-slot queue. The
 * static head and tail counters are shared by both paths, and enableController must reset them
 * before either queue is used.
 */
package nxm.ice.lib;

public class IceNVME extends IceJVM
{
	/**
	 * DSCR and DBUF share one address, so each request descriptor overwrites the start of the
	 * buffer that getresp later reads at DBUF + 0x10, which is DBUFX.
	 */
	public static final int DSCR = 0x80_0000;
	public static final int DBUF = 0x80_0000;
	public static final int DBUFX = 0x80_0010;
	public static final int BSCR = 0x81_0000;

	public static final int BPGL = 0x81_0700;
	/**
	 * Each completion ring is 256 bytes: 16 entries of 16 bytes, as handleCompletions indexes
	 * them.
	 */
	public static final int BCQ0 = 0x81_0800;
	public static final int BCQ1 = 0x81_0900;
	/**
	 * BSQ0 spans 0x200 bytes (8 entries of 64) and BSQ1 spans 0x400 (16 entries), matching the
	 * slot masks & 7 and & 15 used when submitting.
	 */
	public static final int BSQ0 = 0x81_0a00;
	public static final int BSQ1 = 0x81_0c00;
	public static final int BBUF = 0x81_1000;

	public static final int SQS0 = 0x00_0008;
	public static final int CQS0 = 0x00_0010;
	public static final int SQS1 = 0x00_0010;
	public static final int CQS1 = 0x00_0010;

	public static final int DCFG = 0x1_8000;
	public static final int DCMD = 0x1_4000;

	public static final int CF_SLOTS = 0x2_0008;
	public static final int CF_SNIFF = 0x2_0000;
	public static final int CF_XFER = 0x2_0010;

	public static final int R_STATE = 0x60;
	public static final int R_STATUS = 0x64;
	public static final int R_QIO = 0x68;
	public static final int R_QDIF = 0x6C;

	public static final int Q_WRB = 0x2000_0000;
	public static final int Q_RDB = 0x1000_0000;

	public static final int CMD_RVW = 0x0100_0000;
	public static final int CMD_RVC = 0x0200_0000;
	public static final int CMD_CYC = 0x0400_0000;
	public static final int CMD_CFG = 0x0800_0000;
	public static final int CMD_RST = 0x1000_0000;
	public static final int CMD_ACK = 0x2000_0000;

	public static final int CIDTAG = 0x100_0000;
	public static final int OPCODE_DELETE_SQ = 0;
	public static final int OPCODE_CREATE_SQ = 1;
	public static final int OPCODE_DELETE_CQ = 4;
	public static final int OPCODE_CREATE_CQ = 5;
	public static final int OPCODE_IDENTIFY = 6;
	public static final int OPCODE_SET_FEATURE = 9;
	public static final int OPCODE_FLUSH = 0;
	public static final int OPCODE_WRITE = 1;
	public static final int OPCODE_READ = 2;

	/**
	 * A head value keeps the slot in bits 0-3 and the expected phase in bit 4. Tails count up
	 * without limit and are masked each time they are used.
	 */
	static int cqhead0;
	static int cqhead1;
	static int sqtail0;
	static int sqtail1;
	static int requests;
	static int ttt;
	/**
	 * Holds 0 or 0x4000. It is set by the controller identify and ORed into the first word of
	 * every I/O command.
	 */
	static int useSGL;

	public static void run()
	{
		int i, j, k;
		int rx = 0;
		int bcount = 0x1ce0_0000;

		for(i = 0; i < 256; i += 4) {
			awMem(i, 0);
			awMem(0xFD00_FFFC, i);
		}

		resetFIFOs();

		// A low byte of zero means no debug command is pending, and the loop writes this value
		// back once each command is handled.
		awMem(0x18, 0x1ce0_0000);
		useSGL = 0;

		while(true) {

			awMem(0xFD00_FFFC, bcount);
			k = arBus(DCMD);
			j = (k & 0x80) != 0 ? 1 : 0;
			if(rx == 0) {
				// boot returns at least 2, so rx stays nonzero and no reboot happens until bit
				// 0x80 drops and rises again.
				if(j != 0) {
					awMem(0xFD00_FFFC, 0x1ce0_b007);
					rx = boot();
				}
			} else {
				if(j == 0) rx = 0;
			}

			// Four words make one request (tag, count, offset, high word), so a partial request
			// waits for a later pass.
			i = arBusSync(CF_SLOTS);
			i &= 0xfff;
			if(i >= 4)
				processCmdFifo();

			i = arMemSync(0x18);
			i &= 0xff;
			if(i > 0) {
				// fullReset returns 0, so the next pass boots again if bit 0x80 is still set.
				if(i == 0x63) rx = fullReset();
				else
					command(i);
				awMem(0x18, 0x1ce0_0000);
			}


			// status word: low half from DCMD, boot state, controller register 0x1c
			if((bcount & 0xfff) == 0) {
				// The status word is refreshed once per 4096 passes. Bits 16-23 hold the boot
				// result, and the top byte takes the low byte of target word 0x1c.
				k = k & 0xffff;
				k |= (rx << 16);
				if(rx > 0)
					k |= (rdmem(0x1c) << 24);
				awMem(0x1c, k);
			}

			// Polled on every pass so that cqhead1 advances even when no request is waiting.
			handleCompletions1();

			bcount++;

		}

	}

	/**
	 * Polls DCMD bit 0x2_0000 once per millisecond for at most n ms. It returns the same way on
	 * success and on timeout.
	 */
	public static void waitOnFI(int n)
	{
		int i, j;
		for(i = n; i > 0; i--) {
			j = arBus(DCMD);
			if((j & 0x2_0000) != 0) break;
			udelay(1000);
		}
	}

	/**
	 * Same as waitOnFI, but for bit 0x4_0000.
	 */
	public static void waitOnFO(int n)
	{
		int i, j;
		for(i = n; i > 0; i--) {
			j = arBus(DCMD);
			if((j & 0x4_0000) != 0) break;
			udelay(1000);
		}
	}

	public static int fullReset()
	{

		awBus(DCMD, 0x5000_0000);
		awBus(DCMD, 0);

		return 0;

	}

	public static void resetFIFOs()
	{
		awBus(DCMD, CMD_RST);
		awBus(DCMD, 0);
	}

	/**
	 * Runs root then target configuration, at most seven times, until target word 0 reads nonzero.
	 * It returns the attempt count plus one: 2 on a first-try success and 8 when all seven
	 * attempts fail.
	 */
	public static int boot()
	{
		int i;
		int n = 0;

		resetFIFOs();
		zeroMem(DBUF, 64);

		n = 1;
		for(i = 0; i == 0 && n < 8; n++) {
			configRoot();
			udelay(100);
			configTarget();
			i = rdmem(0);
		}

		return n;
	}

	/**
	 * Most codes copy 64 words into the window at 0x800 for the host to read. Codes 6, 8, 9,
	 * 30-33, 40 and 98 run controller operations instead, and any unlisted code does nothing.
	 */
	public static void command(int rx)
	{

		int ra;

		if(rx == 1) for(ra = 0; ra < 256; ra += 4) {
			// For code 1, words 224-236 come from DCMD and 240-252 from ttt rather than DBUF. Then
			// 0x8f8 and 0x8fc are overwritten with both completion heads.
			awMem(0x800 + ra, (ra >= 240) ? ttt : (ra >= 224) ? arBus(DCMD) : arMem(DBUF + ra));
		}
		if(rx == 1) {
			awMem(0x8f8, cqhead0);
			awMem(0x8fc, cqhead1);
		}

		// 0x1000-0x100c are the offsets where the queue code writes its tails and heads.
		if(rx == 2) for(ra = 0; ra < 256; ra += 4)
			awMem(0x800 + ra, rdmem(ra));
		if(rx == 2) for(ra = 0; ra < 16; ra += 4)
			awMem(0x8e0 + ra, rdmem(0x1000 + ra));
		if(rx == 2) for(ra = 0; ra < 16; ra += 4)
			awMem(0x8f0 + ra, rdmem(0x2000 + ra));

		if(rx == 3) for(ra = 0; ra < 256; ra += 4)
			awMem(0x800 + ra, rdcfg(ra));

		if(rx == 4) for(ra = 0; ra < 256; ra += 4)
			awMem(0x800 + ra, rdcfgl(ra));
		if(rx == 5) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arBus(0x4_0000));
		}

		if(rx == 7) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BBUF + ra));
		}

		if(rx == 6 ) enableController();
		if(rx == 6) configController();

		if(rx == 8) identify(1, 512, 0);

		if(rx == 9) disableController();

		if(rx == 10) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BCQ0 + ra));
		}
		if(rx == 11) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BSQ0 + ra));
		}
		if(rx == 12) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BSQ0 + ra + 256));
		}

		if(rx == 20) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BCQ1 + ra));
		}
		if(rx == 21) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BSQ1 + ra));
		}
		if(rx == 22) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BSQ1 + ra + 256));
		}
		if(rx == 23) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BSQ1 + ra + 512));
		}
		if(rx == 24) for(ra = 0; ra < 256; ra += 4) {
			awMem(0x800 + ra, arMem(BSQ1 + ra + 768));
		}

		if(rx == 30) identify(0, 512, 0);
		if(rx == 31) identify(1, 512, 0);
		if(rx == 32) identify(2, 512, 0);
		if(rx == 33) identify(1, 512, 512);

		if(rx == 40) capabilities();

		if(rx == 98) boot();

	}

	/**
	 * The namespace ID is 1 only for space 0, and 0x1000 becomes the high word of the data
	 * pointer. For space 1, the word at 0x218 of the result is the SGL-support field of NVMe
	 * identify-controller data, and it decides useSGL. The copy from BBUF happens even if the
	 * command timed out.
	 */
	public static void identify(int space, int len, int off)
	{
		int data;
		int nsid = space == 0 ? 1 : 0;

		submitQueue0(OPCODE_IDENTIFY, nsid, 0x1000, space, 0);

		if(space == 1) {
			data = arMem(BBUF + 0x218);
			useSGL = ((data & 3) != 0) ? 0x4000 : 0;
		}

		copyMem(BBUF + off, 0x800, len);

	}

	/**
	 * Exactly four words are consumed whatever the tag. 0x1ce0_003d reads, 0x1ce0_003e writes, and
	 * any other tag hands over to cleanupCmdFifo.
	 */
	public static void processCmdFifo()
	{
		int rx, cnt, off, hi;
		rx = arBus(CF_XFER);
		cnt = rBus();
		off = rBus();
		hi = rBus();

		if(rx == 0x1ce0_003d)
			rwBlocks(-1, cnt, off, hi);
		else if(rx == 0x1ce0_003e)
			rwBlocks(1, cnt, off, hi);
		else
			cleanupCmdFifo();
	}

	public static void cleanupCmdFifo()
	{
		int rx;

		while(true) {
			rx = arBusSync(CF_SLOTS);
			rx &= 0xfff;
			if(rx <= 0) break;
			rx = arBus(CF_SNIFF);
			// Sniffing leaves the word in place, so a recognised tag stays at the head for
			// processCmdFifo to read next.
			if(rx == 0x1ce0_003d || rx == 0x1ce0_003e) break;
			arBus(CF_XFER);
		}

	}

	/**
	 * rw > 0 writes; any other value reads. Only one request is in flight at a time, and the loop
	 * spins with no timeout until a completion moves cqhead1.
	 */
	public static void rwBlocks(int rw, int cnt, int off, int hi)
	{
		int i;

		i = cqhead1;
		submitQueue1(rw > 0 ? OPCODE_WRITE : OPCODE_READ,
							   0x2000, hi, off, cnt);

		while(cqhead1 == i) handleCompletions1();
	}

	public static int rdcfgl(int adr)
	{
		int j;
		// The first read's result is discarded, and the value returned comes from the second read.
		arBus(DCFG + adr);
		j = arBus(DCFG + adr);
		return j;
	}

	public static int wrcfgl(int adr, int data)
	{
		awBus(DCFG + adr, data);
		return data;
	}

	public static void clearresp()
	{
		int i, j;
		// Discards stale replies: while bit 0x4000 is set, it acknowledges with 0x7f0_5000, up to
		// 1000 times with 1 µs between tries.
		aBus(DCMD);
		for(i = 0; i < 1000; i++) {
			j = rBus();
			if((j & 0x4000) == 0) break;
			wBus(0x7f0_5000);
			udelay(1);
		}
	}

	public static void wait4resp()
	{
		int i, j;
		aBus(DCMD);
		for(i = 0; i < 1000; i++) {
			j = rBus();
			if((j & 0x40) == 0) break;
		}
	}

	/**
	 * After at most 1000 polls it acknowledges and returns whatever DBUFX holds, even if no reply
	 * arrived.
	 */
	public static int getresp()
	{
		int i, j;
		aBus(DCMD);
		for(i = 0; i < 1000; i++) {
			j = rBus();
			if((j & 0x4000) != 0) break;
		}
		wBus(0x7f0_5001);
		maddr = DBUF + 0x10;
		j = mdata;
		return j;
	}

	public static int rdcfg(int adr)
	{
		int j;

		clearresp();

		maddr = DSCR;
		mdata = adr;
		mdata = 0;
		// The third descriptor word selects the request: 0x4001 configuration read, 0x5001
		// configuration write, 1 memory read, 0x801 one-word write and 0x802 two-word write.
		mdata = 0x4001;
		mdata = CMD_RVW;
		awBus(DCMD, 0x6f0_1000);

		j = getresp();
		return j;
	}

	public static int wrcfg(int adr, int data)
	{
		// Unlike rdcfg, it does not discard earlier replies first.
		maddr = DSCR;
		mdata = adr;
		mdata = 0;
		mdata = 0x5001;
		mdata = CMD_RVW;
		mdata = data;
		awBus(DCMD, 0x610_2001);

		return getresp();
	}

	public static int rdmem(int adr)
	{
		// Offsets fall inside the 0x1ce1_0000 window that configTarget programs into the target's
		// BAR0.
		int addr = 0x1ce1_0000;

		clearresp();

		maddr = DSCR;
		mdata = addr | adr;
		mdata = 0;
		mdata = 1;
		mdata = CMD_RVW;
		awBus(DCMD, 0x6f0_1000);

		return getresp();
	}

	/**
	 * Posts the write and returns without waiting for a reply.
	 */
	public static void wrmem(int adr, int data)
	{
		maddr = DSCR;
		mdata = 0x1ce1_0000 | adr;
		mdata = 0;
		mdata = 0x801;
		mdata = CMD_RVW;
		mdata = data;
		awBus(DCMD, 0x610_2001);
	}

	public static void wrmemx(int adr, int addrh, int addrl)
	{
		maddr = DSCR;
		mdata = 0x1ce1_0000 | adr;
		mdata = 0;
		mdata = 0x802;
		mdata = CMD_RVW;
		// The low word goes first, so 0x28 and 0x30 receive 64-bit values.
		mdata = addrl;
		mdata = addrh;
		awBus(DCMD, 0x638_2001);
	}

	public static int sndmsgD(int wcnt, int wrc)
	{
		maddr = DSCR;
		mdata = 0;
		mdata = 0;
		mdata = 0x6001;
		mdata = 0x0104_0000 | (wcnt << 8);
		mdata = wrc;
		awBus(DCMD, 0x610_2001);

		return wrc;
	}

	public static void configRoot()
	{
		// 0x1_0100 sets primary bus 0 and secondary and subordinate bus 1, so the target is
		// configured on bus 1.
		wrcfgl(0x18, 0x1_0100);
		wrcfgl(0x04, (1 << 31) | (1 << 2) | (1 << 1));
		wrcfgl(0x20, 0x4000_1000);
		wrcfgl(0x24, 0xFFFF_0000);
		wrcfgl(0x28, 1);
		wrcfgl(0x2c, 2);
		wrcfgl(0x30, 0x8000_0001);
	}

	public static void configTarget()
	{
		// Writing all ones to the BARs is the PCI sizing step. BAR0 then gets 0x1ce1_0004 (64-bit
		// memory), and BAR1, its upper half, gets 0.
		wrcfg(0x04, 0xFFFF_0000);
		wrcfg(0x10, -1);
		wrcfg(0x14, -1);
		wrcfg(0x18, -1);
		wrcfg(0x1c, -1);
		wrcfg(0x10, 0x1ce1_0004);
		wrcfg(0x14, 0);
		wrcfg(0x04, 0xF000_0006);
	}

	public static void enableController()
	{
		int i;

		// Register 0x14 bit 0 is cleared first and set last, so the rings and queue registers are
		// written while the controller is disabled.
		cqhead0 = 0;
		cqhead1 = 0;
		sqtail0 = 0;
		sqtail1 = 0;

		requests = 0;

		wrmem(0x14, 0x46_0000);

		// Writes 32 word pairs: i × 4096 for i = 1 to 32, each followed by 8192.
		maddr = BPGL;
		for(i = 1; i <= 32; i++) {
			mdata = i << 12;
			mdata = 8192;
		}

		// Counts are in words: 128 words clear 8 admin entries of 64 bytes, 256 clear 16 I/O
		// entries, and 64 clear 16 completion entries.
		zeroMem(BSCR, 64);

		zeroMem(BSQ0, 128);
		zeroMem(BCQ0, 64);

		zeroMem(BSQ1, 256);
		zeroMem(BCQ1, 64);

		wrmem(0xc, -1);
		wrmem(0x10, -1);
		// Queue sizes are zero-based, so 0xf_0007 gives 16 completion entries and 8 submission
		// entries, matching the ring masks.
		wrmem(0x24, 0xf_0007);
		wrmemx(0x28, 0xa00, 0);
		wrmemx(0x30, 0x800, 0);
		wrmem(0x1000, sqtail0);
		wrmem(0x1004, cqhead0);
		wrmem(0x1008, sqtail1);
		wrmem(0x100c, cqhead1);

		wrmem(0x14, 0x46_0001);

		return;

	}

	public static void configController()
	{
		int k;

		// Feature 7, then completion and submission queue 1 with size field 15 (16 entries).
		// 0x10001 binds the submission queue to completion queue 1. 0x900 and 0xc00 match the low
		// bits of BCQ1 and BSQ1.
		submitQueue0(OPCODE_SET_FEATURE, 0, 0, 7, 0);

		k = 0xf_0001;
		submitQueue0(OPCODE_CREATE_CQ, 0, 0x900, k, 1);

		k = 0xf_0001;
		submitQueue0(OPCODE_CREATE_SQ, 0, 0xc00, k, 0x10001);

		return;

	}

	public static void disableController()
	{
		int k;

		k = 1;
		submitQueue0(OPCODE_DELETE_CQ, 0, 0x900, k, 0);

		k = 1;
		submitQueue0(OPCODE_DELETE_SQ, 0, 0xc00, k, 0);

		wrmem(0x14, 0x46_0000);

		return;

	}

	public static void zeroMem(int addr, int count)
	{
		int k;
		maddr = addr;
		for(k = 0; k < count; k++)
			mdata = 0;
	}

	public static void submitQueue0(int cmd, int nsid, int addr1, int ua, int ub)
	{
		int k;

		int sindex = sqtail0;

		// For example, tail 9 gives slot 1 at BSQ0 + 0x40. The command ID in the upper half of
		// word 0 is 0x1ce0 | slot.
		k = sindex & 7;
		int saddr = BSQ0 + (k << 6);

		maddr = saddr;
		mdata = ((0x1ce0 | k) << 16) | cmd;
		mdata = nsid;
		// Jumps to offset 0x18: addr1 is the high word of the first data pointer (low word 0), and
		// ua and ub land in command words 10 and 11.
		saddr += 0x18;
		maddr = saddr;
		mdata = 0;
		mdata = addr1;
		mdata = 0;
		mdata = 0;
		mdata = ua;
		mdata = ub;
		mdata = 0;
		sqtail0++;
		k = sqtail0 & 7;
		// The doorbell gets the wrapped slot while sqtail0 keeps counting.
		wrmem(0x1000, k);

		int rx = cqhead0;
		// Waits up to 1000 ms for any completion and returns the same way on timeout.
		for(int i = 0; i < 1000 && cqhead0 == rx; i++) {
			udelay(1000);
			handleCompletions0();
		}
	}

	public static void submitQueue1(int cmd, int addr1, int ua, int ub, int uc)
	{
		int k;

		int sindex = sqtail1;

		k = sindex & 15;
		int saddr = BSQ1 + (k << 6);

		maddr = saddr;
		mdata = ((0x1ce0 | k) << 16) | useSGL | cmd;
		mdata = 1;
		saddr += 0x18;
		maddr = saddr;
		mdata = 0;
		mdata = addr1;

		// With SGL the length is blocks × 512 (uc << 9). With PRPs, up to 8 blocks fit the first 4
		// KiB, up to 16 add a second pointer of addr1:0x1000, and anything larger puts 0x700 (the
		// low bits of BPGL) in the second pointer's high word.
		if(useSGL != 0) {
			k = uc;
			k = k << 9;
			mdata = k;

			mdata = 0;
		}
		else if(uc <= 8) {
			k = 0;
			mdata = k;

			mdata = 0;
		}
		else if(uc <= 16) {
			k = 0x1000;
			mdata = k;

			mdata = addr1;
		}
		else {
			k = 0;
			mdata = k;

			mdata = 0x700;
		}

		// Words 10-13 are start block low (off), start block high, count minus one (zero-based, so
		// cnt 0 gives -1) and 0x52.
		mdata = ub;
		mdata = ua;
		mdata = uc-1;
		mdata = 0x52;

		sqtail1++;

		k = sqtail1 & 15;
		wrmem(0x1008, k);

	}

	public static void copyMem(int addri, int addro, int count)
	{
		int k;

		count = count >> 2;
		for(k = 0; k < count; k++) {
			awMem(addro, arMem(addri));
			addri += 4;
			addro += 4;
		}

	}

	/**
	 * Scans at most 32 entries. An entry is new while its phase bit (bit 16 of word 3) differs
	 * from bit 4 of hi. For example, from hi 0 new entries carry phase 1; after 16 of them hi is
	 * 16 and phase 0 marks new entries. The return value is the next head.
	 */
	public static int handleCompletions(int hi, int caddrs)
	{
		int i, j, l;

		int k;
		for(i = 0; i < 32; i++) {
			k = hi & 15;
			int caddr = caddrs + (k << 4);
			j = arMem(caddr+0xc);
			k = hi >> 4;
			l = (j >> 16) & 1;
			if(k == l) break;
			hi = (hi+1) & 31;
		}
		return hi;

	}

	public static void handleCompletions0()
	{
		int i = handleCompletions(cqhead0, BCQ0);
		// The head register is written only when the head moved.
		if(i == cqhead0) return;
		cqhead0 = i;
		wrmem(0x1004, (cqhead0 & 15));
	}

	public static void handleCompletions1()
	{
		int i = handleCompletions(cqhead1, BCQ1);
		if(i == cqhead1) return;
		cqhead1 = i;
		wrmem(0x100c, (cqhead1 & 15));
	}

	/**
	 * Walks the capability chain from the pointer at 0x34 and stores each header word in the
	 * window at 0x800. This covers 8 slots, and those past the chain's end read as 0.
	 */
	public static void capabilities()
	{
		int addrx, offs;

		addrx = rdcfg(0x34) & 0xFF;

		int ra;
		for(ra = 0; ra < 32; ra += 4) {
			if(addrx > 0) offs = rdcfg(addrx);
			else
				offs = 0;
			// ID 16 is the PCI Express capability, and offset 8 is its device control register.
			if((offs & 0xFF) == 16) {
				wrcfg(addrx + 8, 0x2020);
			}
			awMem(0x800 + ra, offs);
			addrx = (offs >> 8) & 0xFF;
		}

	}

}
