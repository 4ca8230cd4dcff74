package nxm.ice.stub;

// Example: the host's part for the fragment IceMC on the Card stand-in: openAlgorithmX(1,1,0x20000).

import java.util.List;

public class HostMC {
	public record Result(int route, List<String> trace) {}

	public static Result run() {
		Card c = new Card();
		try {
			c.trace(true);
			c.call("IceMC", "openAlgorithmX", 1, 1, 0x20000);
			return new Result(c.bus(0x1008008), c.trace(false));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		System.out.printf("bus 0x01008008=0x%X, port accesses %s%n", r.route(), r.trace());
	}
}
