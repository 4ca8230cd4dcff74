/*
 * Tests SINKPIC playing a CI file at 1 µs out through a simulated output port. Each port's output
 * is captured to "<port>.cap" in the temporary directory, given by the CAPTURE option that dev
 * builds. setUp skips every test unless card() holds. It then writes the tone input (four rings of
 * bytes from random) and two empty 262144-byte ring files. The tests compare the first ring of
 * tone with the monitor file, read after its 512-byte header, and with the port capture.
 */
package nxm.ice.prim;

import static nxm.ice.prim.CardFiles.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Command;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

/** SINKPIC jobs (JOBS.md section 7): a file played out through a simulated port, at 1 MS/s CI. */
public class SinkpicTest {
  @TempDir File dir;
  Midas M;
  /**
   * 4*262144 bytes is four times the 262144-byte ring.
   */
  byte[] tone=random(4*262144,1);

  @BeforeEach
  void setUp() throws Exception {
    assumeTrue(card(), "stand-in library DevIce not built (stubs/native)");
    M=context(dir);
    mk(new File(dir,"tone"),"CI",tone,1e-6);
    mk(new File(dir,"ring"),"CI",new byte[262144],1e-6);
    mk(new File(dir,"ring2"),"CI",new byte[262144],1e-6);
  }

  String dev(String port) { return "DEV=\"ICEPIC8,DEVNO=0,OPORT="+port+",CAPTURE="+dir+"/"+port+".cap\""; }

  byte[] cap(String port) throws Exception { return read(new File(dir,port+".cap"),0); }

  @Test
  public void playsOneRingToPortAndMonitor() throws Exception {
    PrintStream out=System.out;
    ByteArrayOutputStream msg=new ByteArrayOutputStream();
    System.setOut(new PrintStream(msg,true));
    int s;
    try {
      // /STATS=1 makes the run print a STATS line, and /DMAC=D stores a result in D.
      s=Shell.execute(M,"sinkpic "+dev("MODULE1")+" IN="+dir+"/tone OUT="+dir+"/ring /MON="+dir+"/mon /TL=4096 /STATS=1 /DMAC=D");
    } finally { System.setOut(out); }
    assertEquals(9, s);
    // The stats must show one cycle with nothing lost, and no "Falling behind" warning may appear.
    assertTrue(msg.toString().contains("Sinkpic STATS={CYC=1,LOST=0,"), msg.toString());
    assertFalse(msg.toString().contains("Falling behind"), msg.toString());
    // Only the first ring of tone is expected in the monitor and at the port.
    byte[] ring=Arrays.copyOf(tone,262144);
    assertArrayEquals(ring, read(new File(dir,"mon.tmp"),512));
    assertArrayEquals(ring, Arrays.copyOf(cap("MODULE1"),262144));
    assertTrue(M.results.getL("D",0) > 0);
  }

  @Test
  public void playsAnInputOfOneRingToItsEnd() throws Exception {
    mk(new File(dir,"one"),"CI",Arrays.copyOf(tone,262144),1e-6);
    // An input exactly one ring long still plays through to its end.
    assertEquals(9, Shell.execute(M,"sinkpic "+dev("MODULE1")+" IN="+dir+"/one OUT="+dir+"/ring /MON="+dir+"/mon"));
    assertArrayEquals(Arrays.copyOf(tone,262144), read(new File(dir,"mon.tmp"),512));
    // With IN the same as OUT the ring is loaded at open, so /ASYNC starts no reader and close must not wait for one.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals(9, Shell.execute(M,"sinkpic "+dev("MODULE1")+" IN="+dir+"/one OUT="+dir+"/one /ASYNC")));
  }

  @Test
  public void drivesASlaveThroughMaster() throws Exception {
    // The slave runs in the background under ID SLV so that the master can name it with
    // /MASTER=SLV.
    assertEquals(9, Shell.execute(M,"sinkpic "+dev("MODULE2")+" IN="+dir+"/tone OUT="+dir+"/ring2 /MON="+dir+"/smon /SLAVE=NS /BG /ID=SLV"));
    assertEquals(9, Shell.execute(M,"REGISTRY WAIT SLV 10"));	// the slave is open before the master drives it
    assertEquals(9, Shell.execute(M,"sinkpic "+dev("MODULE1")+" IN="+dir+"/tone OUT="+dir+"/ring /MON="+dir+"/mon /MASTER=SLV"));
    Command slave=(Command)M.registry.get("SLV");
    // Polls for up to 200 × 20 ms until the slave reaches state 4.
    for (int i=0; i<200 && slave.state != 4; i++) Thread.sleep(20);
    assertEquals(4, slave.state);
    byte[] ring=Arrays.copyOf(tone,262144);
    assertArrayEquals(ring, Arrays.copyOf(cap("MODULE2"),262144));
    assertArrayEquals(ring, read(new File(dir,"smon.tmp"),512));
  }

  @Test
  public void unknownDeviceIsAnError() {
    // An unknown device type must give a status other than 9.
    assertNotEquals(9, Shell.execute(M,"sinkpic DEV=\"ICEFOO,DEVNO=0\" IN="+dir+"/tone OUT="+dir+"/ring"));
  }
}
