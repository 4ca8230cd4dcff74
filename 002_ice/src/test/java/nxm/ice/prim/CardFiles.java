package nxm.ice.prim;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import nxm.ice.lib.DevIce;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/** Test data for the card jobs: data files (512-byte header, little-endian) and the stand-in check. */
public class CardFiles {

  /** Writes NAME.tmp of type 1000 with format fmt (e.g. "SI", "CI") holding data. */
  public static void mk(File name, String fmt, byte[] data, double xdelta) throws Exception {
    // The header is 512 bytes, little-endian, zero everywhere it is not set below.
    ByteBuffer h=ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    h.put("    EEEIEEEI".getBytes());
    // The double at 32 is 512, the offset where the data is copied below, and the double at 40 is
    // the data length in bytes.
    h.putDouble(32,512).putDouble(40,data.length).putInt(48,1000).putDouble(264,xdelta);
    // fmt must have at least two characters, or charAt throws.
    h.put(52,(byte)fmt.charAt(0)).put(53,(byte)fmt.charAt(1));
    // copyOf grows the header to the full file length; the data then goes in at byte 512.
    byte[] b=Arrays.copyOf(h.array(),512+data.length);
    System.arraycopy(data,0,b,512,data.length);
    // The file is always NAME.tmp, so callers pass the name without an extension.
    Files.write(new File(name+".tmp").toPath(),b);
  }

  /** int16 values 0..n-1 (little-endian). */
  public static byte[] ramp(int n) {
    ByteBuffer b=ByteBuffer.allocate(2*n).order(ByteOrder.LITTLE_ENDIAN);
    // (short) wraps values past 32767, so n above 32768 does not give a plain ramp.
    for (int i=0; i<n; i++) b.putShort((short)i);
    return b.array();
  }

  /**
   * A fixed seed gives the same bytes on every run, so a failure repeats.
   */
  public static byte[] random(int n, long seed) {
    byte[] b=new byte[n];
    new java.util.Random(seed).nextBytes(b);
    return b;
  }

  public static byte[] read(File f, int skip) throws Exception {
    byte[] b=Files.readAllBytes(f.toPath());
    // skip must not exceed the file length, or copyOfRange throws.
    return Arrays.copyOfRange(b,skip,b.length);
  }

  /** A context whose AUX table maps ramd: and ice: in dir to the card memory. */
  public static Midas context(File dir) {
    Midas M=new Midas();
    ((Table)M.results.get("AUX")).put("RAMD","ramd:"+dir+"/,ram0,100000000,4000000");
    ((Table)M.results.get("AUX")).put("ICE","ice:"+dir+"/,ram0,100000000,4000000");
    return M;
  }

  /** True when the stand-in library DevIce is on java.library.path. */
  public static boolean card() {
    // Throwable is caught so that a missing native library turns into false and the tests are
    // skipped, not failed.
    try { return DevIce.load(); } catch (Throwable e) { return false; }
  }
}
