/*
 * Service loop that answers host messages in a mailbox at 0xFD00_0000 and executes tagged bus
 * accesses from a command FIFO. Words whose top twelve bits are not 0x1ce are dropped one at a
 * time. Each port owns an 8-byte entry, inputs at 0xFD80_3F00 and outputs at 0xFD80_3F40. Route
 * bits are written through 0x100_8008 and 0x100_800C and read back at 0x100_8000. dcfgA/delayA and
 * dcfgB/delayB keep up to two delay settings that processDelay enforces.
 */
package nxm.ice.lib;

public class IcePM extends IceJVM
{
	public static final int CF_SLOTS = 0x402_0008;
	public static final int CF_SNIFF = 0x402_0000;
	public static final int CF_XFER = 0x402_0010;
	public static final int CF_RESET = CF_SLOTS;

	public static int runMode;
	public static int dcfgA;
	public static int dcfgB;
	public static int delayA;
	public static int delayB;

	public static int dbg1, dbg2, dbg3;

	public static void run()
	{

		int i, j;
		int bcount = 0x1ce_0123;

		awMem(0xFD00_FFFC, bcount);

		reset();
		resetCmdFifo(1);

		while(true) {
			processMessages();
			if(runMode == 2)
				processAlgorithm();

			i = arBusSync(CF_SLOTS);
			j = i & 0xfff;

			if(j > 0) {

				// Peeks at the head word without consuming it.
				i = arBus(CF_SNIFF);

				if((i & 0xfff0_0000) != 0x1ce0_0000) {
					cleanupCmdFifo();
				} else {

					// low nibble holds the number of words the command needs
					if(j >= (i & 0x0f))
						processCmdFifo();

				}
			}

			awMem(0xFD00_FFFC, bcount);
			bcount++;

		}

	}

	public static void wdbg()
	{
		awMem(0x300, dbg1);
		awMem(0x304, dbg2);
		awMem(0x308, dbg3);
	}

	public static void resetCmdFifo(int mode)
	{
		// A negative mode pulses the register 1 then 0; otherwise mode is written twice.
		awBus(CF_RESET, (mode < 0) ? 1 : mode);
		awBus(CF_RESET, (mode < 0) ? 0 : mode);
	}

	public static void cleanupCmdFifo()
	{
		int cmd;

		// Drops a single word per call and records it in the debug words at 0x300-0x308. A bad run
		// of words is therefore cleared over several passes of run.
		dbg2 = arBus(CF_RESET);

		cmd = arBus(CF_XFER);
		dbg3 = cmd;
		wdbg();
	}

	public static void processCmdFifo()
	{
        int cmd, addr, len, data;

		cmd = arBus(CF_XFER);

		addr = rBus();

		// This tag needs four words (tag, addr, len, data) and 0x1ce2_0002 needs two, matching the
		// low nibble that run checks.
		if(cmd == 0x1ce1_0004) {

			len = rBus();
			data = rBus();

			if(len < 4 || len > 256) {
				cleanupCmdFifo();
				return;
			}

			aBus(addr);
			awBus(addr, data);

			// Extra words are waited for, since only four were known present. For example, len 12
			// writes data and then two more words to the same addr, and len 10 also writes three.
			while(len > 4) {
				while(true) {
					if((arBusSync(CF_SLOTS) & 0xfff) != 0) break;
				}
				awBus(addr, arBus(CF_XFER));
				len -= 4;
			}

		} else if(cmd == 0x1ce2_0002) {
			aBus(addr);
			data = arBus(addr);

			awBus(CF_XFER, 0x1ce3_0002);
			awBus(CF_XFER, data);

		}

	}

	public static void processWRB(int ctrl)
	{
		int j;

		// Copies (ctrl >> 8) & 0xffff bytes in 4-byte steps from the mailbox to the address in
		// word 1, then acknowledges.
		maddr = 0xFD00_0004;
		saddr = mdata;

		j = (ctrl >> 8) & 0xffff;

		while(j > 0) {
			sdata = mdata;
			j -= 4;
		}

		maddr = 0xFD00_0000;
		mdata = 0xAA0000AA;

		return;

	}

	public static void processMessages()
	{
		int ctrl, node, desc, addr;
		int len, olen;
		int func;

		maddr = 0xFD00_0000;
		ctrl = mdata;

		// 0x55 in the top byte marks a pending message, and the reply written at the end replaces
		// it, so each message is handled once.
		if((ctrl >> 24) != 0x55) {
			return;
		}

		if((ctrl & 0xff) == 0x77) {
			processWRB(ctrl);
			return;
		}

		node = mdata;
		desc = mdata;
		addr = mdata;

		// Low 6 bits pick the function, the upper half is a byte count, and len is that count in
		// words. The payload follows the four header words.
		func = desc & 63;

		olen = desc >> 16;
		len = olen >> 2;

		int data = 0xFD00_0010;

		if(func == 1) {
			busr(addr, data, len);
		} else if(func == 2) {
			busw(addr, data, len);
			olen = 0;
		} else if(func == 3) {
			memr(addr, data, len);
		} else if(func == 4) {
			memw(addr, data, len);
			olen = 0;
		} else if(func == 6) {
			initAlgorithm();
			if(addr == -1)
				resetCmdFifo(-1);
		} else if(func == 7)
			modifyAlgorithm(data, len);
		else if(func == 8 || func == 9) {

			int port = addr & 0xffff;
			int type = addr >> 16;
			// These are the three words after addr, so they overlap the start of the payload area.
			int route = mdata;
			int dcfg = mdata;
			int delay = mdata;

			if(dcfg != 0)
				setupDelay(dcfg, delay);
			if(func == 8)
				openAlgorithm(port, type, route);
			else
				closeAlgorithm(port, type, route);

		} else if(func == 14) {
			busrwm(addr, data, len);
		} else if(func == 15) {
			memi(data, len);
			olen = 0;
		}

		maddr = 0xFD00_0000;
		// Writes reply with length 0; other functions, unknown ones included, echo olen.
		mdata = 0xAA0000AA | (olen << 8);
	}

