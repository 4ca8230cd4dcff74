/*
 * Sends one UDP datagram between two NetIO ends on loopback, using its Java UDP path. Each end's
 * URL names its own address first and the peer's after the slash, so rx and tx name each other's
 * ports crosswise. A local host name that cannot be resolved makes open return -1.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** NetIO on loopback through its Java UDP path (the native library is absent). */
class NetIOTest {

    /**
     * The socket is closed again before the port is used, so the port is only likely to be free.
     */
    static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0)) { return s.getLocalPort(); }
    }

    @Test
    void sendAndReceiveOnLoopback() throws Exception {
        int a = freePort(), b = freePort();
        NetIO rx = new NetIO(true), tx = new NetIO(true);
        assertEquals(1, rx.open("udp:127.0.0.1:" + a + "/127.0.0.1:" + b, 0, NetIO.INPUT));
        assertEquals(1, tx.open("udp:127.0.0.1:" + b + "/127.0.0.1:" + a, 0, NetIO.OUTPUT));
        byte[] buf = new byte[64];
        // an input with nothing to read times out (it used to block)
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(2), () -> rx.recv(0, buf, 0, 64, 0)));
        assertEquals(9, tx.send(0, "hello-ice".getBytes(), 0, 9, 0));
        int n = 0;
        // The datagram may arrive after a delay, so recv is polled up to 1000 times until it
        // returns a nonzero count.
        for (int i = 0; i < 1000 && n == 0; i++) n = rx.recv(0, buf, 0, 64, 0);
        assertEquals(9, n);
        assertEquals("hello-ice", new String(buf, 0, 9));
        rx.close();
        tx.close();
    }

    @Test
    void unresolvedLocalHostFails() {
        // A .invalid host name never resolves, so open returns -1 before any socket is used.
        assertEquals(-1, new NetIO(false).open("udp:nosuchhost.invalid:5001/127.0.0.1:5002", 0, NetIO.INPUT));
    }
}
