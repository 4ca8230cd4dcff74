package nxm.ice.stub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Each firmware image on the Card stand-in, driven by its example's host part (JOBS.md section 10). */
@Timeout(20)
class FirmwareTest {
	@Test void pic8() {
		HostPIC8.Result r = HostPIC8.run();
		assertEquals(0x1234, r.op2());
		assertTrue(r.beat() > 0);
		assertEquals(0xAA0000AA, r.func4());
		assertEquals(List.of(0xA1, 0xB2), List.of(r.m4000(), r.m4004()));
		assertEquals(0xAA0008AA, r.func3());
		assertEquals(List.of(0xA1, 0xB2), List.of(r.d0(), r.d1()));
		assertEquals(0x54000000, r.ignored());
		assertEquals(0, r.m4100());
		assertEquals(49152, r.received());
		assertTrue(r.ramp());
		assertEquals(3, r.hcycle());
		assertEquals(0, r.miss());
		fifoToDram("IcePIC8");
	}

	/** rfifo of 20 words to memory above 0x100000: one 16-word block, then the last 4. */
	static void fifoToDram(String image) {
		Card c = new Card();
		c.queue(0x2000000, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20);
		c.call(image, "rfifo", 0x100000, 20);
		for (int i = 0; i < 20; i++) assertEquals(i + 1, c.mem(0x100000 + 4 * i));
		c.stop();
	}

	@Test void pic7() {
		HostPIC7.Result r = HostPIC7.run();
		assertEquals(0x77, r.op2());
		assertEquals(0x54000000, r.ignored());
		assertEquals(0, r.m4100());
		fifoToDram("IcePIC7");
	}

	@Test void pm() {
		HostPM.Result r = HostPM.run();
		assertEquals(List.of(0x11111111, 0x22222222), r.bus5000());
		assertEquals(List.of(0x1CE30002, 0x22222222), r.reply());
		assertTrue(r.beat0() > 0x1CE0123 && r.beat1() > r.beat0());
		assertEquals(0xAA0000AA, r.open());
		assertEquals(List.of(0x20000), r.route());
		assertEquals(1, r.slots());
		assertEquals(0x12345678, r.dropped());
	}

	@Test void v6m() {
		HostAlg.Result r = HostAlg.run("IceV6M", 0);
		assertEquals(List.of(0x20000, 0xF0, 2), List.of(r.route(), r.ints(), r.openMode()));
		assertEquals(List.of(0x20000, 2), List.of(r.stop(), r.closeMode()));
		assertTrue(r.reset());
		assertEquals(List.of(0, 0), List.of(r.stages(), r.initMode()));
	}

	@Test void k8m() {
		HostAlg.Result r = HostAlg.run("IceK8M", 3);
		assertEquals(List.of(0x20000, 0xF3, 2), List.of(r.route(), r.ints(), r.openMode()));
		assertEquals(0, r.closeMode());
	}

	@Test void k8p() {
		HostAlg.Result r = HostAlg.run("IceK8P", 0);
		assertEquals(List.of(0x20000, 0xF0, 2), List.of(r.route(), r.ints(), r.openMode()));
		assertTrue(r.routeFirst());
		assertEquals(2, r.closeMode());
	}

	@Test void iom() {
		HostIOM.Result r = HostIOM.run();
		assertEquals(List.of(0, 0xCAFE, 0xCAFE), List.of(r.cmd(), r.bus1234(), r.ret()));
		assertTrue(r.beat() > 0x1CE00000);
		assertEquals(-9, r.bad());
	}

	@Test void gps() {
		HostGPS.Result r = HostGPS.run();
		assertArrayEquals(new int[] { 4807038, 1131000, 5454, 2, 8, 2307, 3456005 }, r.words());
		assertArrayEquals(new int[] { 24, 75, 45296 }, r.irb());
		assertEquals(0x09032008, r.m104());
		assertArrayEquals(r.irb(), r.irb0());
	}

	@Test void nio() {
		HostNIO.Result r = HostNIO.run();
		assertEquals(List.of(1000, 0x1CE10000), List.of(r.ipkt(), r.arg()));
		assertEquals(List.of(0x1CE00140, 0x12340000, 1), List.of(r.status(), r.badArg(), r.bad()));
	}

	@Test void nvm() {
		HostNVM.Result r = HostNVM.run();
		assertEquals(List.of(1, 0), List.of(r.csts(), r.admx0()));
		assertEquals(List.of(0x1234, 0, 0, 0x10007), r.resp());
		assertEquals(1, r.admx());
		assertArrayEquals(new int[] { 0x1234, 0, 0, 0x10007 }, r.cq());
		assertEquals(List.of(1, 1), List.of(r.respAfter(), r.admxAfter()));
		assertEquals(0, r.cstsOff());
	}

	@Test void nvme() {
		HostNVME.Result r = HostNVME.run();
		assertEquals(List.of(0xABCD0001, 0x12345, 0x1CE00000), List.of(r.m800(), r.m8e0(), r.mbx()));
		assertTrue(r.beat() > 0x1CE00000);
		assertEquals(List.of(0xABCD0001, 0x1CE00000), List.of(r.m800after(), r.mbxAfter()));
	}

	@Test void mc() {
		HostMC.Result r = HostMC.run();
		assertEquals(0x20000, r.route());
		assertEquals(List.of("a1008008", "a1008008", "w1008008=20000"), r.trace());
	}
}
