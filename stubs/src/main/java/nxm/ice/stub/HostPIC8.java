package nxm.ice.stub;

// Example: the host's part for the firmware image IcePIC8 on the Card stand-in (mailbox, message
// area, one output DMA through the queue, and a message the image ignores).

import java.util.List;

public class HostPIC8 {
	public record Result(int op2, int beat, int func4, int m4000, int m4004, int func3, int d0, int d1,
		int ignored, int m4100, int received, boolean ramp, int hcycle, int miss) {}

	public static Result run() {
		Card c = new Card().start("IcePIC8", "run");
		try {
			c.pass(2);
			// mailbox: op 1 writes 0x1234 at 0x3000, op 2 reads it back, then the heartbeat
			c.mailbox(1, 0x3000 >> 2, 0x1234, 0);
			int op2 = c.mailbox(2, 0x3000 >> 2, 0, 0);
			int beat = c.mailbox(2, Card.HBT >> 2, 0, 0);
			// message area: func 4 writes 2 words to memory 0x4000, func 3 reads them back
			int f4 = c.message(0x55000000, 0, 4 | (8 << 16), 0x4000, 0xA1, 0xB2);
			int f3 = c.message(0x55000000, 0, 3 | (8 << 16), 0x4000, 0, 0);
			int d0 = c.mem(0xFD000010), d1 = c.mem(0xFD000014);
			// top byte 0x54: not a message
			c.post(0x54000000, 0, 4 | (4 << 16), 0x4100, 0xC3);
			c.pass(1000);
			int ign = c.mem(Card.MSG);
			// output DMA: host ring of 16384 ramp words at 0x10000000, card ring of 16384 words at
			// word address 0x100000, port 1 playing it; the host stops the entry when hcycle is 3
			int stk = 0xFD01C000, wb = stk + 0x100, ring = 0x100000, words = 16384;
			for (int i = 0; i < words; i++) c.host(0x10000000L + 4 * i, i);
			int[] f = { 0x10000000 >> 6, 1024, 0x10000000 >> 6, 0, ring, words, ring, 0, 0, 1, -2 };
			String[] n = { "haddr", "hsize", "hindex", "hcycle", "caddr", "csize", "cindex", "ccycle", "stat", "dir", "todo" };
			for (int i = 0; i < n.length; i++) c.mem(stk + c.offset("DMAStruct", n[i]), f[i]);
			c.mem(stk + c.offset("DMAStruct", "mcsr"), 0x1010);
			c.mem(stk + c.offset("DMAStruct", "enb"), 1);
			c.mem(stk + c.offset("DMAStruct", "port"), 1);
			c.mem(stk + c.offset("DMAStruct", "hxfer"), 64);
			c.mem(stk + c.offset("DMAStruct", "cindp"), wb >> 2);
			int hc = stk + c.offset("DMAStruct", "hcycle"), todo = stk + c.offset("DMAStruct", "todo");
			c.onWrite(hc, v -> { if (v == 3) c.mem(todo, 0); });
			c.outPort(ring << 2, words, wb, 1, 256);
			c.mem(0xFD01FE04, 0);
			c.mem(0xFD01FE00, stk >> 2);
			c.waitFor(() -> c.mem(hc) == 3 && c.mem(stk + c.offset("DMAStruct", "stat")) == 0, "DMA stop");
			c.drain();
			List<Integer> r = c.received();
			boolean ramp = true;
			for (int i = 0; i < r.size(); i++) ramp &= r.get(i) == i % words;
			return new Result(op2, beat, f4, c.mem(0x4000), c.mem(0x4004), f3, d0, d1, ign, c.mem(0x4100),
				r.size(), ramp, c.mem(hc), c.mem(stk + c.offset("DMAStruct", "miss")));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("mailbox: op 2 at 0x3000 -> 0x%x, op 2 at 0xFD00FFFC -> %d%n", r.op2(), r.beat());
		System.out.printf("message: func 4 -> 0x%08X (0x4000=0x%X 0x4004=0x%X), func 3 -> 0x%08X (0x%X 0x%X)%n",
			r.func4(), r.m4000(), r.m4004(), r.func3(), r.d0(), r.d1());
		System.out.printf("ignored: 0x54000000 stays 0x%08X, 0x4100=0x%X%n", r.ignored(), r.m4100());
		System.out.printf("DMA: port received %d words, ramp %b, hcycle %d, miss %d%n", r.received(), r.ramp(), r.hcycle(), r.miss());
	}
}
