/*
 * Chains an FEC core into a REC core through a private intermediate stream, presenting the pair as
 * one core. Settings go to both cores while readbacks come only from REC. init creates both cores,
 * so it must run before set, get, open or process.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreNative;

public class TEC
{
  
public static class CORE extends Core
  {
  public FEC.CORE fec;
  public REC.CORE rec;
  nxm.ice.lib.CoreComponent.Stream sa;

  @Override public int set(String s,nxm.ice.lib.CoreComponent.Value v)
    {
    // The result is the sum of both return codes, so it is nonzero if either core reports nonzero.
    return fec.set(s,v)+rec.set(s,v);
    }

  @Override public int get(String s,nxm.ice.lib.CoreComponent.Value v)
    {
    return rec.get(s,v);
    }

  @Override public int init()
    {
    fec=new FEC.CORE();
    rec=new REC.CORE();
    return 0;
    }

  @Override public int open()
    {
    fec.open();
    rec.open();
    // Intermediate stream that carries FEC output into REC input within each pass of process.
    sa=new nxm.ice.lib.CoreComponent.Stream(1024,32,32);
    return 0;
    }

  @Override public int process(nxm.ice.lib.CoreComponent.Stream si,nxm.ice.lib.CoreComponent.Stream so)
    {
    // Each pass pushes data through both stages and repeats while input is readable and output
    // writable.
    while (si.rok&&so.wok)
      {
      fec.process(si,sa);
      rec.process(sa,so);
      }

    return 0;
    }

  @Override public int close()
    {
    fec.close();
    rec.close();
    return 0;
    }
  }

public static class JVM extends CORE
  {
  public JVM() {setFlow(1);}
  }
public static class CPU extends CoreNative
  {
  public CPU() {setFlow(1);}
  public native long alloc();
  }
public static class VHS extends CoreNative
  {
  public VHS() {setFlow(1);}
  public native long alloc();
  }
public static class ICE extends CoreNative
  {
  public ICE() {setFlow(1);}
  public native long alloc();
  }
}
