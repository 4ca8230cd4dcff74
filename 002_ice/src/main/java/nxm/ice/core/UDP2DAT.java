/*
 * Turns buffers of received UDP packets into a word stream, recognizing ICE, SDDS or VRT headers
 * and copying only their payloads. A clock of whole seconds (cwsec) and picoseconds (cpsec,
 * wrapping at mpsec = 1e12) advances by pinc per 4-byte output word. When input is missing or a
 * VRT packet's timestamp lies ahead of that clock, pad words are written instead. process first
 * parses a header, which sets length, and then calls itself to copy that many words. open must run
 * before process because it builds the channel tables and derives the time increments.
 */
package nxm.ice.core;

import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

public class UDP2DAT extends CoreFactory
{
  
  public static class JVM extends CORE
  {
  public JVM() { setFlow(FLOW); }
  }
  public static class CPU extends CoreNative
  {
  public CPU() { setFlow(CORE.FLOW); }
  public native long alloc();
  }
  public static class VHS extends CoreNative
  {
  public VHS() { setFlow(CORE.FLOW); }
  public native long alloc();
  }
  public static class ICE extends CoreNative
  {
  public ICE() { setFlow(CORE.FLOW); }
  public native long alloc();
  }

public static class CORE extends nxm.ice.lib.Core
  {
  public static final int FLOW=3;
  public static final int SELFPACE=0x01;
  public static final String pktList="Auto,None,Noop,ICE,SDDS,VRT,VRTL,VRTW,VRTX";
  public static final int PT_AUTO=-1;
  public static final int PT_NONE=0;
  public static final int PT_NOOP=1;
  public static final int PT_ICE=2;
  public static final int PT_SDDS=3;
  public static final int PT_VRT=4;
  public static final int PT_VRTL=5;
  public static final int PT_VRTW=6;
  public static final int PT_VRTX=7;
  public static final String flgList="Fill,Time,MTGo,SoS,FB3,AnyID";
  public static final int PF_FILL=0;
  public static final int PF_TIME=1;
  public static final int PF_MTGO=2;
  public static final int PF_SOS=3;
  public static final int PF_FB3=4;
  public static final int PF_ANYID=5;
  public static final int BW=32;
  public static final int RW=14;
  public static final int CW=2;
  public static final int NC=4;
  public double ctime;
  public double srate;
  public int bits;
  int pkty;
  int flags;
  int osel;
  int sid;
  int pinc;
  int cwsec;
  int nwsec;
  long cpsec;
  long npsec;
  long mpsec;
  int ic;
  int nc;
  int[] osels;
  int[] sids;
  int counts;
  int nseq;
  int dmaflg;
  int length;
  int errs;
  int ifix;
  int mfix;
  int nfix;
  int pad;

   @Override public int set(String s,nxm.ice.lib.CoreComponent.Value v)
    {
    if (isMatch(s,"S:PT"))
      pkty=v.toItem(pktList);
    else if (isMatch(s,"L:PKTY"))
      pkty=v.toL();
    else if (isMatch(s,"L:CHAN"))
      ic=v.toL();
    else if (isMatch(s,"L:SID"))
      sid=v.toL();
    else if (isMatch(s,"L:OSEL"))
      osel=v.toL();
    else if (isMatch(s,"L:BITS"))
      bits=v.toL();
    else if (isMatch(s,"L:PAD"))
      pad=v.toL();
    else if (isMatch(s,"D:CTIME"))
      ctime=v.toD();
    else if (isMatch(s,"D:SRATE"))
      srate=v.toD();
    else if (isMatch(s,"L:FLAGS"))
      flags=v.toL();
    else if (isMatch(s,"S:FLAGS"))
      flags=v.toMask(flgList);
    else return super.set(s,v);
    return 0;
    }

  @Override public int get(String s,nxm.ice.lib.CoreComponent.Value v)
    {
    if (isMatch(s,"L:PKTY"))
      v.fromL(pkty);
    else if (isMatch(s,"L:SID"))
      v.fromL(sid);
    else if (isMatch(s,"L:FLAGS"))
      v.fromL(flags);
    else return super.get(s,v);
    return 0;
    }


