/*
 * Writes a random 64 KiB image as an SB file and runs ICEMEASURE Flash with a card string and
 * device number 1. It reads the record in out.tmp past its 512-byte header: byte 0 must be 0, and
 * the 64-character fields at offsets 1 and 65 must both equal the image's SHA-256. The test is
 * skipped unless DevIce loads.
 */
package nxm.ice.prim;

import static nxm.ice.prim.CardFiles.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** ICEMEASURE Flash (JOBS.md section 7): programs the card's 64 KB flash and reads it back. */
public class IcemeasureFlashTest {
  @TempDir File dir;

  @Test
  public void writesAndVerifiesFlash() throws Exception {
    assumeTrue(card(), "stand-in library DevIce not built (stubs/native)");
    byte[] img=random(65536,4);
    mk(new File(dir,"img"),"SB",img,1);
    Midas M=new Midas();
    assertEquals(9, Shell.execute(M,"icemeasure Flash "+dir+"/out "+dir+"/img \"ICEPIC8,DEVNO=%d\" 1"));
    StringBuilder sha=new StringBuilder();
    // Lowercase hex with two characters per byte gives the 64-character string compared below.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(img)) sha.append(String.format("%02x",b));
    byte[] rec=read(new File(dir,"out.tmp"),512);
    assertEquals(0, rec[0]);                                       // ERROR
    assertEquals(sha.toString(), new String(rec,1,64));            // SHA1
    assertEquals(sha.toString(), new String(rec,65,64));           // SHA2
  }
}
