/*
 * Finds peaks in frames of real samples and reports each frame's peaks as a table. Each sample
 * goes into a sliding-window statistics buffer, and a peak opens when the window's mid value
 * scaled by vthresh exceeds the window minimum. A peak closes when the mid value drops below its
 * opening level or the frame ends, and the summed level and bin range are stored if the sum
 * exceeds TMIN. On the frame's last sample the reading loop stops, and the next call writes the
 * table before input resumes. Input samples are copied through unless STRIP is set.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

// Multi Frequency Peak Picker
public class MFPP extends CoreFactory
{
/**
 * OHIT, OTOP and OWIN are log2 sizes, giving 256 table entries, a 256-peak limit and a 64-sample
 * window limit.
 */
public static final int
   FLOW   = 1,		// process mode, SELFPACE, PUSHER, PULLER
   BW     = 32,		// packed data bit-width of collection data
   OHIT   = 8,
   MHIT   = (1 << OHIT),
   OTOP   = 8,
   MTOP   = (1 << OTOP),
   OWIN   = 6,
   MWIN   = (1 << OWIN),
   OFFT   = 14,
   MFFT   = (1 << OFFT);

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
   float thresh;
   int   frame;
   float vthresh;
   int   mframe;
   int   nwin;
   int   ntop;
   int   itop;
   int   count;
   boolean cntovr;
   boolean bypass;
   boolean strip;
   boolean isUp;
   int   iup;
   float vtot;
   float vhit;
   float tmin;

   CoreComponent.StatBuf sbuf;
   CoreComponent.Ram hiti;
   CoreComponent.Ram hitv;

   public int init()
   {
      frame  = 256;
      thresh = 2.0f;
      ntop   = 64;
      tmin   = 0;
      strip  = false;
      return 0;
   }

   public int set(String name, CoreComponent.Value value)
   {
      if (isMatch(name, "L:FRAME")) {
         frame  = value.toL();
      }
      else if (isMatch(name, "L:WIDTH")) {
         nwin   = value.toL();
      }
      else if (isMatch(name, "L:NTOP")) {
         ntop   = value.toL();
      }
      else if (isMatch(name, "L:STRIP")) {
         strip  = value.toL() > 0;
      }
      else if (isMatch(name, "F:THRESH")) {
         thresh = value.toF();
      }
      else if (isMatch(name, "F:TMIN")) {
         tmin   = value.toF();
      }
      else return super.set(name, value);
      return 0;
   }

   public int get(String name, CoreComponent.Value value)
   {
      if (isMatch(name, "L:FRAME")) {
         value.fromL(frame);
      }
      else if (isMatch(name, "L:WIDTH")) {
         value.fromL(nwin);
      }
      else return super.get(name, value);
      return 0;
   }

   // Public state interface
   public int open()
   {
      // Calculate switching thresholds
      vthresh = 1.0f / thresh;
      // After open, vthresh is the inverse of the set value and thresh holds three quarters of it:
      // THRESH = 2 gives vthresh 0.5 and thresh 1.5.
      thresh  = 0.75f * thresh;
      if (nwin > MWIN) {
         System.out.printf("Sliding window width=%d limited to max=%d\n", nwin, MWIN);
         nwin = MWIN;
      }
      if (ntop > MTOP) {
         System.out.printf("Number peaks=%d limited to max=%d\n", ntop, MTOP);
         ntop = MTOP;
      }

      // Sliding window statistics collector
      sbuf = new CoreComponent.StatBuf(OWIN);
      // nwin stays 0 unless WIDTH is set, in which case the window is empty and cntok is true from
      // the first sample.
      sbuf.setLength(nwin);

      // Peak index and value tables
      hiti = new CoreComponent.Ram(OHIT, 32, 32);
      hitv = new CoreComponent.Ram(OHIT, 32, 32);

      cntovr = false;
      bypass = ntop == 0;
      count  = 0;
      mframe = frame - 1;
      // ntop now indexes the last table row, and row 0 is the header. Peaks go in rows 1 to
      // ntop-1, so NTOP = 64 leaves room for 62 peaks in a 64-row table.
      if (ntop > 0) ntop--;
      itop   = 1;
      return 0;
   }

   public int process(CoreComponent.Stream si, CoreComponent.Stream so)
   {
      // Output the peak table after each frame
      while (so.wok && cntovr) {
         // cntovr is evaluated before count advances, so the row where count equals ntop is still
         // written and ends the loop.
         cntovr = count < ntop;
         boolean topl  = count < itop;
         boolean topz  = count == 0;
         boolean topn  = count >= ntop;
         int     sd, sc;
      
         sd = hitv.rdL(count << 2);
         sc = hiti.rdL(count << 2);
         count = (count >= ntop) ? 0 : count + 1;
         sd = topz ? 0 : topl ? sd : 0;
         sc = topz ? itop : topl ? sc : 0;
         so.wrL(sd);
         so.wrL(sc);
         if (topn) itop = 1;
      }
      
      while (si.rok && so.wok && ! cntovr) {
         boolean cntok = count >= nwin;
         cntovr = count >= mframe;
         // ibin labels the bin at the window centre: with nwin = 16 and count = 20 it is 12.
         int ibin = count - (nwin >> 1);
         // In bypass mode count stays 0, so for frames longer than one sample cntovr never becomes
         // true and no table is emitted.
         count = ! bypass && count < mframe ? count + 1 : 0;
      
         float v = si.rdF();
         sbuf.load(v);
         float vmid = sbuf.getMid();
         // vchk > vmin amounts to vmid exceeding THRESH times vmin for a positive threshold:
         // THRESH 2, vmid 10 and vmin 4 give 5 > 4, which opens a peak.
         float vchk = mulff(vmid, vthresh);
         mulff(vmid, thresh);
         float vmin = sbuf.getMin();
         sbuf.getMax();
      
         // Peak detection logic
         boolean hitu = cntok && vchk > vmin;
         boolean hitd = cntovr || vmid < vhit;

         // A peak only opens when a free row remains, and it records the start bin and uses the
         // opening mid value both as its running sum and as its closing level.
         if (! isUp && hitu && itop < ntop) {
            iup  = ibin;
            vtot = vmid;
            vhit = vmid;
            isUp  = true;
         }
         else if (isUp && hitd) {
            if (vtot > tmin) {
               // The end bin goes in the high 16 bits and the start bin in the low 16 bits of the
               // index word.
               hiti.wrL(itop << 2, (ibin << 16) | iup);
               hitv.wrL(itop << 2, fp2i(vtot));
               itop++;
            }
            isUp = false;
         }
         else if (isUp) {
            vtot += vmid;
         }
      
         // One output word per input sample, so an unstripped frame yields frame words followed by
         // the table.
         if (! strip) so.wrL(fp2i(v));
      }
      return 0;
   }

   public int close()
   {
      return 0;
   }
}

}