  @Override public int init()
    {
    ic=0; nc=0;
    pkty=PT_AUTO;
    flags=0;
    sid=-1;
    ctime=0.0;
    srate=10000000.0;
    bits=-16;
    pad=0;
    return 0;
    }

  @Override public int open()
    {
    int i,bpa;
    sids=new int[NC];
    osels=new int[NC];

    for (i=0;i<NC;i++)
      {
      sids[i]=65535; osels[i]=0;
      }

    // Unused channel slots keep 65535. The configured id is then masked to 16 bits, so the default
    // of -1 becomes 65535 and sets the AnyID flag below.
    sids[ic]=sid; osels[ic]=osel;
    sid=sid&65535;

    // Bytes per sample: a negative bits value means complex data with CW=2 parts. For example,
    // bits=-16 gives 16*2/8 = 4 bytes.
    bpa=(bits<0)?(-bits*CW)/8:bits/8;
    nseq=0;

    counts=0;
    length=0; dmaflg=0;
    nwsec=0;
    npsec=0;
    mpsec=1000000000000L;

    // With MTGo, the start time becomes the second that is two whole seconds past the current one.
    // With SoS it first waits until the fraction of the current second is at most 0.7. Otherwise a
    // ctime of 60 or less is taken as an offset from now.
    if (getBit(flags,PF_MTGO))
      {
      if (getBit(flags,PF_SOS))
        while (frac(cpuTime())>0.7) cpuWait(0.01);
      ctime+=floor(cpuTime())+2.0;
      }
    else
      {
      if (ctime<=60.0) ctime+=cpuTime();
      }

    if (srate>10000000000.0) System.out.printf("Sample Rate=%f too low for counters\n",srate);
    cwsec=d2i(floor(ctime));
    cpsec=d2l(frac(ctime)*1000000000000.0);
    // Picoseconds per 4-byte word. For srate=1e7 and bpa=4 this is 1e12/1e7/4*4 = 100000.
    pinc=d2i(round(1000000000000.0/srate/bpa*4.0));

    // At 3e8 with 3-byte samples pinc rounds to 4444 from 4444.44. ifix cycles through nine
    // values, and pfix gains 4 ps once per cycle, so nine words advance 39996+4 = 40000 ps
    // exactly.
    if ((srate==300000000.0)&&(bpa==3))
      {mfix=8; nfix=4;}
    if (nfix!=0) System.out.printf("Fixup for fractional pinc=%d nfix=%d mfix=%d\n",pinc,nfix,mfix);

    flags=setBit(flags,PF_FB3,bpa==3);
    flags=setBit(flags,PF_ANYID,sid==65535);
    return 0;
    }

