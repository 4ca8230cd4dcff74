/*
 * Runs ICECOPY command lines through the shell in a context whose AUX table maps ramd: and ice: to
 * card memory under the temporary directory, and compares the bytes written with the input. Setup
 * skips each test unless the DevIce library loads. It then writes a 1024-sample SI ramp, 2048 data
 * bytes after a 512-byte header, which most tests copy. Detached outputs are read from offset 0 of
 * NAME.det, and attached ones from NAME.tmp past its header.
 */
package nxm.ice.prim;

import static nxm.ice.prim.CardFiles.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** ICECOPY jobs (JOBS.md section 6), run through the shell on the card stand-in. */
public class IcecopyTest {
  @TempDir File dir;
  Midas M;
  File ramp;

  @BeforeEach
  void setUp() throws Exception {
    assumeTrue(card(), "stand-in library DevIce not built (stubs/native)");
    M=context(dir);
    ramp=new File(dir,"ramp");
    mk(ramp,"SI",ramp(1024),1e-3);
  }

  int run(String line) { return Shell.execute(M,line); }

  @Test
  public void copiesDetachedAndAttached() throws Exception {
    // Without /ATTACH the data lands in copy.det, which holds exactly the 2048 ramp bytes and no
    // header.
    assertEquals(9, run("icecopy IN="+ramp+" OUT="+dir+"/copy"));
    assertArrayEquals(ramp(1024), read(new File(dir,"copy.det"),0));
    assertEquals(9, run("icecopy IN="+ramp+" OUT="+dir+"/att /ATTACH"));
    assertFalse(new File(dir,"att.det").exists());
    assertArrayEquals(ramp(1024), read(new File(dir,"att.tmp"),512));
  }

  @Test
  public void replays() throws Exception {
    assertEquals(9, run("icecopy IN="+ramp+" OUT="+dir+"/rep /REPLAY=3"));
    byte[] r=ramp(1024), b=read(new File(dir,"rep.det"),0);
    // Three passes of 1024 two-byte samples give 6144 bytes, and each 2048-byte slice must equal
    // the ramp.
    assertEquals(6144, b.length);
    for (int i=0; i<3; i++) assertArrayEquals(r, Arrays.copyOfRange(b,2048*i,2048*(i+1)));
  }

  @Test
  public void takesTimeWindowOnEveryPass() throws Exception {
    // With xdelta 1e-3, TOP=0.1 starts at sample 100 and DUR=0.2 spans 200 samples, so each pass
    // is bytes 200 to 599 of the ramp, and two passes give 800 bytes.
    assertEquals(9, run("icecopy IN="+ramp+" OUT="+dir+"/top /TOP=0.1 /DUR=0.2 /REPLAY=2"));
    byte[] w=Arrays.copyOfRange(ramp(1024),200,600), b=read(new File(dir,"top.det"),0);
    assertEquals(800, b.length);
    assertArrayEquals(w, Arrays.copyOfRange(b,0,400));
    assertArrayEquals(w, Arrays.copyOfRange(b,400,800));
  }

  @Test
  public void unpacks12Bit() throws Exception {
    // The 1536 packed bytes are 512 three-byte groups, each unpacked into four output bytes, hence
    // 2048.
    byte[] p=random(1536,3);
    mk(new File(dir,"pk"),"SB",p,1e-3);
    assertEquals(9, run("icecopy IN="+dir+"/pk OUT="+dir+"/unp /UNPACK=12"));
    byte[] b=read(new File(dir,"unp.det"),0);
    assertEquals(2048, b.length);
    for (int g=0; g<512; g++) {
      int b0=p[3*g]&0xFF, b1=p[3*g+1]&0xFF;
      // Worked case: for group bytes 0xAB, 0xCD, 0xEF the expected output is 0xB0, 0xBC, 0xC0,
      // 0xEF, because the casts keep only the low eight bits of each shifted value.
      assertArrayEquals(new byte[]{(byte)(b0<<4),(byte)((b0<<4)|(b1>>4)),(byte)(b1&0xF0),p[3*g+2]},
                        Arrays.copyOfRange(b,4*g,4*g+4), "group "+g);
    }
  }

  @Test
  public void copiesIntoRamDiskAndBack() throws Exception {
    assertEquals(9, run("icecopy IN="+ramp+" OUT=ramd:"+dir+"/copy.det"));
    byte[] det=read(new File(dir,"copy.det"),0);
    // Copying into ramd: leaves only a 16-byte file on disk, whose little-endian long at offset 8
    // must be 8192. The data are then copied back out of card memory and must match the ramp.
    assertEquals(16, det.length);
    assertEquals(8192, java.nio.ByteBuffer.wrap(det).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong(8));
    assertEquals(9, run("icecopy IN=ramd:"+dir+"/copy.det OUT="+dir+"/back"));
    assertArrayEquals(ramp(1024), read(new File(dir,"back.det"),0));
  }

  @Test
  public void writesArchive() throws Exception {
    assertEquals(9, run("icecopy IN="+ramp+" OUT="+dir+"/arc /ARCH=_a"));
    // Exactly one file may start with arc and end with _1.
    File[] f=dir.listFiles((d,n) -> n.startsWith("arc") && n.endsWith("_1"));
    assertEquals(1, f.length);
    assertArrayEquals(ramp(1024), read(f[0],512+64));             // header, one packet header, data
  }
}
