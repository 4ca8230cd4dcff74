package nxm.ice.stub;

// Example: the host's part for the firmware image IceNIO on the Card stand-in (an IPKT request on
// channel 0, then an op word without 0x1CE that the image counts as bad).

public class HostNIO {
	public record Result(int ipkt, int arg, int status, int badArg, int bad) {}

	public static Result run() {
		Card c = new Card();
		// channel 0 FIFO at bus 0x8, then the interrupt word at bus 0x04 (0x40: H2C, 0x100: channel 0)
		c.queue(0x8, 0x1CE10000, 0);
		c.queue(0x04, 0x140);
		c.start("IceNIO", "run");
		try {
			c.waitFor(() -> c.mem(0x20) == 1000, "IPKT");
			int ipkt = c.mem(0x20), arg = c.mem(0xC);
			c.queue(0x8, 0x12340000);
			c.queue(0x04, 0x140);
			c.waitFor(() -> c.mem(0x1C) == 1, "bad op");
			return new Result(ipkt, arg, c.mem(0x14), c.mem(0x18), c.mem(0x1C));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("IPKT: 0x20=%d 0xC=0x%X; bad op: 0x14=0x%X 0x18=0x%X 0x1C=%d%n", r.ipkt(), r.arg(), r.status(), r.badArg(), r.bad());
	}
}
