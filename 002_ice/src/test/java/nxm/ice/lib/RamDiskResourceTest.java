/*
 * Checks ramd: files, which are blocks in card memory found through an AUX entry. Each file's .det
 * file holds its card address, and a deleted .det frees its block for the best-fit allocator.
 * getStatFS reports the path, file count and memory figures.
 */
package nxm.ice.lib;

import static nxm.ice.prim.CardFiles.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.IOResource;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/** ramd: files: best-fit allocation in the card memory, statistics, and the AUX entry they need. */
public class RamDiskResourceTest {
  @TempDir File dir;

  long paddr(String name) throws Exception {
    // The address is the little-endian long at the start of name.det.
    return ByteBuffer.wrap(read(new File(dir,name+".det"),0)).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
  }

  @Test
  public void allocatesBestFit() throws Exception {
    assumeTrue(card(), "stand-in library DevIce not built (stubs/native)");
    Midas M=context(dir);
    for (int n : new int[]{10000,100000,8000}) mk(new File(dir,"in"+n),"SB",random(n,n),1e-3);
    assertEquals(9, Shell.execute(M,"icecopy IN="+dir+"/in10000 OUT=ramd:"+dir+"/a"));
    assertEquals(9, Shell.execute(M,"icecopy IN="+dir+"/in100000 OUT=ramd:"+dir+"/b"));
    assertEquals(0, paddr("a"));
    // a's 10000 bytes take the block below 16384, so b starts at 16384.
    assertEquals(16384, paddr("b"));
    assertTrue(new File(dir,"a.det").delete());
    assertEquals(9, Shell.execute(M,"icecopy IN="+dir+"/in8000 OUT=ramd:"+dir+"/c"));
    // Deleting a.det frees the block at 0, and the 8000-byte file c fits there best.
    assertEquals(0, paddr("c"));
    Table t=IOResource.getInstance(M,0,"ramd:"+dir+"/",0,null).getStatFS();
    // All the statistics are compared as one string, so a mismatch shows every field together.
    assertEquals("{PATH="+dir+"/,FILES=2,TMBY=67,FMBY=67,USED=0}", "{PATH="+t.get("PATH")+",FILES="+t.get("FILES")
        +",TMBY="+t.get("TMBY")+",FMBY="+t.get("FMBY")+",USED="+t.get("USED")+"}");
  }

  @Test
  public void needsAnAuxEntry() {
    // A new Midas has no AUX entry for dir, so open fails with this message.
    IOResource r=IOResource.getInstance(new Midas(),0,"ramd:"+dir+"/x.det",1,null);
    MidasException e=assertThrows(MidasException.class, r::open);
    assertTrue(e.getMessage().contains("RamDisk AUX entry not found for: ramd:"+dir+"/x.det"));
  }
}
