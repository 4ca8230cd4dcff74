/*
 * Adds pseudo-random noise to a stream of complex samples. CORE steps two shift-register states,
 * one for the real part and one for the imaginary part, converts each to a float, scales it by a
 * gain factor and adds it to the input sample. L:GAIN must be set before open, because open turns
 * the gain into the scale factor and allocates the sample buffers that process uses. JVM runs the
 * Java CORE, while CPU, VHS and ICE only fix the flow mode and declare a native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// Adds scaled pseudo-random noise from LFSR generators to the input
public class LRS extends CoreFactory
{
public static final int
   FLOW   = 1,	// process mode, SELFPACE, PUSHER, PULLER
   NP     = 1,	// number of processing channels
   BW     = 32;	// packed data bit-width of collection data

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

public static class CORE extends Core
{
   // Format parameters
   int gain;

   // Design constants
   float fscl;

   // LFSR pseudo-random generator
   int lrsx;
   /**
    * lrsx and lrsy are the register states for the real and imaginary noise parts, and init seeds
    * them with different values.
    */
   int lrsy;

   //----------------------------------------------------------------

   // Public parameter interface
   public int init()
   {
      gain = -70;
      lrsx = -123457;
      lrsy = -654322;
      neg  = false;
      return 0;
   }

   public int set(String name, CoreComponent.Value value)
   {
      if (isMatch(name, "L:GAIN")) {
         gain = value.toL();
      }
      else return super.set(name, value);
      return 0;
   }

   public int get(String name, CoreComponent.Value value)
   {
      if (isMatch(name, "L:GAIN")) {
         value.fromL(gain);
      }
      else return super.get(name, value);
      return 0;
   }

   // Public state interface
   public int open()
   {
      // Gain in dB converted to a linear scale factor
      double fsc  = pow(2.0, (double)gain / 6.0);
      // Each 6 dB of gain doubles or halves the factor, so the default -70 dB gives 2^(-70/6),
      // about 3.1e-4.
      fscl = d2f(fsc);
      vi = new CoreCommon.CxFloat[NP];
      for (int i = 0; i < NP; i++) vi[i] = new CoreCommon.CxFloat();
      vo = new CoreCommon.CxFloat[NP];
      for (int i = 0; i < NP; i++) vo[i] = new CoreCommon.CxFloat();
      return 0;
   }

   CoreCommon.CxFloat vi[], vo[];
   /**
    * neg flips after every sample, so channel 0 adds the register state on one sample and its
    * bitwise complement on the next.
    */
   boolean neg;

   // LFSR pseudo-random generator
   public int fLRS(int lrs)
   {
      // The new state is the old one shifted left by one place, with the XOR of the getBits taps
      // at 0, 1, 5 and 25 ORed into the low end, and the top bit falls off.
      return (lrs << 1)
             | (getBits(lrs, 0, 0) ^ getBits(lrs,  1, 1)
                                   ^ getBits(lrs,  5, 5)
                                   ^ getBits(lrs, 25, 25));
   }

   public int process(CoreComponent.Stream si, CoreComponent.Stream so)
   {
      while (si.rok && so.wok) {
         si.rdCIFA(vi, NP);

         // Both next states are computed before the channel loop because channels above 0 use the
         // complement of the next state while channel 0 uses the current one, and the states are
         // only advanced after every channel is done.
         int lrsx2 = fLRS(lrsx);
         int lrsy2 = fLRS(lrsy);
         for (int i = 0; i < NP; i++) {
            CoreCommon.CxFloat cn = CoreCommon.CxFloat.stk();
            CoreCommon.CxFloat cm = CoreCommon.CxFloat.stk();

            // With NP = 1 only the i = 0 branch runs, so the neg flag picks between the state and
            // its complement.
            cn.x = L2F((i > 0) ? ~lrsx2 : neg ? ~lrsx : lrsx);
            cn.y = L2F((i > 0) ? ~lrsy2 : neg ? ~lrsy : lrsy);
            cm.x = cn.x * fscl;
            cm.y = cn.y * fscl;
            // addcc writes the input sample plus the scaled noise into vo[i], which is written out
            // once per sample.
            addcc(vi[i], cm, vo[i]);
         }
         lrsx = lrsx2;
         lrsy = lrsy2;
         neg  = ! neg;

         so.wrCFIA(vo, NP);
      }
      return 0;
   }

   public int close()
   {
      return 0;
   }
}

}
