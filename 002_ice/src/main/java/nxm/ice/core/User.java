/*
 * Decimates a stream of 1-, 2- or 4-byte samples, keeping every DECIMATION-th one. The sampling
 * phase carries over from one call to the next. The CPU, ICE and VHS variants supply only native
 * allocators.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreNative;
import nxm.sys.lib.Data;

public class User
{
  public static class CPU extends CoreNative
  {
  public native long alloc();
  }
  public static class ICE extends CoreNative
  {
  public native long alloc();
  }
  public static class JVM extends Core
  {
  private int dec=1,ioff,ibps,obps;

  @Override public int set(String s,nxm.sys.lib.Data v)
    {
    if (isMatch(s,"L:DECIMATION"))
      dec=v.toL();
    else return super.set(s,v);
    return 0;
    }

  @Override public Data get(String s,byte dt)
    {
    if (isMatch(s,"L:DECIMATION"))
      return new Data(dec);
    else return super.get(s,dt);
    }

  @Override public int open()
    {
    ioff=0;
    // Input and output bytes per sample come from formats 1 and 2; process picks its loop by the
    // input size.
    ibps=getFormatBytes(1);
    obps=getFormatBytes(2);
    return 0;
    }

  public int process(byte[] a,int na,byte[] b,int nb)
    {
    // n counts whole input samples, and i starts at the phase left by the previous call.
    int i=ioff,j=0,n=na/ibps;
    if (ibps==1)
      { for (;i<n;i+=dec) b[j++]=a[i]; }
    else if (ibps==2)
      {
      short[] ai=nxm.sys.lib.Convert.castI(a,true);
      short[] bi=nxm.sys.lib.Convert.castI(b,false);
      for (;i<n;i+=dec) bi[j++]=ai[i];
      nxm.sys.lib.Convert.uncast(ai,a,false);
      nxm.sys.lib.Convert.uncast(bi,b,true);
      }
    else if (ibps==4)
      {
      int[] ai=nxm.sys.lib.Convert.castL(a,true);
      int[] bi=nxm.sys.lib.Convert.castL(b,false);
      for (;i<n;i+=dec) bi[j++]=ai[i];
      nxm.sys.lib.Convert.uncast(ai,a,false);
      nxm.sys.lib.Convert.uncast(bi,b,true);
      }
    // The overshoot becomes the next starting index. For dec=3 and n=10, i visits 0, 3, 6 and 9
    // and stops at 12, so the next call starts at index 2.
    ioff=i-n;
    // Returns the byte count written: samples kept times output bytes per sample.
    return j*obps;
    }
  }

  public static class VHS extends CoreNative
  {
  public native long alloc();
  }
}
