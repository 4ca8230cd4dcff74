package nxm.ice.stub;

// Example: the host's part for the PM variants IceV6M, IceK8M and IceK8P on the Card stand-in. IcePM.run
// calls IcePM's own hooks, so openAlgorithm, closeAlgorithm and initAlgorithm are called directly.

import java.util.List;

public class HostAlg {
	public record Result(int route, int ints, int openMode, boolean routeFirst, int stop, int closeMode, boolean reset,
		int stages, int initMode) {}

	/** image: IceV6M, IceK8M or IceK8P; csr: what bus 0x01008004 reads. */
	public static Result run(String image, int csr) {
		Card c = new Card();
		try {
			c.setBus(0x1008004, csr);
			c.mem(0x480, 3);
			c.trace(true);
			c.call(image, "openAlgorithm", 1, 1, 0x20000);
			List<String> t = c.trace(true);
			int om = c.get(image, "runMode"), route = c.bus(0x1008008), ints = c.bus(0x1008004);
			boolean first = t.indexOf("w1008008=20000") < t.indexOf(String.format("w1008004=%x", ints));
			c.call(image, "closeAlgorithm", 1, 1, 0x20000);
			t = c.trace(false);
			int cm = c.get(image, "runMode");
			c.call(image, "initAlgorithm");
			return new Result(route, ints, om, first, c.bus(0x100800C), cm,
				t.contains("w1008000=ffffffff"), c.mem(0x480), c.get(image, "runMode"));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		for (String im : new String[] { "IceV6M", "IceK8M", "IceK8P" }) {
			Result r = run(im, im.equals("IceK8M") ? 3 : 0);
			System.out.printf("%s open: 0x01008008=0x%X 0x01008004=0x%X (route first %b) runMode %d; close: 0x0100800C=0x%X runMode %d DMA reset %b; init: stages %d runMode %d%n",
				im, r.route(), r.ints(), r.routeFirst(), r.openMode(), r.stop(), r.closeMode(), r.reset(), r.stages(), r.initMode());
		}
	}
}
