/*
 * Builds a transmitter by chaining an FEC core into an AWG core. process runs FEC.CORE from the
 * input into a private intermediate stream, then AWG.CORE from that stream to the output,
 * repeating while output space remains. set routes each parameter to one or both inner cores,
 * sending unrecognised names to the AWG. init must run before set or get because it creates the
 * inner cores. open opens both cores and allocates the intermediate stream.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// Generalized Transmitter core with Modulation support
public class MOD extends CoreFactory
{
public static final int
   FLOW     = 1,	// process mode, SELFPACE, PUSHER, PULLER
   SELFPACE = 1,
   BW       = 32,
   IBW      = 32,
   OBW      = 32,
   MC       = 1,
   SSZ      = 512;	// Stream Size in packed samples

public static class JVM extends CORE { public JVM()
   { setFlow(FLOW); }}

public static class CPU extends CoreNative { public CPU()
   { setFlow(FLOW); }
   public native long alloc(); }

public static class VHS extends CoreNative { public VHS()
   { setFlow(FLOW); }
   public native long alloc(); }

public static class ICE extends CoreNative { public ICE()
   { setFlow(FLOW); }
   public native long alloc(); }

public static class CORE extends Core implements Modefs
{
   // Format parameters
   public int modt;
   public int fect;
   public int fmt;

   FEC.CORE fec;
   AWG.CORE awg;
   CoreComponent.Stream sa;
   boolean gen;

   /**
    * The sizes are derived from the current modt, fect and fmt, so FRAME only reflects MOD, FEC
    * and FMT values set before it.
    */
   public void setFrame(int frame)
   {
      int fsm = Modems.getFrameSize(modt, fect, BW, frame);
      int fs  = Modems.getFrameAWG(fsm);
      int fso = Modems.getFrameFEC(fsm);
      // VHARD and VSOFT formats give the FEC a length of 0.
      int len = (fmt != FMT_VHARD && fmt != FMT_VSOFT) ? fso : 0;
      awg.setFrame(fs);
      fec.setLength(len);
   }

   public int set(String name, CoreComponent.Value value)
   {
      if (isMatch(name, "S:MOD")) {
         modt = value.toItem(modList);
         awg .set(name, value);
      }
      else if (isMatch(name, "S:FEC")) {
         fect = value.toItem(fecList);
         awg  .set(name, value);
         fec  .set(name, value);
      }
      else if (isMatch(name, "S:SCR")) {
         // Propagate to all users
         awg  .set(name, value);
         fec  .set(name, value);
      }
      else if (isMatch(name, "S:FMT")) {
         fmt  = value.toItem(fmtList);
      }
      else if (isMatch(name, "L:FRAME")) {
         // Propagate synthesis parameters to all users
         setFrame(value.toL());
      }
      else if (isMatch(name, "L:BPW")) {
         // Zero bits per word means generate without input
         gen = value.toL() == 0;
         fec  .set(name, value);
         // When a code is selected, only the FEC receives BPW.
         if (fect == FEC_NONE) awg.set(name, value);
      }
      else return awg .set(name, value);
      return 0;
   }

   public int get(String name, CoreComponent.Value value)
   {
      if (isMatch(name, "S:NAME")) {
         return super.get(name, value);
      }
      else return awg .get(name, value);
   }

   // Public state interface
   public int init()
   {
      fec  =  new FEC.CORE();
      awg  =  new AWG.CORE();
      gen  =  false;
      return 0;
   }

   public int open()
   {
      fec.open();
      awg.open();

      sa = new CoreComponent.Stream(SSZ, IBW, OBW);
      return 0;
   }

   public int process(CoreComponent.Stream si, CoreComponent.Stream so)
   {
      // gen lets the chain keep producing output without readable input.
      while ((gen || si.rok) && so.wok) {
         fec.process(si,  sa);
         awg.process(sa,  so);
      }
      return 0;
   }

   public int close()
   {
      fec.close();
      awg.close();
      return 0;
   }
}

}
