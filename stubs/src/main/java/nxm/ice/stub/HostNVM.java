package nxm.ice.stub;

// Example: the host's part for IceNVM (NVMe target emulation) on the Card stand-in: enable, an
// identify-class admin entry (opcode 0x09) through the doorbell, an unsupported opcode (0x02), then
// disable. processNVM has no loop of its own, so the host calls it.

import java.util.List;

public class HostNVM {
	static final long SQ = 0x20000000L, CQ = 0x20001000L;

	public record Result(int csts, int admx0, List<Integer> resp, int admx, int[] cq, int respAfter, int admxAfter, int cstsOff) {}

	static void nvm(Card c) { c.call("IceNVM", "processNVM"); }

	public static Result run() {
		Card c = new Card();
		try {
			c.writes(0x02008200);
			c.setBus(0x02008014, 1);
			nvm(c);
			int csts = c.bus(0x0200801C), admx0 = c.bus(0x0200805C);
			c.setBus(0x02008028, (int) SQ); c.setBus(0x0200802C, 0);
			c.setBus(0x02008030, (int) CQ); c.setBus(0x02008034, 0);
			c.host(SQ, (7 << 16) | 0x09);
			c.host(SQ + 0x2C, 0x1234);
			c.setBus(0x02009000, 1);
			nvm(c);
			List<Integer> resp = List.of(c.bus(0x02008200), c.bus(0x02008204), c.bus(0x02008208), c.bus(0x0200820C));
			int admx = c.bus(0x0200805C);
			int[] cq = { c.host(CQ), c.host(CQ + 4), c.host(CQ + 8), c.host(CQ + 12) };
			// opcode 0x02 is not supported
			c.host(SQ + 64, (8 << 16) | 0x02);
			c.setBus(0x02009000, 2);
			nvm(c);
			int after = c.writes(0x02008200).size(), admx2 = c.bus(0x0200805C);
			c.setBus(0x02008014, 0);
			nvm(c);
			return new Result(csts, admx0, resp, admx, cq, after, admx2, c.bus(0x0200801C));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("enable: CSTS=%d admx=%d; doorbell 1: response %s admx=%d host CQ %s%n", r.csts(), r.admx0(),
			HostPM.hex(r.resp()), r.admx(), HostPM.hex(java.util.Arrays.stream(r.cq()).boxed().toList()));
		System.out.printf("opcode 0x02: responses written %d time(s) in all, admx=%d; CC=0: CSTS=%d%n", r.respAfter(), r.admxAfter(), r.cstsOff());
	}
}