  @Override public int process(nxm.ice.lib.CoreComponent.Buffer bi,nxm.ice.lib.CoreComponent.Stream so)
    {
    int xfer=512;
    int ioff;
    int ooff;

    int i,j;
    int vlen;
    int seq;
    int ulen;
    int id;
    int ifb,pfix;
    boolean usePad,useTC, useOF;
    boolean isICE,isSDDS,isVRT;
    boolean isid,isSwp2,isSwp4,isNoop;
    boolean isBE;
    boolean fb3,hasouid,hassid;
    boolean needFill,needFillPad,needFillTCw,needFillTCp;
    boolean doClip,doStop,doTrim,doWrap;
    boolean oklen,oknsec,okpsec,okwsec,eqwsec;
    boolean okICE,okSDDS,okVRT;
    int word,flag;

    int bps,toff;
    boolean isNB;
    int dpsec;
    long lpsec;

    // Each call moves at most 512 bytes, which is 128 words.
    bi.rokLen(xfer);

    if (!so.wok) return 0;

    usePad=getBit(flags,PF_FILL);
    useTC=getBit(flags,PF_TIME);
    useOF=getBit(flags,PF_ANYID);
    fb3=getBit(flags,PF_FB3);

    isSwp2=getBit(dmaflg,0);
    // dmaflg bits are set while parsing headers. They choose a 2-byte swap (bit 0) or a 4-byte
    // swap (bits 1 or 2) for the payload words copied afterward.
    isSwp4=getBit(dmaflg,1)||getBit(dmaflg,2);
    isNoop=(pkty==PT_NOOP);

    oklen=length>0;
    oknsec=nwsec>0;
    eqwsec=(cwsec==nwsec);
    okwsec=cwsec>=nwsec;
    okpsec=cpsec>=npsec;

    // Fill is needed when padding is enabled and no input is ready, or when timing is enabled and
    // the next packet time lies in a later second, or later in the same second.
    needFillPad=usePad&&(!bi.rok);
    needFillTCw=useTC&&oknsec&&(!okwsec);
    needFillTCp=useTC&&oknsec&&eqwsec&&(!okpsec);
    needFill=needFillPad||needFillTCw||needFillTCp;

    // A fill pass covers at most 256 words of time. It is cut short at the end of the second, or
    // at the next packet time when that falls in the current second.
    dpsec=pinc<<8;
    lpsec=cpsec+dpsec;
    doClip=(lpsec>mpsec);
    doStop=(lpsec>npsec);
    // If fewer than 128 words of payload remain, only those words are copied.
    doTrim=(xfer>>CW)>length;
    if (doClip) dpsec=l2i(mpsec-cpsec);
    if (oknsec&&eqwsec&&doStop) dpsec=l2i(npsec-cpsec);
    if (oklen&&doTrim) xfer=length<<CW;

    sid=0; ooff=0; seq=0; ifb=0; pfix=0;
    if (needFill) // Fill
      {
      word=pad;
      // Pad words alternate between their two byte orders. With FB3 set, filling also continues
      // until ifb returns to 0, so fill ends on a complete group of three words.
      while ((so.wok&&(dpsec>0))||(ifb!=0))
        {
        cpsec+=pinc;
        ifb=(!fb3)?0:((ifb==2)?0:ifb+1);
        if (ifix==mfix) pfix+=nfix;
        ifix=(ifix==mfix)?0:ifix+1;
        so.wrL(word);
        word=bswap2s(word);
        dpsec-=pinc;
        }
      word=0;
      }
    else if (oklen) // Use Length
      {
      // Copies payload words left by the last header, advancing the clock per word and consuming
      // only the bytes actually written.
      i=0;
      while (so.wok&&(i<xfer))
        {
        cpsec+=pinc;
        word=bi.getL(i);
        word=(isSwp2)?bswap2s(word):((isSwp4)?bswap4(word):word);
        so.wrL(word);
        if (ifix==mfix) pfix+=nfix;
        ifix=(ifix==mfix)?0:ifix+1;
        i+=4;
        length--;
        }
      bi.rnxt(i);
      }
    else if (!isNoop) // Process Packet Content
      {
      okICE=(pkty==PT_AUTO)||(pkty==PT_ICE);
      okSDDS=(pkty==PT_SDDS);
      okVRT=(pkty==PT_AUTO)||(pkty>=PT_VRT);
      word=bi.getL(0);
      // A header is recognized from its first word. If pkty is Auto, the ICE check runs first,
      // then VRT; if nothing matches, 8 bytes are skipped and counted as an error.
      isICE=okICE&&(getBits(word,31,0)==0x676665);
      isSDDS=okSDDS;
      isVRT=okVRT&&((getBits(word,7,0)==0x1C)||(getBits(word,7,0)==0x08)||(getBits(word,7,0)==0x14));

      if (isICE)
        {
        // An ICE header takes 64 bytes; the payload size is the 14-bit word count times vlen.
        ioff=64;
        word=bi.getL(4); seq=getBits(word,7,0);
        word=bi.getL(8); xfer=getBits(word,13,0);
        word=bi.getL(12); sid=getBits(word,31,16);
        word=bi.getL(16); vlen=getBits(word,27,24);
        ulen=0;
        for (j=0;j<vlen;j++) ulen+=xfer;
        }
      else if (isSDDS)
        {
        // An SDDS header takes 56 bytes, carries a fixed 1024-byte payload, and bit 1 of its first
        // word selects a 2-byte swap.
        ioff=56;
        seq=getBits(word,31,24);
        isNB=getBit(word,1);

        word=bi.getL(52); sid=getBits(word,31,16);
        dmaflg=setBit(dmaflg,0,isNB);
        ulen=1024;
        }
      else if (isVRT)
        {
        ooff=getBit(word,2)?4:0;
        hasouid=getBit(word,3);
        hassid=getBit(word,4);
        seq=getBits(word,11,8);
        nseq&=15;
        // The VRT packet size is a byte-swapped 16-bit count of words, turned here into bytes. The
        // header (20, 24 or 28 bytes, depending on the two optional id fields) and the trailer (4
        // bytes if bit 2 is set) are then subtracted.
        ulen=bswap2(getBits(word,31,16))<<CW;
        ioff=(!hasouid)?20:((!hassid)?24:28);

        word=bi.getL(4); sid=bswap2(getBits(word,31,16));
        word=bi.getL(8);
        flag=bi.getL(12);

        if (!hassid) sid=bswap2(getBits(word,15,0));

        isBE=(!hasouid)?true:(hassid?getBit(flag,22):getBit(word,22));
        bps=(!hasouid)?15:(hassid?getBits(flag,27,24):getBits(word,27,24));

        dmaflg=setBit(dmaflg,0,(bps==15)&&isBE);
        dmaflg=setBit(dmaflg,1,(bps>15)&&isBE);
        dmaflg=setBit(dmaflg,2,(bps==11)&&isBE);

        ulen-=ioff;
        ulen-=ooff;
        if (usePad||useTC) // Time Code Processing
          {
          if (!hasouid) toff=8;
          else if (hassid) toff=16;
          else toff=12;

          // The timestamp gives the next packet's whole second and a 40-bit picosecond count built
          // from two byte-swapped words; the fill tests on later calls compare the clock with
          // these.
          word=bi.getL(toff); nwsec=bswap4(word);
          word=bi.getL(toff+4); npsec=setBits(npsec,39,32,bswap4(word));
          word=bi.getL(toff+8); npsec=setBits(npsec,31,0,bswap4(word));
          }
        }
      else
        {ulen=0; ioff=8; errs++;}

      ic=0;
      // Finds the channel slot whose id matches; with no match ic ends equal to nc.
      while (ic<nc)
        {
        id=sids[ic];
        isid=(id==sid);
        if (isid) break;
        ic++;
        }
      // Only the header is consumed here; the call at the end of process copies its payload.
      bi.rnxt(ioff);

      if (ulen>0)
        {
        length=ulen>>CW;

        // The output channel comes from the matched slot. If no slot matches while nc is nonzero,
        // ic equals nc and indexes past the filled slots.
        if (nc>0) osel=osels[ic];
        so.setC(osel);
        // counts bits 0-11 count packets and bits 12-15 count sequence breaks, where a sequence
        // break is a packet whose sequence number differs from the previous one plus 1. Both
        // fields wrap within their widths.
        counts=setBits(counts,11,0,getBits(counts,11,0)+1);
        if (seq!=nseq) counts=setBits(counts,15,12,getBits(counts,15,12)+1);
        nseq=seq+1;
        }
      }
    else // Just Noop
      length=xfer>>CW;

    // Output Status
    counts=setBits(counts,27,16,length);
    counts=setBits(counts,31,28,errs);

    // Update Internal Time
    cpsec+=pfix;
    // When the picoseconds reach 1e12, the second counter advances and cpsec wraps back within the
    // second.
    doWrap=(cpsec>=mpsec);
    if (doWrap)
      {
      cpsec-=mpsec;
      cwsec++;
      }

    return (!oklen&&(length>0))? process(bi,so) : 0;
    }

  @Override public int poll()
    {
    getVars("cwsec,cpsec,nwsec,npsec,counts");
    System.out.printf("Cur w=%08x p=%012x Nxt w=%08x p=%012x Counts=%08x\n",cwsec,cpsec,nwsec,npsec,counts);
    return 5;
    }

  @Override public int close()
    {
    return 0;
    }
  }
}
