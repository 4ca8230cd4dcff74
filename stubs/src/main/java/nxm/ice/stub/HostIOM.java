package nxm.ice.stub;

// Example: the host's part for the firmware image IceIOM on the Card stand-in (a command list at
// CFG_BUF with its word count in CFG_CMD, and a list with an unknown code).

public class HostIOM {
	static final int CFG_CMD = 0xFD000400, CFG_RET = 0xFD000408, CFG_BUF = 0xFD000410;

	public record Result(int cmd, int bus1234, int ret, int beat, int bad) {}

	public static Result run() {
		Card c = new Card().start("IceIOM", "run");
		try {
			c.pass(2);
			// write bus 0x1234 = 0xCAFE, then read it back
			int[] l = { 0x123402, 0xCAFE, 0x123401 };
			for (int i = 0; i < l.length; i++) c.mem(CFG_BUF + 4 * i, l[i]);
			c.mem(CFG_CMD, l.length);
			c.waitFor(() -> c.mem(CFG_CMD) == 0, "command list");
			int cmd = c.mem(CFG_CMD), beat = c.mem(Card.HBT);
			// code 0xF is unknown
			c.mem(CFG_BUF, 0xF);
			c.mem(CFG_CMD, 1);
			c.waitFor(() -> c.mem(CFG_CMD) != 1, "bad list");
			return new Result(cmd, c.bus(0x1234), c.mem(CFG_RET), beat, c.mem(CFG_CMD));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("list: CFG_CMD=%d bus 0x1234=0x%X CFG_RET=0x%X heartbeat 0x%X; unknown code: CFG_CMD=%d%n",
			r.cmd(), r.bus1234(), r.ret(), r.beat(), r.bad());
	}
}
