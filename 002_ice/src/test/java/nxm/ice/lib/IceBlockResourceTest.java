/*
 * Checks IOResource on ice: names. A name under an icefs<n> directory is a raw file written and
 * read through the FileIO library, with a write cache flushed on close. Other names allocate card
 * memory recorded in a .det file, and a nic<n> name is refused when opened.
 */
package nxm.ice.lib;

import static nxm.ice.prim.CardFiles.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.IOResource;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;

/** ice: names: raw files through FileIO under icefs<n>, card memory elsewhere. */
public class IceBlockResourceTest {
  @TempDir File dir;

  @Test
  public void writesAndReadsRawFilesThroughFileIO() throws Exception {
    Midas M=Shell.getMidasContext();                   // FileIO loads its library with privilege 16
    ((Table)M.results.get("ENV")).put("PRIV","16");
    assumeTrue(Shell.loadLibrary("ice","lib","FileIO"), "stand-in library FileIO not built (stubs/native)");
    new File(dir,"icefs1").mkdir();
    String url="ice:"+dir+"/icefs1/x.pkt";
    IOResource w=IOResource.getInstance(M,0,url,1,null);
    assertTrue(w.open());
    byte[] b=random(1000,2);
    // Three writes of the same 1000 bytes make a 3000-byte file. The seek to 2000 reads back the
    // third copy, so it must equal b.
    for (int i=0; i<3; i++) assertEquals(1000, w.write(b,0,1000));
    // Until close, part of the data can still sit in the cache, and the file length would come out
    // short.
    w.close();                                          // flushes the .pkt write cache
    assertEquals(3000, new File(dir,"icefs1/x.pkt").length());
    IOResource r=IOResource.getInstance(M,0,url,-1,null);
    assertTrue(r.open());
    assertEquals(3000, r.getLength());
    byte[] c=new byte[1000];
    r.seek(2000);
    assertEquals(1000, r.read(c,0,1000));
    assertArrayEquals(b, c);
    r.close();
    IOResource y=IOResource.getInstance(M,0,"ice:"+dir+"/icefs1/y.pkt",1,null);
    assertTrue(y.open());
    assertEquals(1000, y.write(b,0,1000));
    // A write larger than the cache's free room must still reach the file whole, giving 1000 +
    // 140000 = 141000 bytes.
    assertEquals(140000, y.write(random(140000,3),0,140000));  // more than the room left in the write cache
    y.close();
    assertEquals(141000, new File(dir,"icefs1/y.pkt").length());
  }

  @Test
  public void allocatesCardMemoryInTheAuxDirectory() throws Exception {
    assumeTrue(card(), "stand-in library DevIce not built (stubs/native)");
    // context(dir) supplies the AUX entry that card memory names need.
    Midas M=context(dir);
    IOResource m=IOResource.getInstance(M,0,"ice:"+dir+"/x.det",1,null);
    assertTrue(m.open());
    m.close();
    Table t=m.getStatFS();
    assertEquals(dir+"/", t.get("PATH").toString());
    assertEquals(1, t.getL("FILES",0));
    // The first value of x.det is 0, the address of the first and only allocation.
    assertEquals(0, read(new File(dir,"x.det"),0)[0]);
  }

  @Test
  public void rejectsNicNames() {
    IOResource r=IOResource.getInstance(new Midas(),0,"ice:"+dir+"/nic1/x",1,null);
    MidasException e=assertThrows(MidasException.class, r::open);
    // The directory name nic1 selects block type 4, which open rejects with this message.
    assertTrue(e.getMessage().contains("IceBlockResource type=4 not handled yet"));
  }
}
