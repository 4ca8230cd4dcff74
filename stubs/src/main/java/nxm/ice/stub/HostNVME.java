package nxm.ice.stub;

// Example: the host's part for the firmware image IceNVME on the Card stand-in (the debug mailbox
// at memory 0x18: code 1 dumps DBUF and DCMD to 0x800.., code 0x50 is unused).

public class HostNVME {
	public record Result(int m800, int m8e0, int mbx, int beat, int m800after, int mbxAfter) {}

	public static Result run() {
		Card c = new Card().start("IceNVME", "run");
		try {
			c.waitFor(() -> c.mem(0x18) == 0x1CE00000, "start");
			c.pass(2);
			c.mem(0x800000, 0xABCD0001);
			c.setBus(0x14000, 0x12345);
			c.mem(0x18, 0x1CE00001);
			c.waitFor(() -> c.mem(0x18) == 0x1CE00000, "dump");
			int m800 = c.mem(0x800), m8e0 = c.mem(0x8E0), mbx = c.mem(0x18), beat = c.mem(Card.HBT);
			c.mem(0x800000, 0x5555);
			c.mem(0x18, 0x1CE00050);
			c.waitFor(() -> c.mem(0x18) == 0x1CE00000, "code 0x50");
			return new Result(m800, m8e0, mbx, beat, c.mem(0x800), c.mem(0x18));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("code 1: 0x800=0x%X 0x8E0=0x%X 0x18=0x%X heartbeat 0x%X; code 0x50: 0x800=0x%X 0x18=0x%X%n",
			r.m800(), r.m8e0(), r.mbx(), r.beat(), r.m800after(), r.mbxAfter());
	}
}
