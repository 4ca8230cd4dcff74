/*
 * Keeps a running exponential average per bin over frames of 4-byte input values and writes
 * 20*log10 of each average as a float frame. NEXP and SCALE recompute the averaging weights as
 * soon as they are set. open sizes the history buffer and the byte transfer from FRAME, so FRAME
 * must be set before open. process handles one frame per call, and only when a whole frame can be
 * read and written.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class Smooth extends CoreFactory
{
 
  public static final int FLOW = 2;
  public static final int BW = 32;
  public static final int MFFT = 16384;
  
  public static class JVM extends CORE
  {
  public JVM() { setFlow(FLOW); }
  }
  public static class CPU extends CoreNative
  {
  public CPU() { setFlow(FLOW); }
  public native long alloc();
  }
  public static class VHS extends CoreNative
  {
  public VHS() { setFlow(FLOW); }
  public native long alloc();
  }
  public static class ICE extends CoreNative
  {
  public ICE() { setFlow(FLOW); }
  public native long alloc();
  }
  public static class CORE extends nxm.ice.lib.Core
  {
  // Local Variables
  int nexp;                                             // Number of Averages
  float scale;                                          // Output Scale
  int flags;
  int frame;
  int bxfer;
  float p0;
  float p1;
  float lscl;
  float vmin;
  float[] exbuf;

  /**
   * These defaults give a 256-value frame and an average over one frame, so until NEXP changes
   * each output is just the log of the current input.
   */
  @Override public int init()
    {frame=256; flags=0; nexp=1; scale=1.0f; vmin=1.0f; return 0;}

  /**
   * p1 keeps 1-1/nexp of the old average and p0 adds scale/nexp of the new value; p1 is taken
   * before the scale is applied. For nexp=4 and scale=2, p0=0.5 and p1=0.75. A count of zero or
   * less is treated as 1.
   */
  public void setPz()
    {
    if (nexp<=0) nexp=1;
    p0=1.0f/nexp; p1=1.0f-p0;
    p0*=scale;
    upDate("p0,p1");
    }

  @Override public int set(String s,nxm.ice.lib.CoreComponent.Value v)
    {
    if (isMatch(s,"L:FRAME"))
      frame=v.toL();
    else if (isMatch(s,"L:NEXP"))
      {nexp=v.toL(); setPz();}
    else if (isMatch(s,"F:SCALE"))
      {scale=v.toF(); setPz();}
    else if (isMatch(s,"F:VMIN"))
      vmin=v.toF();
    else if (isMatch(s,"L:FLAGS"))
      flags=v.toL();
    else return super.set(s,v);
    return 0;
    }

  @Override public int get(String s,nxm.ice.lib.CoreComponent.Value v)
    {
    if (isMatch(s,"L:FRAME"))
      v.fromL(frame);
    else if (isMatch(s,"L:NEXP"))
      v.fromL(nexp);
    else return super.get(s,v);
    return 0;
    }

  @Override public int open()
    {
    exbuf=new float[MFFT];
    // Byte count of one frame, since every input and output value takes four bytes.
    bxfer=frame*4;
    setPz();
    lscl=20.0f;
    return 0;
    }

  @Override public int process(nxm.ice.lib.CoreComponent.Buffer bi,nxm.ice.lib.CoreComponent.Buffer bo)
    {
    int i;
    float in;
    float prev,mixed,logged,scaled;
    bi.rokLen(bxfer);
    bo.wokLen(bxfer);

    if (bi.rok&&bo.wok)
      {
        for (i=0;i<frame;i++)
        {
        // The input word is read as an integer and widened to float; exbuf starts at zero, so the
        // first outputs climb toward the true average.
        in=bi.getL(i<<2);
        prev=exbuf[i];
        mixed=prev*p1+in*p0;
        exbuf[i]=mixed;
        // Clamping to vmin keeps the log finite; with vmin=1 the lowest output is 0.
        logged=log10f((mixed<vmin)?vmin:mixed);
        scaled=lscl*logged;
        bo.setF(i<<2,scaled);
        }
      bi.rnxt(bxfer);
      bo.wnxt(bxfer);
      }

    return 0;
    }

  @Override public int close()
    {
    return 0;
    }
  }
}
