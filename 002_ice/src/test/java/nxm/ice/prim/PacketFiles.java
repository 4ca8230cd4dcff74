package nxm.ice.prim;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** Test data for the packet primitives: type-1000 files written byte by byte, and shell runs. */
class PacketFiles {

    /** Writes name.tmp: the 512-byte header (format fmt, type 1000, xdelta) and the data bytes. */
    static void write(Path name, String fmt, double xdelta, byte[] data) throws Exception {
        ByteBuffer h = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        h.put(0, "BLUEEEEIEEEI".getBytes());
        h.putDouble(32, 512).putDouble(40, data.length).putInt(48, 1000).put(52, (byte) fmt.charAt(0)).put(53, (byte) fmt.charAt(1));
        h.putDouble(264, xdelta);
        Files.write(Path.of(name + ".tmp"), ByteBuffer.allocate(512 + data.length).put(h.array()).put(data).array());
    }

    static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    /** Data bytes of name.tmp. */
    static ByteBuffer data(Path name) throws Exception {
        byte[] b = Files.readAllBytes(Path.of(name + ".tmp"));
        return ByteBuffer.wrap(b, 512, b.length - 512).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Runs one command line; returns its status and what it printed. */
    static Object[] run(Midas M, String line) {
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true));
        try {
            int stat = Shell.execute(M, line);
            return new Object[] {stat, b.toString()};
        } finally {
            System.setOut(out);
        }
    }
}