	public static void initAlgorithm()
	{

		resetDMA();
		runMode = 0;
		dcfgA = 0;
		dcfgB = 0;

	}

	public static void openAlgorithm(int unit, int insts, int routes)
	{
		awBus(0x100_8008, routes);

	}

	public static void processDelays()
	{
		if(dcfgA != 0)
			processDelay(dcfgA, delayA);
		if(dcfgB != 0)
			processDelay(dcfgB, delayB);
	}

	/**
	 * Bits 8-11 pick the output port, 12-15 the input port, and the low byte is the configuration.
	 * An even output port fills slot A and sets bit 27; an odd one fills slot B. A later call with
	 * the same parity replaces the earlier setting.
	 */
	public static void setupDelay(int dcfg, int delay)
	{
		int i, j, k;

		i = (dcfg >> 8) & 15;
		j = (dcfg >> 12) & 15;
		k = dcfg & 0xFF;

		if((i & 1) == 0) {
			dcfgA = dcfg;
			delayA = delay;
			k |= (1 << 27);
		} else {
			dcfgB = dcfg;
			delayB = delay;
		}

		setupDMAo(i, k, -1);
		setupDMAi(j, k, -1);

	}

	public static void processDelay(int dcfg, int delay)
	{
		int i, j, k, t, l, r;
		int croutes;

		i = (dcfg >> 8) & 15;
		j = (dcfg >> 12) & 15;

		k = 0x1 << (24 + j);

		croutes = arBus(0x100_8000);
		// Nothing is done while route bit 24 + j is already set.
		if((croutes & k) != 0) return;

		l = arMemSync(0xFD80_3F40 + (i << 3));
		r = arMemSync(0xFD80_3F00 + (j << 3));

		// The gap is taken modulo 2^27. For example, l = 100 and r = 2^27 − 5000 give 5100, and
		// with delay 1000 the result 4100 exceeds 4096. r then advances by 4096 while its bit 27
		// is kept.
		t = l - r;
		if(t < 0) t += (1 << 27);

		t = t - delay;

		if(t > 4096) {

			l = r & (1 << 27);

			r = (r + 4096) & ((1 << 27) - 1);
			r = r | l;
			awMem(0xFD80_3F00 + (j << 3) + 4, r);

			awBus(0x100_8008, k);

		}

	}

	public static void processAlgorithm()
	{

	}

	public static void closeAlgorithm(int unit, int insts, int routes)
	{
		awBus(0x100_800C, routes);
		// The whole reset runs only once no route bits remain.
		if(arBus(0x100_8000) == 0) resetDMA();

	}

	public static void modifyAlgorithm(int data, int size)
	{


	}

	protected static void reset()
	{
		resetDMA();
		runMode = 0;
		awMem(0xFD00_0000, 0);
	}

	protected static void resetDMA()
	{
		int i;
		// Input and output entries are 8 bytes each; the 32 shaping entries are 4 bytes each.
		awBus(0x100_8000, -1);
		udelay(20);
		awBus(0x100_8000, -1);

		// setup dma input configuration
		for(i = 0; i < 8; ++i)
			setupDMAi(i, 0, 0);

		// setup dma output configuration
		for(i = 0; i < 8; ++i)
			setupDMAo(i, 0, 0);

		// setup dma traffic shaping
		for(i = 0; i < 32; ++i)
			setupDMAt(i, 0);

		awBus(0x100_8004, 0);

		setupDMAo(2, 2, -1);
		setupDMAo(3, 2, -1);

	}

	static void setupDMAno(int port, int conf, int trfc)
	{
		int base = 0xFD80_3FC0;
		maddr = base + (port << 3);
		mdata = conf;
		mdata = trfc;
	}

	static void setupDMAo(int port, int conf, int trfc)
	{
		int base = 0xFD80_3F40;
		maddr = base + (port << 3);
		mdata = conf;
		mdata = trfc;
	}

	static void setupDMAi(int port, int conf, int trfc)
	{
		int base = 0xFD80_3F00;
		maddr = base + (port << 3);
		mdata = conf;
		mdata = trfc;
	}

	static void setupDMAt(int port, int conf)
	{
		int base = 0xFD80_0000;
		maddr = base + (port << 2);
		mdata = conf;
	}

	protected static int dmaSync(int addr)
	{
		int data;

		maddr = addr;
		data = mdata;
		// Returns the first word at addr minus the word after it.
		data -= mdata;

		return data;

	}

	public static int wait4route(int mask)
	{
		// The first 257 polls run back to back, then each waits 10 µs. It returns the poll count,
		// or on timeout writes mask to 0x100_800C and returns -1.
		for(int i = 0; i < 4080; i++) {

			if((arBus(0x100_8000) & mask) == 0) return i;

			if(i > 256) udelay(10);

		}

		awBus(0x100_800C, mask);
		return -1;
	}

}
