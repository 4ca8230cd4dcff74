/*
 * Tests DevIce without the native library by way of JDev, whose mapMem only records the window. It
 * covers size encodings, sub-maps, time-code metrics, 12-bit unpacking and MDevIce name aliases.
 * The last test runs only when DevIce.load succeeds. It opens a card with a CAPTURE file, sets
 * keys and flash, runs one DMA and checks the time code and the captured bytes.
 */
package nxm.ice.lib;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Args;

/** DevIce's pure-Java part, and the card through MDevIce on the stand-in library (stubs/native). */
public class DevIceTest {

  /** A DevIce whose mapMem only records the window, so maps work without the library. */
  static class JDev extends DevIce {
    int maps;
    /**
     * The virtual address is 0x10000 plus the map offset, so tests can see which window was
     * mapped; maps counts the calls.
     */
    public int mapMem(DmaMap map, int size, int flags) { maps++; map.vaddr=0x10000+map.offset; return 0; }
  }

  /**
   * Any failure to load, including a linkage error, makes the card test skip instead of fail.
   */
  static boolean lib() {
    try { return DevIce.load(); } catch (Throwable e) { return false; }
  }

  @Test
  public void sizeEncodings() {
    DevIce d=new JDev();
    // Sizes of 32 bits or more use a separate encoding that phys2long turns back into the same
    // 0x100000000.
    assertEquals(0x08000001, d.long2phys(0x100000000L));
    assertEquals(0x100000000L, d.phys2long(0x08000001));
    // Small sizes are rounded down, so 0x1003 becomes 0x1000. 0x400 words convert to 0x1000, which
    // is 4 bytes a word.
    assertEquals(0x1000, d.long2phys(0x1003));
    assertEquals(0x1000, d.word2phys(0x400));
    assertEquals(0x400, d.phys2word(0x1000));
  }

  @Test
  public void subMapsAndWindows() {
    JDev d=new JDev();
    DevIce.DmaMap m=d.getMap();
    m.bytes=1000;
    // Channel 2 of 3 on 1000 bytes gets 1000/3 = 333 bytes at offset 2*333 = 666.
    DevIce.DmaMap s=m.getSubMap(2,3);
    assertEquals(333, s.bytes);
    assertEquals(666, s.offset);
    assertEquals(1000, m.getSubMap(0,0).bytes);      // 0 channels count as 1
    s.dev=d;
    // The second request for the same window reuses the first mapping, so mapMem runs only once.
    long a1=s.getVirtualAddress(700,10), a2=s.getVirtualAddress(700,10);
    assertEquals(a1, a2);
    assertEquals(1, d.maps);
  }

  @Test
  public void timeCodeMetrics() {
    DevIce.TimeCode p=new DevIce.TimeCode(), t=new DevIce.TimeCode();
    p.offset=0; p.wsec=10; p.fsec=0.25;
    t.offset=1000; t.wsec=10; t.fsec=0.75; t.delta=-1;
    // p is at offset 0 and time 10.25, t at offset 1000 and time 10.75, so delta = 0.5 s / 1000 =
    // 5e-4.
    t.computeMetrics(p,0);
    assertEquals(5e-4, t.delta, 1e-15);
    p.initMetrics();
    t.delta=-1;
    t.computeMetrics(p,0);                             // no reference yet: unchanged
    assertEquals(-1, t.delta);
  }

  @Test
  public void unpack12() {
    // Six bytes of packed samples are unpacked in place into the 8-byte buffer, so its last two
    // bytes begin as spare room.
    byte[] b={0x12,0x34,0x56,0x78,(byte)0x9A,(byte)0xBC,0,0};
    new JDev().unpack12xxx(b,8);
    assertArrayEquals(new byte[]{0x20,0x23,0x30,0x56,(byte)0x80,(byte)0x89,(byte)0x90,(byte)0xBC}, b);
  }

