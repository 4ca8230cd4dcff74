package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

 /**
  * This component handles the streaming FEC decode
  */
 public class REC extends CoreFactory
 {
   public final static int FLOW = 1;
   
   public final static int IFMT=2;  
   public final static int OFMT=2;
   public final static int BW=32; // bitwidth of module = 32  
   public final static int MO=9;
   public final static int MP=12;
   public final static int OLUT=14;  // log2 of the LUT size
   public final static int NLUT=1<<OLUT;
   
   public static class JVM extends CORE
   {
     public JVM()
     { 
       setFlow(FLOW);       // Configure this bypass core process to run in JVM
     }
   }

   public static class CPU extends CoreNative
   {
     public CPU()
     { 
       setFlow(FLOW);       // Configure this native core process to run on CPU      
     }

     public native long alloc(); // Return pointer to allocated native code
   }
   
   public static class VHS extends CoreNative
   {
       public VHS()
       { 
         setFlow(FLOW);       // Configure this core process to run on VHS / OpenCL device           
       }

       public native long alloc(); // Native module accessed using JNI method call         
   }

   public static class ICE extends CoreNative
   {
       public ICE()
       { 
         setFlow(FLOW);       // Configure this core process to run on ICE device
       }

       public native long alloc(); // Native module accessed using JNI method call
   }
   
   public static class CORE extends Core implements Modefs
   {
     public int alg; // Algorithm for FEC
     public int len; // Block length
     public int mod; // Modulation type
     public int scr; // Scrambler type  
     public int fmt; // Source data format
     
     public void setBypass(boolean onoff)
     {
        if (onoff) flgs|=1; else flgs&=~1;       
     }

     public void setLength(int length)
     {
        len = length;
     }
     
     public void formLUT(int fec)
     {     
       // 12 input bits (state, inputs) generates 3 output bits + 1 error bit
       int[] elut = new int[NLUT]; // temporary decode LUT
       // Fill decode for soft mux data or FEC/Demux LUT       
       int iom = Modems.getFECLUT(fec, elut, pflgs);
       olen = (iom>>0)&0xff;  // Output max bit length
       ilen = (iom>>8)&0xff;  // Input shift width bits
       mask = (iom>>16)&0xfff;
       mpunc = (iom>>28)&0xf;

       // Number of input symbol values to try: 8 for 3 or more input bits, 4 for 2, else 2.
       int ni = ilen>=3 ? 8 : ilen==2 ? 4 : 2;   
 
       // This loop uses the field shft as its counter, so it is left at 512 until open resets it
       // to 0.
       for (shft=0; shft<512; shft++)         
         for (int bi=0; bi<ni; bi++)
         {
           // A score of 0 means the expected code for that state and output matches the input
           // symbol exactly.
           int score0 = bi ^ elut[shft<<olen&mask|0];
           int score1 = bi ^ elut[shft<<olen&mask|1];
           int score2 = bi ^ elut[shft<<olen&mask|2];
           int score3 = bi ^ elut[shft<<olen&mask|3];
           errs = 0;           
           int bo;
           
           if (olen==2) { // two bit output case
             bo = (score0==0) ? 0 : (score1==0) ? 1 : (score2==0) ? 2 : 3;
             
             // An error is counted only when no candidate output matches the input symbol.
             if ((score0!=0)&&(score1!=0)&&(score2!=0)&&(score3!=0)) errs++;
           } else {             
             bo = (score1<score0) ? 1 : 0;
             if ((score0!=0)&&(score1!=0)) errs++;
                          
             // Entries at 0x1000 and 0x2000 give one-bit decisions keyed by bit 0 and bit 1 of the
             // input, used for punctured inputs.
             if (score0==0) rlut[0x1000|(bi>>0&1)<<9|shft]=bo;
             if (score1==0) rlut[0x1000|(bi>>0&1)<<9|shft]=bo;
             
             if (score0==0) rlut[0x2000|(bi>>1&1)<<9|shft]=bo;
             if (score1==0) rlut[0x2000|(bi>>1&1)<<9|shft]=bo;
           }
           
           // Main table entry: error flag in bit 3, decided output bits in the low 3 bits, index
           // is input<<9 | state.
           rlut[0x0000|bi<<9|shft] = (errs<<3)|bo;
         }
     }

     public int init()
     {       
       alg = 0;
       len = 0;       
       scr = -1; // auto select scrambler setting
       fmt = 0;
       errs = 0;
       flgs = 0;
       vflg = 0x10;
       return 0;
     }

     public int set(String key, Value value)
     {
       if      (isMatch(key, "S:ALG")) alg = (int)value.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23"); 
       else if (isMatch(key, "S:FEC")) alg = (int)value.toItem("NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23");       
       else if (isMatch(key, "S:MOD")) mod = (int)value.toItem("CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM"); 
       else if (isMatch(key, "S:SCR")) scr = (int)value.toItem("NONE,LRS,V35,IES");  
       else if (isMatch(key, "L:LEN")) len = (int)value.toL();
       else if (isMatch(key, "S:FMT")) fmt = (int)value.toItem("Auto,None,Hard,Soft,VHard,VSoft,RawIQ,VRaw");
       else if (isMatch(key, "L:VFLG")) vflg = (int)value.toL();
       else if (isMatch(key, "L:ERRS")) errs = (int)value.toL();
       else if (isMatch(key, "L:UALG")) alg = (int)value.toL();       
       else return super.set(key, value);
       return 0;
     }

     public int get(String key, Value value)
     {          
       if (isMatch(key, "L:ALG")) value.fromL(alg);
       else if (isMatch(key, "L:SCR")) value.fromL(scr);         
       else if (isMatch(key, "L:LEN")) value.fromL(len);         
       else if (isMatch(key, "L:ERRS")) value.fromL(errs);         
       else return super.get(key, value);
       return 0;
     }
          
     int shft;
     int mask;

     // Variables for bitstream processing
     int mfr;
     int ifr;
     int ipunc;
     int mpunc;
     int errs;
     int omask;
     int vflg;
     
     int[] pflgs;
     int[] rlut;
     
     int ilen;
     int olen;
     
     int flgs; 

     int scrc;
     int scrv;

     Viterbi vit;

     int[] ilenbs;
     
     public int open()
     {
       int bpw = Modems.getBitsPerSym(mod);
       if ((flgs&1)!=0) alg = 0; // force to FEC None case
       
       if (scr<0)
       {
         // When no scrambler is chosen, 1 is used without FEC and 0 with it.
         scr = alg==0 ? 1 : 0;
       }
      
       if (fmt>=5) // select all hard/soft parallel cases for output
       {
         alg = 0; // disable fec
         scr = 0;
       }
       
       vit = new CoreComponent.Viterbi();
       
       pflgs = new int[8];
       rlut = new int[0x4000];
       formLUT(alg);
      
       ifr = 0;
       shft = 0;
       ipunc = 0;
       errs = 0;
       // omask is built from olen set by formLUT, before the bypass and scrambler cases below
       // change olen.
       omask = (1<<olen)-1;
       if (fmt==-1) fmt = alg==0 ? 1 : 2;
              
       if (scr>1)
       {
         flgs |= 4; // enable scrambler
         if (alg==0) { olen = 1; ilen = 1; }
       }
       
       if (alg==0 && scr<=1)
       {
         flgs |= 1; // bypass fec decoder
         // In full bypass whole 32-bit words go straight through.
         olen = BW; ilen = BW; // pass full words
       }
       
       if (len>0)
       {
         flgs |= 2; // enable (length) re-framer
         // mfr is the last index of a frame, so the re-framer restarts every len inputs.
         mfr = len-1;
       }
       
       if (fmt==3||fmt==4) flgs|=8; // soft decision data
       if (fmt==2||fmt==4) { flgs|= (bpw>8) ? 0x10 : 0x20;; } // 3 or 4 bit sub-packing
                    
       if ((fmt==2||fmt==4)&&alg==0) System.out.printf("Error: Soft decision path without FEC not coded\n");

       if (getBit(flgs,4)) vflg|=0x1; // For wider input modes set the 3,4 and x bit for Viterbi FEC
       if (getBit(flgs,5)) vflg|=0x2; // For wider input modes set the 3,4 and x bit for Viterbi FEC

       if (alg==28 || alg==29) vflg|=0x4;  // TCM modes
       if (scr>1) vflg|=8;                 // scrambler enabled
       
       // determine number of bits to extract per input symbol (4, 3 or 1 bit per bit)
       ilenbs = new int[8];
       // Bits read per symbol scale with the soft width: with 4-bit soft data, 2 bits of input
       // means 8 stream bits.
       for (int i=0; i<4; i++) ilenbs[i] = getBit(flgs,5) ? i*4 : getBit(flgs,4)? i*3 : i;
       return 0;
     }
          
     public int process(Stream si, Stream so)
     {                          
       boolean bypass  = getBit(flgs,0); // bypass right through
       boolean framed  = getBit(flgs,1); // length framed
       boolean scramb  = getBit(flgs,2); // enable bit post scrambler
       boolean viterb  = getBit(flgs,3); // viterbi block       
       boolean soft3   = getBit(flgs,4); // pass 3 soft bits to Viterbi
       boolean soft4   = getBit(flgs,5); // pass 4 soft bits to Viterbi
       boolean softx = getBit(flgs,4) || getBit(flgs,5);
    
       int bi;
       
       while (si.rok && so.wok)
       {                       
         // The puncture pattern entry is read before the position advances, and the position wraps
         // after mpunc.
         int pflg = pflgs[ipunc];
       
         ipunc = ipunc>=mpunc ? 0 : ipunc+1; // Update punctuation position counter

         // Bit 3 of the puncture flags removes one input bit for this step.
         int ilena = ilen - getBits(pflg,3,3);
         int ilenb = softx ? ilenbs[ilena] : ilena;

         bi = si.rdBits(ilenb);
        
         if (bypass)
         {
           so.wrBits(olen, bi);
           continue;
         } else
         
         if (viterb)
         {          
           int vo = vit.process(bi,pflg,vflg);                    
           System.out.printf("Viterbi bi=%x pflg=%x vflg=%x vo=%x olen=%d\n", bi, pflg, vflg, vo, olen);           
           
           if (getBit(vo,3)) so.wrBits(olen, vo);
           continue;
         }

         boolean frows = framed && ifr==0; ifr = ifr==mfr ? 0 : ifr+1; // restart at frame boundary
         // At a frame start the state mask is zero, so decoding restarts from an empty state.
         int imask = frows ? 0 : mask;
         
         int bihd = soft4 ? IN2P(bi) : soft3 ? IO2P(bi) : getBits(bi,2,0);
         int ilut = getBits(pflg,1,0)<<12 | bihd<<9 | getBits(shft,8,0)&imask;      
         
         int rluts = rlut[ilut];
         
         shft = shft<<olen&imask | rluts&omask;
         errs += getBits(rluts,3,3);
         
         // self synchronizing descrambler
         int scrv0 = getBits(shft,0,0) ^ (frows ? 0 : getBits(scrv,3,3)^getBits(scrv,20,20)^(scrc==31 ? 1 : 0));
         // scrc counts steps where scrambler bits 1 and 9 agree; at 31 the descrambled bit is
         // forced to invert.
         scrc = frows ? 0 : getBit(scrv,1)!=getBit(scrv,9) ? 0 : scrc+1;

         scrv = frows ? 0 : scrv<<1;
         scrv = scrv|getBits(shft,0,0)<<1;
         
         so.wrBits(olen, scramb ? scrv0 : shft);
       }
       
       errs = errs;       
       
       return 0;
     }

     public int poll()
     {
       getVars("errs");
       return 1;
     }
     
     public int close()
     {
       if (alg!=0)
       System.out.printf("Decode FEC type=%d punc=%d errors=%d\n", alg, mpunc+1, errs);       
       return 0;
     }
   }
 }
