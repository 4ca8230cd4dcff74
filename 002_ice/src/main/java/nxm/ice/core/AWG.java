package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/******************************************************************************
*       Simulation of ICE AWG Output Waveform Generator Firmware
******************************************************************************/
public class AWG extends CoreFactory
{
public static final int FLOW   = 0x01;        /* enable State Flow */
public static final int SELFPACE = FLOW;      /* provide self pacing */
public static final int IFMT   = 2;           /* input format */
public static final int IBW   = 32;           /* Max Input Word Width */
public static final int OBW   = 32 ;          /* Max Output Word Width */
public static final int OSEQ  = 11;           /* number Seq RAM bits */
public static final int NSEQ  = 1<<OSEQ;      /* Seq RAM depth, control*/
public static final int OLUT  = 10;           /* number LUT ROM bits */
public static final int NLUT  = 1<<OLUT;      /* LUT ROM depth, control*/
public static final int OFILT = 7;            /* number FILT ROM bits */
public static final int NFILT = 1<<OFILT;     /* FILT ROM depth, control*/
public static final int OTAP  = 5;            /* Pos range num taps in din */
public static final int RTAP  = 1<<OTAP;      /* Reserved number taps */
public static final int PTAP  = 1<<(OTAP-1);  /* Physical number taps */
public static final int FPS   = 15;           /* ROM Freq rotation steps */
public static final int MAXCR = 250000000;    /* Max Core Clock Rate Fc */
public static final int LRSPB = 4194433;      /* LRS resync period, basic */
public static final int LRSPM = 33554467;     /* Default LRS resync period */
public static final int OMSEQ = 24;           /* Extra LRS bit width */

/** Free Running AWG Core */
public static class JVM extends CORE
{
  public JVM(){ setFlow(SELFPACE); }
}
public static class CPU extends CoreNative
{
  public native long alloc();
  public CPU(){ setFlow(SELFPACE); }
}
public static class VHS extends CoreNative
{
  public native long alloc();
  public VHS(){ setFlow(SELFPACE); }
}
public static class ICE extends CoreNative
{
  public native long alloc();
  public ICE(){ setFlow(SELFPACE); }
}

/** Mapper IQ Symbol Constellation Look Up Table routines */
public static class Mapper extends CoreCommon
{
int bogus;

public int getShape(String smod)
{ return findListItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM",smod,1)-1; }

public int getGSFS(int mod)
{ switch (mod) {
  case 10: case 13: return 2;
  case 11: case 14: return 3;
  case 12: case 15: return 4;
  case 16: return 6;
  case 17: return 8;
  case 18: return 12;
  case 19: return 16;
  } return 1; }

public int generate(int shape, double amp, double midx, int nper,
                    float[] x, float[] y)
{ int k=0,si=1,js=1,hlut=0,olut=0;
float scl=(float)amp;
if (shape == 0) { si=1; olut=0; /* CW */
    x[k]= si * scl; y[k]= 0.0f; k++; }
else if (shape == 1) { si=1; olut=1; /* FSK */
  float r1 = scl;
  for (int i = 0; i < nper * 2; i++) {
    double p = .5 * midx * i / nper;
    // Period i goes into the 16-entry block i, and the tone number selects the slot within that
    // block.
    int j = 0 + (i << 4);
    x[j] = r1 * coscf(p);
    y[j] = r1 * sincf(p);
  }
  for (int i = 0; i < nper * 2; i++) {
    double p = -.5 * midx * i / nper;
    int j = 1 + (i << 4);
    x[j] = r1 * coscf(p);
    y[j] = r1 * sincf(p);
  }
} else if (shape == 2) { si=1; olut=2; /* 4FSK */
  float r1 = scl;
  for (int i = 0; i < nper * 2; i++) {
    double p = .5 * midx * i / nper;
    int j = 0 + (i << 4);
    x[j] = r1 * coscf(p);
    y[j] = r1 * sincf(p);
  }
  for (int i = 0; i < nper * 2; i++) {
    double p = -.5 * midx * i / nper;
    int j = 1 + (i << 4);
    x[j] = r1 * coscf(p);
    y[j] = r1 * sincf(p);
  }
  for (int i = 0; i < nper * 2; i++) {
    double p = 1.5 * midx * i / nper;
    int j = 2 + (i << 4);
    x[j] = r1 * coscf(p);
    y[j] = r1 * sincf(p);
  }
  for (int i = 0; i < nper * 2; i++) {
    double p = -1.5 * midx * i / nper;
    int j = 3 + (i << 4);
    x[j] = r1 * coscf(p);
    y[j] = r1 * sincf(p);
  }
 }
else if (shape == 3) { si=1; olut=1; /* BPSK */
  float r1 = 1 * .5f * scl;
  for (int i = 0; i < 2; i++) {
    x[k] = si * r1; y[k] = 0.0f; k++; si=-si; }
}
else if (shape == 6 || shape==7 || shape==8) { si=1; olut=3; /* QPSK variants*/
  float r1 = (.75f) * scl;
  for (int i = 0; i < 8; i++) {
      double p=(i+.5)/8; x[i]=r1*coscf(p); y[i]=r1*sincf(p); }
  }
else if (shape == 9) { si=1; olut=4; /* 16PSK */
  float r1 = (.75f) * scl;
  for (int i = 0; i < 16; i++) {
      double p=(i+.5)/16; x[i]=r1*coscf(p); y[i]=r1*sincf(p); }
  }
else if (shape == 10) { si=1; olut=4; /* 16APSK */
  float r2 = (.75f) * scl;
  float r1 = 0.38910508f*r2;
  for (int i = 0; i <  4; i++) {
      double p=(i+.5)/4; x[i]=r1*coscf(p); y[i]=r1*sincf(p); }
  for (int i = 0; i < 12; i++) {
      double p=(i+.5)/12; x[i+4]=r2*coscf(p); y[i+4]=r2*sincf(p); }
  }
else if (shape == 11) { si=1; olut=5; /* 32APSK */
  float r3 = (5/6.0f) * scl;
  float r2 = 0.58837205f*r3;
  float r1 = 0.23255813f*r3;
  for (int i = 0; i <  4; i++) {
      double p=(i+.5)/4; x[i+0] =r1*coscf(p); y[i+0] =r1*sincf(p); }
  for (int i = 0; i < 12; i++) {
      double p=(i+.5)/12; x[i+4] =r2*coscf(p); y[i+4] =r2*sincf(p); }
  for (int i = 0; i < 16; i++) {
      // The outer ring uses no half-step offset, unlike the inner rings.
      double p=(i+.0)/16; x[i+16]=r3*coscf(p); y[i+16]=r3*sincf(p); }
  } else if (shape == 12) { si=1; olut=6; /* 64APSK */
  float r4 = (7/8.0f) * scl;
  float r3 = 0.75471693f * r4;
  float r2 = 0.47735846f * r4;
  float r1 = 0.18867923f * r4;
  for (int i = 0; i <  4; i++) {
      double p=(i+.5)/4; x[i+ 0]=r1*coscf(p); y[i+ 0]=r1*sincf(p); }
  for (int i = 0; i < 12; i++) {
      double p=(i+.5)/12; x[i+ 4]=r2*coscf(p); y[i+ 4]=r2*sincf(p); }
  for (int i = 0; i < 20; i++) {
      double p=(i+.5)/20; x[i+16]=r3*coscf(p); y[i+16]=r3*sincf(p); }
  for (int i = 0; i < 28; i++) {
      double p=(i+.5)/28; x[i+36]=r4*coscf(p); y[i+36]=r4*sincf(p); }
  }
else { switch (shape) {
     case 4: si=0; olut=2; hlut=2; break;  /* 4QAM QPSK */
     case 5: si=1; olut=2; hlut=2; break;  /* 4QAM OQPSK */
     case 6: si=1; olut=2; hlut=2; break;
     case 7: si=2; olut=2; hlut=2; break;
     case 13: si=1; olut=4; hlut=4; break; /* 16QAM */
     case 14: si=1; olut=5; hlut=6; break; /* 32QAM */
     case 15: si=1; olut=6; hlut=8; break; /* 64QAM */
     case 16: si=1; olut=7; hlut=12; break;/* 128QAM */
     case 17: si=1; olut=8; hlut=16; break;/* 256QAM */
     case 18: si=1; olut=9; hlut=24; break;/* 512QAM */
     case 19: si=1; olut=10; hlut=32; break; }/* 1024QAM */
     // For example, 16QAM with scl=1 gives ampd=0.5 and the levels -0.75, -0.25, 0.25, 0.75.
     float ampd=2*scl/hlut;
     float amp0=-scl+ampd/2;
     for (int i=0; i<hlut; i++) {for (int j=0; j<hlut; j++) {
       // 32QAM, 128QAM and 512QAM take a square grid and drop the corners that lie outside a
       // central cross of rows and columns.
       if (shape==14 && (i<1||i>4) && (j<1||j>4)) continue;
       if (shape==16 && (i<2||i>9) && (j<2||j>9)) continue;
       if (shape==18 && (i<4||i>19)&& (j<4||j>19)) continue;
       x[k] = amp0+i*ampd; y[k]=amp0+j*ampd; k++; }}
}
return olut;
} /* end generate */
} /* end Mapper */

/** AWG Core */

public static class CORE extends Core implements Modefs
{
public int rfp,mod,map,fec,scr,ups;           /* verilog properties */
double ps,dps,p,dp; float fscl,lfps,dfps; int bpw; /* phase accumulators, scaling */
int iper,nper,mper,flgs,pr,princ,mlut;        /* build dependent */
float[] xlut,ylut;                            /* XY LUT internal */
int din,dinc,ntap,nrpt,mrpt;                  /* control regs */
CoreComponent.CxTapBuf vd;                    /* VD data tap buffer */
CoreComponent.RomF2Di  rft;                   /* pulse shaping filter ROM */
int scrvec;                                   /* scrambler shift */
int[] seq; int iseq,mseq;                     /* LRS sequence control */
int di,db,imon,mmon,lrsc,lrsp,cups,cper;      /* control regs */
int ifbd,mfbd;                                /* control regs */
public double midx,fS,fSym,tOff;              /* user properties */
public int frame;
public double fbwf;                           /* pulse filter norm BW */
public int obpw;                              /* output bpw override */
public int lmod,bups; public int fbd; public boolean mute;
public boolean running;

public int init()
{ mod=0; midx=1.; fbwf=1.;                    /* shape parameters */
 fS=-1.; dp=0.; dps=0.25; tOff=0.; fscl=-1.f; ntap=-1; obpw=-1; /* output fmt */
 iseq=0; scr=-1;                              /* Scrambler */
 map = 2; nper = 1; mper = 0;                 /* IQ Mapper */
 ups=1; bups=0; lrsp=0; lrsc=0; frame=1920;
 running=false; fbd=-1; mfbd=0;               /* internal */
 return 0; }

/** Find smallest multiplier N that makes the phase step an integer within a bounded error */
public int findMoN(double dphase)
{ int lmon=(1<<(20));
  int lmin=0;
  double lerr=1e-12;
  for (int i=2; i<lmon; i++)
  { double phase = (dphase * i);
    double err = fabs(phase - round(phase));
    if (err < lerr) { lerr=err; lmin=i; break; } }
  return lmin; }

/** Set bit precise phase step dps from the current dps and fS, and
 recompute fSym and mmon. Reports when the requested symbol rate
 cannot be met exactly. */
public void setDps()
{ double odps=dps;                            /* save user value */
  double freq = dps*fS;                       /* desired symbol rate */
  dps = dptx2d(d2dptx(dps));                  /* dps accurate to max precision */
  fSym= dps * fS;                             /* set corresponding fSym */
  // The search for a correction multiplier runs only when the bit-exact rate differs from the rate
  // that was asked for.
  mmon=0; if (fSym!=freq)
  { mmon = findMoN(odps);                     /* nearest symbol measurement */
    if (mmon>1)
    { double err = frac(dps * mmon);          /* rounding error fraction */
      if (err > 0.5) /* reduce max err to half to do round to nearest vs floor */
      { dps = dptx2d(d2dptx(dps)+4);          /* step the last bits by 4 */
        err = frac(dps * mmon);
        fSym= dps * fS; }
      if (err > 0.001 && (fSym!=freq)) System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f MoN=%d perr=%8.6f\n",fS,freq,fSym,mmon,err);
      fSym= odps * fS; }                      /* set best possible symbol rate */
    else System.out.printf("AWG fS=%18.9f fSym=%18.9f fActual=%18.9f\n",fS,freq,fSym); }
  // mmon is stored as the count minus one so that it can serve directly as the terminal value of
  // the imon counter in process.
  mmon = (mmon==0? 0 : mmon-1);
  dfps=d2f(dps); putVars("dps,dfps,mmon"); }

public void setRate(double sr)
{ if (sr>MAXCR*2f) { System.out.printf("Desired sample rate = %f limited to max supported rate of %d\n",
           sr,MAXCR*2); sr=MAXCR*2f; }
  // Above MAXCR the core runs two outputs per clock, so fS is the per-clock rate; for example,
  // sr=400e6 gives ups=2 and fS=200e6.
  ups = (sr>MAXCR? 2:1);
  fS = sr/ups; }

public void setCUPS(int c)
{ cups = (c>=0? c : (mute? 0 : bups+2));    /* use given cups to debug, or set auto */
  if (running) putVars("cups");  }

public void setMute(int m)
{mute=(m!=0); setCUPS(-1); }

public void setFcny(double f)
{ bups=0; dp=f;
  if (ups==2)
  { if (f<-0.2) {bups=-1; dp=(f+0.25)*ups; }
    else if (f<0.2) {bups=0; dp=(f-0.0)*ups; }
    else {bups=1; dp=(f-0.25)*ups; } }
  if (f < -0.5 || f > 0.5) bups=0;            /* special case xover DUC */
  cups = (mute? 0 : bups+2);
  if (running) putVars("dp,cups"); }

public void setFreq(double f)
{setFcny(f/(fS*ups)); }

public void setFsym(double f)
{ fSym = f;                                   /* force fSym to user value */
  dps = nper * fSym / fS;                     /* adjust dps to user values */
  setDps();                                   /* calculates mmon and base fSym */
  // For example, fS=150e6 and fSym=1e6 give d2i(100)-1=99.
  mfbd = d2i(fS/(1.5*fSym))-1; }

public void setGain(double gain)
{ if (mod>=2) gain -= 3.0;                    /* 3db gain reduction */
  if (mod>=6) gain -= 3.0;                    /* further 3db gain reduction */
  // The gain is in dB with 6 dB taken as a factor of 2, and the division by 15 removes the scale
  // applied in genFilt through i2f(15).
  fscl = d2f(pow(2.,gain/6.))/i2f(15);
  putVars("fscl"); }

public void setFrame(int len)
{frame=len;}

public void setSpec(double v)
{ boolean sweep=false; int mxseq= (1<<(OMSEQ));
  midx=v;
  if (mod==1 && fS>0.) { mseq= 0;
    if (midx>0.) { sweep=true;                /* sweep using max 1 sec LUT read */
     // This is the number of samples for each step of the sweep, so that one full pass through the
     // 2^(OSEQ+OTAP) positions takes about 1/midx seconds.
     mseq=d2i(fS*dps/midx/(1<<(OSEQ+OTAP)));  /* time of one LUT pass */
     if (mseq<1) {System.out.printf("Unable to perform CW sweep parameters min=%d\n",mseq); mseq=1;}
     if (mseq>mxseq) {System.out.printf("Unable to perform CW sweep parameters max=%d\n",mseq); mseq=mxseq;}}
    flgs=setBit(flgs,5,sweep);
    if (running) {if (mseq>0) mseq--; putVars("flgs,mseq"); if (!sweep) {dinc=0; putVars("dinc");}}
}}

public void genSeq(int olut)
{ int i=0,seed=123456; int lrs=~seed;
  // The mask keeps olut bits of each symbol.
  int mask=(1<<olut)-1; int mxseq= (1<<(OMSEQ)); mseq=NSEQ-3;
/* check rfp modes */
  if (rfp==1) { for (int j=0; j<=32-olut; j+=olut) seq[i++] = 0x8000|(0x518D2E82>>j&mask); /* ICE sync word */
    // Bit 14 marks the last sync entry, and process steps dinc when it reaches that entry.
    seq[i-1] |= 0x4000; mseq= frame+i;        /* flag end of sync word */
    if (mseq> NSEQ) { System.out.printf("Total RFP frame data=%d + sync=%d > max seq=%d\n",frame,i,NSEQ); mseq=NSEQ; } }
  if (mod==1)                                 /* special case, 1 tone CW or sweep */
  { scr=0; mseq=1; seq[0]= 0; setSpec(midx); }
  else
  { for (; i<mseq; i++)
    { if (scr!=1) lrs = 0;
      else for (int j=0; j<8; j++) lrs = lrs<<1 | 1 ^ getBits(lrs,0,0)
      ^ getBits(lrs,1,1) ^ getBits(lrs,5,5) ^ getBits(lrs,25,25);
      seq[i] = lrs & (NLUT-1); }
    if (lrsp < 0) { mseq=d2i(fSym); if (mseq>mxseq) {System.out.printf("Err: fSym=%d > max fSym=%d for 1 sec resync\n",mseq,mxseq); mseq=mxseq;}}}
  // mseq is stored as the last valid index, and process compares iseq against it with >=.
  mseq--; /* stored as last index */
}

/** Initialize FIR filter memory array with shaping filter locally required */
public void genFilt()
{ int nt = nrpt*ntap; double fw=fbwf; float scl = nrpt*i2f(15);
  if (mod==2) fw = 2*midx/nper;              /* bandwidth is related to fsk delta and channel spacing */
  if (mod==3) fw = 4*midx/nper;
  if (mod==6) fw /= 2;
  float[] ctap = new float[nt*2];
  Filters.genFirKais(1,(fw/nrpt),0.,(0.05/nrpt),90,ctap,nt);
  // Every second ctap value is taken, and coefficient i of the design goes to phase k of tap j.
  for (int i=0,j=0; j<ntap; j++) { for (int k=0; k<nrpt; k++,i+=2) { rft.set(k,j,ctap[i]*scl); } }
  // An extra tap past the end is filled by linear extrapolation from the last two used
  // coefficients, so interpolation at the final phase has a neighbour to use.
  rft.set(0,ntap,(2*ctap[(2*nt)-2]-ctap[(2*nt)-4])*scl); }

/** Generate the XY output coefficients look up table from the
 source XY constellation table in place, rotated around
 the circle in 16 discrete steps. */
public void genRotates()
{ int ii=16, nn=mlut+1; float p,bx,by,ax,ay;
  for (int i=0; i<ii; i++)
  { p= i2f(i)/ii; bx=coscf(p); by=sincf(p);
    for (int n=0; n<nn; n++)
      { ax=xlut[n]; ay=ylut[n];
        xlut[(i<<4)+n] = ax*bx-ay*by;
        ylut[(i<<4)+n] = ax*by+ay*bx; } }
}

/** Initialize mapper parameters and the symbol LUT for the current modulation mode */
public void genMod()
{ if (mod==6) { /* oqpsk */ nper=2; mper=1; }
  else if (mod==2) { nper=imax(1,(int)(midx*2)); mper=2*nper-1; }
  else if (mod==3) { nper=imax(1,(int)(midx*4)); mper=2*nper-1; }
  else { /* all others */ nper=1; mper=0; }
  int olut = Modems.getSymbolMap(mod,map,1.,midx,nper,xlut,ylut);
  int nlut = 1<<olut; mlut=nlut-1;
  // An explicit bpw override applies only when no FEC is set.
  bpw= (obpw>=0 && fec==0? obpw : olut); dinc = 0;
  genSeq(olut);
  if (running)
  { putVars("seq,mseq,nper,mper,dinc");
    putVars("xlut,ylut,mlut,bpw"); }
  lmod=mod; }

/** Set a named property, regenerating the modulator tables when running */
public int set(String name, CoreComponent.Value val)
{ int lmod=mod; double lmidx=midx,lfSym=fSym;
  if      (isMatch(name,"S:SHAPE")) mod = val.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
  else if (isMatch(name,"D:MIDX"))  setSpec(val.toD());
  else if (isMatch(name,"D:SPEC"))  setSpec(val.toD());
  else if (isMatch(name,"S:RFP"))   rfp = val.toItem("NONE,ICE,FR1K,DVBS,DVBS2,DVBS2X,GSM");
  else if (isMatch(name,"S:MOD"))   mod = val.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
  else if (isMatch(name,"L:MOD"))   mod = val.toL();
  else if (isMatch(name,"S:FEC"))   fec = val.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23");
  else if (isMatch(name,"L:FEC"))   fec = val.toL();
  else if (isMatch(name,"S:SCR"))   scr = val.toItem("NONE,LRS,V35,IES");
  else if (isMatch(name,"L:FRAME")) frame = val.toL();
  else if (isMatch(name,"D:FS"))    setRate(val.toD());
  else if (isMatch(name,"D:FREQ"))  setFreq(val.toD());
  else if (isMatch(name,"D:COFF"))  setFreq(val.toD());
  else if (isMatch(name,"D:FCNY"))  setFcny(val.toD());
  else if (isMatch(name,"D:FSYM"))  setFsym(val.toD());
  else if (isMatch(name,"D:BAUD"))  setFsym(val.toD());
  else if (isMatch(name,"D:FBWF"))  fbwf = val.toD();
  else if (isMatch(name,"D:TOFF"))  tOff = val.toD();
  else if (isMatch(name,"L:NTAP"))  ntap = val.toL();
  else if (isMatch(name,"L:BPW"))   obpw = val.toL();
  else if (isMatch(name,"L:LRSP"))  lrsp = val.toL();
  else if (isMatch(name,"L:LRSI"))  lrsc = val.toL();
  else if (isMatch(name,"L:FBD"))   fbd = val.toL();
  else if (isMatch(name,"D:GAIN"))  setGain(val.toD());
  else if (isMatch(name,"L:GAIN"))  setGain(val.toD());
  else if (isMatch(name,"L:CUPS"))  setCUPS(val.toL());
  else if (isMatch(name,"L:MUTE"))  setMute(val.toL());
  else return super.set(name,val); /* calls set list of parents if no match */
  if (!running) return 0;
  // For FSK modes a change of midx or fSym alters nper, so lmod is cleared to force genMod to run
  // again.
  if (mod>=2 && mod<=3 && (midx!=lmidx || fSym!=lfSym)) /* force mseq adjustment re LRS calc*/
    lmod=0;
  if (mod!=lmod) { int lnper=nper; genMod();
    if (nper!=lnper) { dps=dps*nper/lnper; setDps(); } }
  return 0; }

public int get(String name, CoreComponent.Value val)
{ if      (isMatch(name,"D:FS"))    val.fromD(fS*ups);
  else if (isMatch(name,"D:FSYM"))  val.fromD(fSym);
  else if (isMatch(name,"D:FREQ"))  val.fromD(dp*fS);
  else if (isMatch(name,"L:CUPS"))  val.fromL(cups);
  else if (isMatch(name,"L:MOD"))   val.fromL(mod);
  else if (isMatch(name,"L:FEC"))   val.fromL(fec);
  else if (isMatch(name,"S:RFPLIST")) val.fromS("NONE,ICE,FR1K,DVBS,DVBS2,DVBS2X,GSM");
  else if (isMatch(name,"S:MODLIST")) val.fromS("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM");
  else if (isMatch(name,"S:MAPLIST")) val.fromS("LINEAR,BRGC,BNRGC,BRGCIX,BRGCIY,BRGCIXY,BRGCBT");
  else if (isMatch(name,"S:FECLIST")) val.fromS("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23");
  else if (isMatch(name,"S:SCRLIST")) val.fromS("NONE,LRS,V35,IES");
  else return super.get(name,val);
  return 0; }

public int open()
{ double ratio= fS/fSym;                    /* output ratio of tx rate to sym rate */
  if (mod==6 && ratio< 2.1)                 /* oqpsk */
    System.out.printf("AWG oqpsk output ratio=%f must be > 2.1\n",ratio);
  if (fscl<0.f) setGain(-3.);               /* default gain */
  if (scr<0) scr= (fec==0? 1:0);            /* enable LRS by default if no FEC */
  // The tables must exist before genMod fills them, and the rate must be fixed afterwards because
  // genMod can change nper, which setFsym uses.
  seq = new int[NSEQ]; xlut = new float[NLUT]; ylut = new float[NLUT]; genMod();

  setFsym(fSym);                            /* extract bit exact fSym */

/** allocate and initialize VD filter, clear shift registers and vectors */
  if (ntap<=0) ntap= mod<=0? RTAP :          /* CW default RTAP taps */
    (mod==6? 7 :                             /* OQPSK default narrow digital filter */
    (mod==2 || mod==3? 21 : 7));
  if (ntap>RTAP) {System.out.printf("Warn ntap=%d limited to ntap=%d for this compile\n",ntap,RTAP); ntap=RTAP;}
  // This rounds up; for example, ntap=21 with PTAP=16 gives cper=2 clocks.
  cper= (ntap+PTAP-1)/PTAP;                  /* calc min number of chained clocks needed to contain one hlen */
  if (fS>MAXCR/cper) {cper=imax(1,d2i(MAXCR/fS)); int mtap=PTAP*cper; System.out.printf("Number taps=%d at fS=%f too large max=%d for FPGA load PTAP=%d RTAP=%d\n",ntap,fS,mtap,PTAP,RTAP); ntap=mtap; }
  int mtap=PTAP*cper;
  nrpt=NFILT; mrpt=nrpt-1;                   /* interpolation ratio */
  vd = new CoreComponent.CxTapBuf(OTAP,1,PTAP,0); vd.setLength(ntap);
  rft = new CoreComponent.RomF2Di(OFILT,OTAP,PTAP); genFilt(); pr=0; ps=0.; p=0.; /* accumulator */
  di=0;
  lfps=1.0f; iper=0; ifbd=0; imon=1; scrvec=0; /* Clear state machine, other variables */

/** set initial flags */
  flgs=0;
  flgs=setBit(flgs,0,bpw==0);               /* generate input flag */
  flgs=setBit(flgs,1,bpw==RTAP);            /* bypass mapper flag */
  flgs=setBit(flgs,2,mod==1);               /* CW mode flag */
  flgs=setBit(flgs,3,mod==6);               /* OQPSK flag */
  flgs=setBit(flgs,4,mmon>0);               /* mon latch flag */
  flgs=setBit(flgs,5,bpw==0 && mod==1 && midx>0.);/* CW sweep inc */
  flgs=setBit(flgs,6,bpw==0 && mod!=1 && lrsp<0);/* fsym lrsc reset */

/** set reset values */
  if (lrsp==0 || lrsp==-1)                   /* auto selects default period */
    lrsp=LRSPM;
  // After this line lrsp is positive; its original sign survives only in flag bit 6.
  if (lrsp<0) lrsp=-lrsp;                    /* sign only selects the fsym reset flag */
  if (fbd>0) mfbd=fbd/ups-1;                 /* user override */

  // princ gives the rotation step in sixteenths of a circle for each symbol: 2 for mode 7 and 6
  // for mode 8.
  princ= (mod==7? 2: (mod==8? 6: 0)); if (princ!=0) genRotates();
  setCUPS(-1);                               /* set initial reset values */
  running=true;
  return 0; }

public int process(CoreComponent.Stream si, CoreComponent.Stream so)
{ CoreCommon.CxFloat cm = CoreCommon.CxFloat.stk();
  CoreCommon.CxFloat cb = CoreCommon.CxFloat.stk(), sc = CoreCommon.CxFloat.stk(), fo = CoreCommon.CxFloat.stk();
  CoreCommon.CxFloat cn = CoreCommon.CxFloat.stk(), cmr = CoreCommon.CxFloat.stk(), cmrs = CoreCommon.CxFloat.stk();
  boolean gen=getBit(flgs,0), byp=getBit(flgs,1);
  boolean cw=getBit(flgs,2), oqp=getBit(flgs,3), mon=getBit(flgs,4);
  boolean zbinc=getBit(flgs,5), zlrsc=getBit(flgs,6);

  so.setC(cups);
  while ((gen || si.rok) && so.wok) {

/** advance the symbol phase accumulator */
    float fps=d2f(ps); ps= (mon && imon==0)? 0.: frac(ps+dps); imon=(imon>=mmon? 0 : imon+1);
    // A wrap of the fractional symbol phase makes the new value no larger than the previous one,
    // and that marks a symbol boundary; lfps starts at 1.0 in open so the first sample always
    // loads a symbol.
    boolean load = fps <= lfps; lfps=fps;    /* phase wrap starts a new symbol */

    if (load)
    { boolean sos = iper==0||iper==nper;     /* shared sym start or only one */
      int lper=iper; iper= (iper==mper?0:iper+1);

      if (sos)
      { scrvec=seq[iseq&(NSEQ-1)]; iseq= (iseq>=mseq? 0: iseq+1);
        boolean zseq = iseq==0;
        // Bit 15 of a sequence entry marks a sync word entry, so the symbol data is forced to zero
        // and the sync pattern in the low bits alone selects the symbol.
        if (getBit(scrvec,15)) di=0;         /* sync entry */
        else if (gen) di=din&NLUT-1;         /* generated data */
        else di=si.rdBits(bpw);              /* input data */
        din= cw? din+(dinc>>6):lrsc;
        // When the fsym reset flag is set, the LRS counter restarts at -1 each time the sequence
        // wraps, which realigns it once per sequence pass.
        lrsc = zlrsc && zseq? -1 : iLRSP(lrsc,lrsp);
        if (getBit(scrvec,14) || (zbinc&&zseq)) dinc++; }

      /* Linear symbol mapper and differential rotator */
      int dix=(di^scrvec)&mlut;              /* Linear mapper */
      int diy= sos?
        db&2|dix&1 :
        dix&2|db&1;
      // Outside OQPSK the LUT index packs the symbol into the low bits and the period and rotation
      // counts from bit 4 up, matching the layout of 16-entry blocks written by generate and
      // genRotates.
      db= oqp? diy :
        dix|lper<<4|pr<<4;                   /* OQPSK : Linear mapper */

      // The addition is done before the mask, so the rotation index stays in 0..15; princ is 0
      // except for the 1P4QPSK and 3P4QPSK modes.
      pr=pr+princ&0xf;                       /* advance rotation index */
      cm.x=xlut[db]; cm.y=ylut[db];          /* Mapper LUT values */
      cb.x=L2Fx(di); cb.y=L2Fy(di);          /* bypassed values */
      vd.load(byp? cb : cm); }               /* Load correct value and step VD */

    fo.x = 0.0f; fo.y = 0.0f;
    // Only ntap taps are summed; open keeps ntap at or below RTAP and the tap buffer was sized
    // with setLength(ntap).
    for (int ia=0; ia<ntap; ia++) { CoreCommon.CxFloat fdi = CoreCommon.CxFloat.stk();
    CoreCommon.CxFloat fdix = CoreCommon.CxFloat.stk();
    float ftx=rft.getrN(lfps,ia+0); float ft = ftx;
    vd.get(ia,fdix); fdi=fdix;
    fo.x += ft * fdi.x; fo.y += ft * fdi.y; }
    cn=fo;                                   /* filter output */

/** calculate Fcarrier and mix */
    float fp=d2f(p+dp); p=frac(p+dp);
    sincoscf(fp,sc); mulcc(cn,sc,cmr);

/** scale and write output */
    boolean zfbd = ifbd==mfbd;
    // ifbd counts 0..mfbd and wraps; zfbd is true on the sample where the count wraps.
    ifbd= (ifbd==mfbd? 0 : ifbd+1);
    mulcf(cmr,fscl,cmrs);
    so.wrCFI(cmrs);
} return 0; }
public int close()
{return 0;}
} /* end AWG core */
}  /* end AWG */
