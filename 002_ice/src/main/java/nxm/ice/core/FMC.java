/*
 * Modulates input bits into complex float samples. set picks the shape, mapping, FEC, scrambler,
 * framing and rates. open fixes samples per symbol, fills the constellation table with
 * Modems.getSymbolMap, builds a repeating control and scramble sequence in genSeq and, for two
 * shapes, rotated table copies in genRotates. process steps that sequence once per symbol and
 * writes one complex sample per pass, using the flags open set, so open must follow set.
 * getFilterWidth, getFeedRate and getDefaultTaps derive downstream settings from mod, midx and
 * nper.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class FMC extends CoreFactory {
  public static final int FLOW = 1, SELFPACE = 1, IFMT = 2;
  /**
   * NSEQ gives 2048 sequence words and NLUT 1024 constellation entries, indexed by symbol plus
   * phase or rotation row.
   */
  public static final int IBW=Integer.SIZE, OBW=Integer.SIZE, OSEQ=11, NSEQ=(1<<OSEQ), OLUT=10, NLUT=(1<<OLUT);
  public static class CORE extends Core implements Modefs {
    public int rfp, mod, map, fec, scr;
    public double midx, fS, fSym, tOff;
    public int frame;
    double ps;
    int bpw, iper, nper, mper, flgs, pr, princ, mlut;
    float[] xlut, ylut; 
    int din, dinc, scrvec, seq[], iseq, mseq, di, db;
    public void setFrame(int len) { frame = len; }
    public int init() {
      mod = 0;
      midx = 1.0;
      fS = -1.0; tOff = 0;
      bpw = -1;
      nper = 1;
      mper = 0;
      iseq = 0;
      scr = -1;
      map = 2;
      frame = 1920;
      return 0;
     }
    public int set(String key, CoreComponent.Value value) {
      if (isMatch(key, "S:SHAPE")) { mod = value.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
      } else if (isMatch(key, "D:MIDX")) { midx = value.toD();
      } else if (isMatch(key, "S:RFP")) { rfp = value.toItem("NONE,ICE,FR1K,DVBS,DVBS2,DVBS2X,GSM");
      } else if (isMatch(key, "S:MOD")) { mod = value.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
      } else if (isMatch(key, "S:MAP")) { map = value.toItem("LINEAR,BRGC,BNRGC,BRGCIX,BRGCIY,BRGCIXY,BRGCBT");
      } else if (isMatch(key, "S:FEC")) { fec = value.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23");
      } else if (isMatch(key, "S:SCR")) { scr = value.toItem("NONE,LRS,V35,IES");
      } else if (isMatch(key, "L:FRAME")) { frame = value.toL();
      } else if (isMatch(key, "L:BPW")) { bpw = value.toL();
      } else if (isMatch(key, "D:FS")) { fS = value.toD();  
      } else if (isMatch(key, "D:FSYM")) { fSym = value.toD(); 
      } else return super.set(key, value);
      return 0;
    }
    public int get(String key, CoreComponent.Value value) {
      if (isMatch(key, "D:FS")) { value.fromD(fS);
      } else if (isMatch(key, "D:FSYM")) { value.fromD(fSym);
      } else return super.get(key, value);
      return 0;
    }
    public void genSeq(int olut) {
      // mask keeps olut bits of each sync chunk; lrs is the scrambler register seed.
      int i=0, lrs = ~123456, bits, j, mask =(1<<olut)-1;
      mseq = 2045;
      // With rfp 1 a fixed 32-bit pattern is cut into olut-bit chunks, each marked with bit 15
      // (zero data), the last also with bit 14; with olut 2 that gives 16 entries and mseq = frame
      // + 16, capped at NSEQ.
      if (rfp == 1) {
        for (j = 0; j <= (Integer.SIZE-olut); j+=olut) {
          bits = (0x518D2E82 >> j)&mask;
          seq[i++] = 0b1000000000000000|bits;
        }
        seq[i-1] |= 0b100000000000000;
        mseq = frame + i; if (mseq > NSEQ) { System.out.printf("Total RFP frame data=%d + sync=%d > max seq=%d\n", frame, i, NSEQ); mseq = NSEQ; }
      }
      // For mod 1 scrambling is turned off; with midx above 0 the length is nper*fSym/midx/65536,
      // clamped to 1..NSEQ, and the first word sets bit 14 so process bumps dinc once per
      // sequence.
      if (mod == 1) {
       scr = 0;
       if (midx > 0) {
          mseq = d2i(nper * fSym/midx/65536.0);
          if (mseq <= 0) {System.out.printf("Unable to perform CW sweep parameters\n", mseq); mseq = 1;}
          if (mseq > NSEQ)  {System.out.printf("Unable to perform CW sweep parameters\n", mseq); mseq = NSEQ;} 
          seq[i++] = 1<<14;
        } else { mseq = 16; seq[i++] = 0; }
      }
      // The remaining words are zero unless scr is 1; then each advances the register 8 steps with
      // inverted feedback from bits 0, 1, 5 and 25 and keeps the low 10 bits.
      for (; i < mseq; i++) {
        if (scr != 1) lrs = 0;
        else for (j = 0; j < 8; j++) 
          lrs = (lrs << 1)|(1^getBits(lrs,0,0)^getBits(lrs,1,1)^getBits(lrs,5,5)^getBits(lrs,25,25));
        seq[i] = lrs&(NLUT-1);
      }
      // process wraps iseq when it reaches mseq, so mseq must end as the last index, not the
      // count.
      mseq--; // last valid index
    }
    /**
     * Fills 16 rows of 16 entries, each the first nn points rotated by coscf and sincf of i/16;
     * rows stay separate only while nn is at most 16.
     */
    public void genRotates(int nn) {
      float ax, ay, bx, by, p;
      int ii = 16;
      for (int i = 0; i < ii; i++) {
        p = i2f(i)/ii;
        bx = coscf(p);
        by = sincf(p);
        for (int n = 0; n < nn; n++) {
          ax = xlut[n]; ay = ylut[n];
          xlut[(i<<4)+n] = ax * bx - ay * by;
          ylut[(i<<4)+n] = ax * by + ay * bx;
        }
      }   
    } 
    /**
     * The width depends on nper, so it is only right after open; mod 2 with midx 1.0 gives nper 2
     * and width 2*1/2 = 1.0.
     */
    public double getFilterWidth() { double fw = 1.0;
        if (mod == 2) fw = 2.0 * midx / nper;
        if (mod == 3) fw = 4.0 * midx / nper;
        if (mod == 6) fw /= 2.0;
        return fw;
    }        
    public double getFeedRate() { return fSym * nper; }
    /**
     * Gives 7 taps for mod 6, 21 for mod 2 or 3, 11 for mod 20 or above, otherwise 7.
     */
    public int getDefaultTaps() { int dt; boolean oqpsk = mod == 6, fsk = (mod == 2) || (mod == 3);
        dt = oqpsk ? 7: (fsk ? 21 : ((mod >= 20) ? 11 : 7)); return dt; }
    public boolean isGenerator() { return bpw == 0; }
    public int open() {
      boolean oqpsk = mod == 6, fsk = (mod == 2) || (mod == 3);
      // mper is the last phase of a two-symbol period; mod 3 with midx 1.0 gives nper 6 and mper
      // 11.
      if (mod == 2) { nper = ((int)(midx * 2.0)); mper = 2*nper-1; }
      if (mod == 3) { nper = ((int)(midx * 6.0)); mper = 2*nper-1; }
      if (oqpsk) { nper = 2; mper = 1; }
      xlut = new float[NLUT]; ylut = new float[NLUT];
      // olut is the bits per symbol, so mlut masks a symbol index within the table.
      int olut = Modems.getSymbolMap(mod, map, 1.0, midx, nper, xlut, ylut); // Map lut and get bps  
      int nlut = 1<<olut; mlut = nlut - 1;
      // An unset bpw reads one symbol's worth of bits per word.
      if (bpw < 0) bpw = olut;
      if (scr < 0) scr = (fec == 0) ?1:0;
      seq = new int[NSEQ]; genSeq(olut); 
      scrvec = 0; pr = 0; ps = 0; di = 0; iper = 0; flgs = 0;
      flgs = setBit(flgs, 0, bpw == 0); // Generator
      flgs = setBit(flgs, 1, bpw == OBW); // Bypass
      flgs = setBit(flgs, 2, fsk); // FSK
      flgs = setBit(flgs, 3, oqpsk); // OQPSK
      // When generating, din rises by dinc>>6 per symbol, 341 from the initial 21845.
      dinc = getBit(flgs, 0) ? 21845 : 0;
      // pr advances by princ per sample modulo 16 and picks the rotation row, so rotated rows are
      // built only when princ is not 0.
      princ = (mod == 7) ? 2 : ((mod == 8) ? 6 : 0);
      if (princ != 0) genRotates(nlut);
      return 0;
    }
    public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
      CoreCommon.CxFloat cm = CoreCommon.CxFloat.stk(), cb = CoreCommon.CxFloat.stk(); 
      boolean gen = getBit(flgs, 0), byp = getBit(flgs, 1), fsk = getBit(flgs, 2), oqp = getBit(flgs, 3), sos;
      int lper; 
      while ((gen || si.rok) && so.wok) {
        // A symbol starts when iper is 0 or nper, so each iper cycle of 0..mper holds two symbols.
        sos = (iper==0)||(iper==nper); lper = iper; iper = iper == mper ? 0: (iper+1);
        if (sos) {
          scrvec = seq[iseq]; iseq = (iseq == mseq) ? 0 : iseq+1;
          // Bit 15 in the sequence word forces zero data; otherwise the data comes from din or bpw
          // input bits, and din advances at every symbol start.
          if (getBit(scrvec, 15)) di = 0; else
          if (gen) di = din; else di = si.rdBits(bpw); din += (dinc >> 6); 
          if (getBit(scrvec, 14)) dinc++; 
        }
        // For the offset path diy takes the new low bit at a symbol start and the new high bit
        // midway, keeping the other from db, so the two bits change half a symbol apart.
        int dix = (di ^ scrvec) & mlut, diy = sos ? ((db&2)|(dix&1)) : ((dix&2)|(db&1));
        // Otherwise the index adds the phase and rotation row above bit 4; dix 3 with pr 2 and
        // lper 0 gives entry 35.
        db = oqp ? diy : (dix|((lper<<4))|(pr<<4)); pr = (pr+princ)&0xf;
        cm.x = xlut[db]; cm.y = ylut[db];
        cb.x = L2Fx(di); cb.y = L2Fy(di);
        // In bypass the raw word goes out through L2Fx and L2Fy instead of the constellation
        // table.
        so.wrCFI(byp ? cb : cm);
      }
      return 0;
    }
    public int close() { return 0; }
  }
  public static class JVM extends CORE {
    public JVM() { setFlow(FLOW); }
  }
  public static class CPU extends CoreNative {
    public CPU() { setFlow(FLOW); }
    public native long alloc();
  }
  public static class VHS extends CoreNative {
    public VHS() { setFlow(FLOW); }
    public native long alloc();
  }
  public static class ICE extends CoreNative {
    public ICE() { setFlow(FLOW); }
    public native long alloc();
  }
}
