package nxm.ice.stub;

// Example: the host's part for the firmware image IceGPS on the Card stand-in (NMEA text at bus
// 0x20000, the status at bus 0x10000, then an LYT line with time 000000 that the image skips).

public class HostGPS {
	static final String NMEA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
		+ "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n"
		+ "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75\r\n"
		+ "$GPLYT,123456,150324,x,2307,345600.5*00\r\n$GPLYS*00\r\n";
	static final String ZERO = "$GPLYT,000000,160324,x,2307,345600.5*00\r\n$GPLYS*00\r\n";

	/** words: memory 0x50-0x68 (lat lon alt dop nos week sow), irb: memory 0x10-0x18 (year doy sod). */
	public record Result(int[] words, int[] irb, int m104, int[] irb0) {}

	static int[] words(Card c, int a, int n) {
		int[] w = new int[n];
		for (int i = 0; i < n; i++) w[i] = c.mem(a + 4 * i);
		return w;
	}

	static void text(Card c, String s) {
		for (int i = 0; i <= s.length(); i++) c.setBus(0x20000 + i, i < s.length() ? s.charAt(i) : 0);
		c.setBus(0x10000, 3 << 28);
		c.waitFor(() -> c.mem(0x100) == 2, "NMEA");
		c.setBus(0x10000, 0);
		c.waitFor(() -> c.mem(0x100) == 0, "status 0");
	}

	public static Result run() {
		Card c = new Card();
		c.mem(8, 0x02000000);
		c.start("IceGPS", "run");
		try {
			text(c, NMEA);
			int[] w = words(c, 0x50, 7), irb = words(c, 0x10, 3);
			int m104 = c.mem(0x104);
			text(c, ZERO);
			return new Result(w, irb, m104, words(c, 0x10, 3));
		} finally { c.stop(); }
	}

	public static void main(String[] a) {
		Result r = run();
		int[] w = r.words(), i = r.irb(), z = r.irb0();
		System.out.printf("lat %d lon %d alt %d dop %d nos %d week %d sow %d; IRB year %d doy %d sod %d; 0x104=0x%08X%n",
			w[0], w[1], w[2], w[3], w[4], w[5], w[6], i[0], i[1], i[2], r.m104());
		System.out.printf("LYT 000000: IRB year %d doy %d sod %d%n", z[0], z[1], z[2]);
	}
}
