package nxm.ice.stub;

// Example: the host's part for the firmware image IcePIC7 on the Card stand-in (mailbox op 1 and
// op 2, and a message the image ignores).

public class HostPIC7 {
	public record Result(int op2, int ignored, int m4100) {}

	public static Result run() {
		Card c = new Card().start("IcePIC7", "run");
		try {
			c.pass(2);
			c.mailbox(1, 0x3000 >> 2, 0x77, 0);
			int op2 = c.mailbox(2, 0x3000 >> 2, 0, 0);
			// top byte 0x54: not a message
			c.post(0x54000000, 0, 4 | (4 << 16), 0x4100, 0xC3);
			c.pass(1000);
			return new Result(op2, c.mem(Card.MSG), c.mem(0x4100));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("mailbox: op 1 0x77 at 0x3000, op 2 -> 0x%x%n", r.op2());
		System.out.printf("ignored: 0x54000000 stays 0x%08X, 0x4100=0x%X%n", r.ignored(), r.m4100());
	}
}