  @Test
  public void aliases() {
    // Aliases are matched without regard to case, and any options after the alias are kept. A name
    // that is not an alias passes through unchanged.
    assertEquals("ICEPICAUTO,DEVNO=0", MDevIce.getConfig(null,"PIC1AUTO"));
    assertEquals("ICEPICAUTO,DEVNO=1,OPORT=MODULE1", MDevIce.getConfig(null,"pic2,OPORT=MODULE1"));
    assertEquals("ICERAM,DEVNO=0", MDevIce.getConfig(null,"ICERAM,DEVNO=0"));
  }

  @Test
  public void cardOpenKeysFlashAndPort(@TempDir Path dir) throws Exception {
    assumeTrue(lib(), "stand-in library DevIce not built (stubs/native)");
    // An unknown card type does not open and returns a value of 0 or below.
    assertTrue(new MDevIce((Args)null,"ICEFOO,DEVNO=0").open() <= 0);
    String cap=dir.resolve("cap.dat").toString();
    MDevIce pic=new MDevIce((Args)null,"ICEPIC8,DEVNO=3,OPORT=MODULE1,CAPTURE="+cap);
    assertTrue(pic.open() > 0);
    assertTrue(pic.reset(0) > 0);
    assertEquals(3, pic.getKeyL(0,102));
    assertEquals(1, pic.getKeyL(0,103));
    assertEquals(65536, pic.getKeyL(0,112));
    // Key 102 is the one named PTYPE.
    assertEquals(102, pic.name2key("PTYPE"));
    assertEquals('D', pic.getKeyType(2));
    // The table sets FREQ through key 2, which is of type D, and GAIN through key 4.
    pic.setKeyTable(0,"{FREQ=2.5,GAIN=3}");
    assertEquals(2.5, pic.getKeyD(0,2));
    assertEquals(3, pic.getKeyL(0,4));

    byte[] img=new byte[65536], back=new byte[65536];
    new java.util.Random(1).nextBytes(img);
    // 65536 bytes are written at key 0x8000 and read back, and must come back the same.
    assertEquals(65536, pic.setKey(0,0x8000,img,65536));
    assertEquals(65536, pic.getKey(0,0x8000,back,65536));
    assertArrayEquals(img, back);

    int dmac=pic.ioPort(3,1,-1,1,-16,1000000,0.0,1,0,0);   // CI at 1 MS/s: 4 MB/s
    assertTrue(dmac > 0);
    // The map holds 65536 bytes, filled with the pattern i*7 so the capture can be checked against
    // it.
    DevIce.DmaMap map=pic.mapMem(pic.long2phys(65536));
    map.setBufferSize(65536);
    for (int i=0; i<65536; i++) map.buf[i]=(byte)(i*7);
    map.setBuffer(0,65536);
    assertEquals(0, pic.dmaSetup(dmac,1,map,-1,0));
    pic.setKeyD(dmac,9,100.0,0.25);
    pic.dmaFunc(dmac,-2);
    // The pause lets transfers run before the DMA is stopped, so at least two passes are counted.
    Thread.sleep(50);
    pic.dmaFunc(dmac,0);
    assertTrue(pic.dmaFunc(dmac,-5) >= 2);
    DevIce.TimeCode tc=new DevIce.TimeCode();
    assertEquals(1, pic.tc(dmac,-1.0,1e-6,tc,0));
    // The time code is the 100.25 s set through key 9, plus the sample offset times the 1e-6 s
    // delta passed to tc.
    assertEquals(100.25+tc.offset*1e-6, tc.wsec+tc.fsec, 1e-9);
    pic.dmaFunc(dmac,-9);
    map.close();
    pic.close();
    // Closing writes the capture file, which must hold the buffer at least twice in a row.
    byte[] c=Files.readAllBytes(new File(cap).toPath());
    assertTrue(c.length >= 2*65536);
    assertArrayEquals(map.buf, Arrays.copyOfRange(c,0,65536));
    assertArrayEquals(map.buf, Arrays.copyOfRange(c,65536,131072));
  }
}
