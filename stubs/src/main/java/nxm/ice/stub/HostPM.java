package nxm.ice.stub;

// Example: the host's part for the firmware image IcePM on the Card stand-in (command FIFO write
// and read, an open message, and a FIFO word the image drops).

import java.util.List;

public class HostPM {
	public record Result(List<Integer> bus5000, List<Integer> reply, int beat0, int beat1, int open, List<Integer> route,
		int slots, int dropped) {}

	public static Result run() {
		Card c = new Card();
		c.cmdFifo(0x4020008, 0x4020000, 0x4020010);
		c.writes(0x5000);
		c.writes(0x4020010);
		c.writes(Card.RSET);
		c.start("IcePM", "run");
		try {
			c.pass(2);
			c.push(0x1CE10004, 0x5000, 8, 0x11111111, 0x22222222);
			c.waitFor(() -> c.writes(0x5000).size() == 2, "FIFO write");
			c.push(0x1CE20002, 0x5000);
			c.waitFor(() -> c.writes(0x4020010).size() == 2, "FIFO reply");
			int b0 = c.mem(Card.HBT);
			c.pass(1);
			int b1 = c.mem(Card.HBT);
			// func 8 (open) of port 1, type 1, route 0x20000, no delay
			int open = c.message(0x55000000, 0, 8, 0x10001, 0x20000, 0, 0);
			// a word without 0x1CE in its top 12 bits
			c.push(0x12345678);
			c.waitFor(() -> c.mem(0x308) == 0x12345678, "dropped word");
			return new Result(c.writes(0x5000), c.writes(0x4020010), b0, b1, open, c.writes(Card.RSET), c.mem(0x304), c.mem(0x308));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("FIFO: bus 0x5000 written %s, reply FIFO %s%n", hex(r.bus5000()), hex(r.reply()));
		System.out.printf("heartbeat: 0x%X then 0x%X%n", r.beat0(), r.beat1());
		System.out.printf("open: reply 0x%08X, bus 0x01008008 written %s%n", r.open(), hex(r.route()));
		System.out.printf("dropped: 0x304=%d 0x308=0x%08X%n", r.slots(), r.dropped());
	}

	static String hex(List<Integer> l) {
		StringBuilder s = new StringBuilder("[");
		for (int v : l) s.append(s.length() > 1 ? ", " : "").append(String.format("0x%X", v));
		return s.append("]").toString();
	}
}
