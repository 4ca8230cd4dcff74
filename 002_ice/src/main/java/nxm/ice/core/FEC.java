/*
 * Encodes a bit stream with a forward error correction lookup table. set and get read and report
 * the algorithm, scrambler, frame length and bits-per-word settings. open then builds the table
 * with Modems.getFECLUT and turns its packed sizes into the flags that process reads, so open must
 * run before process. Each pass of process takes input bits (or generated ones), optionally
 * scrambles them, shifts them into a history register with a puncture phase, and writes the coded
 * bits the table gives. JVM runs this Java core; CPU, VHS and ICE only declare a native alloc.
 */
package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class FEC extends CoreFactory {
  public static final int FLOW = 1, IFMT = 2, OFMT = 2, SELFPACE = 1;
  /**
   * The table index is the puncture phase shifted up by MO bits, OR'd with the shift register,
   * within NLUT (4096) entries; LRSPM is the generator polynomial used when no usable LRSP value
   * is given.
   */
  public static final int BW=(Integer.SIZE), MO=9, OLUT=12, NLUT=(1<<OLUT), LRSPM=(1<<25)|(1<<5)|(1<<1)|1;
  public static class CORE extends Core implements Modefs {
    int alg, len, scr, bpw, polyA, polyB, shft, mask, mfr, ifr, punc, ipunc, mpunc, errs, elut[], ilen, olen, flgs, scrc, scrv, gmask, lrsc, lrsp;
    public void setLength(int length) { len = length ; }
    public int init() {
      len = 0; mfr=0; alg = 0; scr = -1; bpw = -1; lrsp = 0; lrsc = 0; return 0;
    }
    public int set(String key, CoreComponent.Value value) {
      // S:ALG and S:FEC both choose alg from the same name list, and L:UALG sets the same field as
      // a plain number.
      if (isMatch(key,"S:ALG")) { alg = value.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23");
      } else
      if (isMatch(key, "S:FEC")) { alg = value.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23");
      } else
      if (isMatch(key, "S:SCR")) { scr = value.toItem("NONE,LRS,V35,IES");
      } else
      if (isMatch(key, "L:LEN")) { len = value.toL();
      } else
      if (isMatch(key, "L:BPW")) { bpw = value.toL();
      } else
      if (isMatch(key, "L:LRSP")) { lrsp = value.toL();
      } else
      if (isMatch(key, "L:LRSI")) { lrsc = value.toL(); 
      } else
      if (isMatch(key, "L:VFLG")) { 
      } else
      if (isMatch(key, "L:ERRS")) { errs = value.toL();
      } else
      if (isMatch(key, "L:UALG")) { alg = value.toL();
      } else return super.set(key, value);
      return 0;
    }
    public int get(String key, CoreComponent.Value value) {
      if (isMatch(key, "L:ALG")) { value.fromL(alg);
      } else
      if (isMatch(key, "L:LEN")) { value.fromL(len);
      } else
      if (isMatch(key, "L:SCR")) { value.fromL(scr);
      } else
      if (isMatch(key, "L:ERRS")) { value.fromL(errs);
      } else return super.get(key, value);
      return 0;
    }
    public int open() {
      elut = new int[NLUT];
      // The returned word packs ilen in bits 0-7, olen in bits 8-15, the history mask in bits
      // 16-27 and the last puncture phase in bits 28-31.
      int iom = Modems.getFECLUT(alg, elut, null);
      ilen = (iom >> 0)&0xff;
      olen = (iom >> 8)&0xff;
      mask = (iom >> 16)&0xfff;
      mpunc= (iom >> 28)&0xf;
      gmask= ((1<<ilen)-1);
      ifr=0; shft=0; ipunc = 0; scrv = 0; flgs = 0;
      // An unset scrambler (-1) becomes 1 when alg is 0, otherwise 0.
      if (scr < 0) scr = (alg == 0) ? 1 : 0;
      // Flag bits: 1 bypass, 2 framed, 4 scrambler above 1, 8 generator; with len 100, mfr is 99,
      // so the frame counter runs 0 to 99.
      if (scr > 1) { flgs |= 4; if (alg == 0) { ilen = 1; olen = 1; } } // Scrambler outputs 1b per symbol
      if ((alg == 0) && !(scr > 1)) { flgs |= 1; ilen = BW; olen = BW; } // Simple bypass of full 32b words
      if (len > 0) { flgs |= 2; mfr = len-1; }
      if (bpw == 0) flgs |= 8;
      if ((lrsp == 0) || (lrsp == -1)) lrsp = LRSPM;
      return 0;
    }
    public int process(CoreComponent.Stream si, CoreComponent.Stream so) {
      boolean bypass = getBit(flgs, 0), framed = getBit(flgs, 1), scramb = getBit(flgs, 2), gen = getBit(flgs, 3);
      while ((gen || si.rok) && so.wok) {
        boolean reframe;
        int bi, ilut, olut, bix, imask, scrv0;
        // In generator mode the low ilen bits of lrsc are the input, then lrsc is stepped with the
        // tap word lrsp.
        if (gen)  { bi = lrsc&gmask; lrsc = iLRSP(lrsc, lrsp); } else bi = si.rdBits(ilen);
        if (bypass) { so.wrBits(olen, bi); continue; }
        // At the start of each frame the history mask is zero, so the shift register and scrambler
        // state start clean.
        reframe = framed && (ifr == 0); ifr = (ifr == mfr) ? 0 : ifr+1; imask = (reframe ? 0 : mask);
        // The scrambler bit is input bit 0 XOR scrv taps 3 and 20, plus a forced 1 once scrc
        // reaches 31; scrc counts steps in which scrv bits 1 and 9 agree and resets when they
        // differ.
        scrv0 = getBits(bi,0,0) ^ (reframe ? 0:(getBits(scrv,3,3)^getBits(scrv,20,20)^((scrc==(BW-1)) ? 1:0))); scrc = reframe ? 0 : (getBit(scrv,1) != getBit(scrv,9)) ? 0 : (scrc+1);
        scrv = (scrv0<<1) | (reframe ? 0 : (scrv<<1)); bix = scramb ? scrv0 : bi;
        // With ilen 1 and a mask of 0x3f, the register keeps the last six input bits.
        shft = ((shft<<ilen)&imask) | (bix);
        ilut = (ipunc<<MO) | shft; 
        // ipunc cycles 0 through mpunc, so each step uses the next puncture column of the table.
        ipunc = (ipunc >= mpunc) ? 0 : (ipunc+1);
        olut = elut[ilut];
        // The low 8 bits of the entry are the output bits, and bit 8 drops one from the count;
        // with olen 2 such an entry writes a single bit.
        so.wrBits((olen-getBits(olut,8,8)), getBits(olut,7,0));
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
