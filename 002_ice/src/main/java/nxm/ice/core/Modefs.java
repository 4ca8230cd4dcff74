/*
 * Holds shared name lists and numeric codes for the modem cores. MOD implements it and passes
 * modList, fecList and fmtList to toItem when parsing MOD, FEC and FMT. Each list is a
 * comma-separated string paired with integer constants whose numbering relative to list position
 * differs from list to list.
 */
package nxm.ice.core;

public interface Modefs
{
   /**
    * RFP codes equal their zero-based position in rfpList, from NONE at 0 to GSM at 6.
    */
   public static final String rfpList = "NONE,ICE,FR1K,DVBS,DVBS2,DVBS2X,GSM";
   public static final int    RFP_NONE   = 0,
                              RFP_ICE    = 1,
                              RFP_FR1K   = 2,
                              RFP_DVBS   = 3,
                              RFP_DVBS2  = 4,
                              RFP_DVBS2X = 5,
                              RFP_GSM    = 6;

   public static final String modList = "CW,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM";
   /**
    * MT codes start at 1, so CW, at position 0 in modList, is 1 and 1024QAM, at position 20, is
    * 21.
    */
   public static final int    MT_CW       = 1,
                              MT_FSK      = 2,
                              MT_4FSK     = 3,
                              MT_BPSK     = 4,
                              MT_QPSK     = 5,
                              MT_OQPSK    = 6,
                              MT_1P4QPSK  = 7,
                              MT_3P4QPSK  = 8,
                              MT_8PSK     = 9,
                              MT_16PSK    = 10,
                              MT_16APSK   = 11,
                              MT_32APSK   = 12,
                              MT_64APSK   = 13,
                              MT_8QAM     = 14,
                              MT_16QAM    = 15,
                              MT_32QAM    = 16,
                              MT_64QAM    = 17,
                              MT_128QAM   = 18,
                              MT_256QAM   = 19,
                              MT_512QAM   = 20,
                              MT_1024QAM  = 21;

   public static final String fecList = "NONE,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23";
   /**
    * FEC codes equal their zero-based position in fecList. MOD checks FEC_NONE to decide whether
    * the AWG also receives BPW.
    */
   public static final int    FEC_NONE    = 0,
                              FEC_REP2    = 1,
                              FEC_REP3    = 2,
                              FEC_HAM74   = 3,
                              FEC_HAM84   = 4,
                              FEC_HAM128  = 5,
                              FEC_GLY2412 = 6,
                              FEC_SD2216  = 7,
                              FEC_SD3932  = 8,
                              FEC_SD7264  = 9,
                              FEC_V27     = 10,
                              FEC_V27P12  = 11,
                              FEC_V27P23  = 12,
                              FEC_V27P34  = 13,
                              FEC_V27P45  = 14,
                              FEC_V27P56  = 15,
                              FEC_V27P67  = 16,
                              FEC_V27P78  = 17,
                              FEC_V29     = 18,
                              FEC_V29P12  = 19,
                              FEC_V29P23  = 20,
                              FEC_V29P34  = 21,
                              FEC_V29P45  = 22,
                              FEC_V29P56  = 23,
                              FEC_V29P67  = 24,
                              FEC_V29P78  = 25,
                              FEC_V39     = 26,
                              FEC_V615    = 27,
                              FEC_TCM     = 28,
                              FEC_TCM23   = 29;

   public static final String mapList = "LINEAR,BRGC,BNRGC,BRGCIX,BRGCIY,BRGCIXY,BRGCBT";
   /**
    * MAP codes start at 1 like the MT codes, so LINEAR at position 0 is 1.
    */
   public static final int    MAP_LINEAR    = 1,
                              MAP_BRGC      = 2,
                              MAP_BNRGC     = 3,
                              MAP_BRGCIX    = 4,
                              MAP_BRGCIY    = 5,
                              MAP_BRGCIXY   = 6,
                              MAP_BRGCBT    = 7;

   public static final String scrList = "NONE,LRS,V35,IES";
   /**
    * SCR codes equal their position in scrList, with NONE at 0.
    */
   public static final int    SCR_NONE = 0,
                              SCR_LRS  = 1,
                              SCR_V35  = 2,
                              SCR_IES  = 3;

   public static final String fmtList = "Auto,None,Hard,Soft,VHard,VSoft,RawIQ,VRaw";
   /**
    * Each FMT code is one less than its position, because Auto comes first and is -1. MOD compares
    * fmt with FMT_VHARD and FMT_VSOFT to give the FEC a zero length.
    */
   public static final int    FMT_AUTO = -1,
                              FMT_NONE =  0,
                              FMT_HARD =  1,
                              FMT_SOFT =  2,
                              FMT_VHARD=  3,
                              FMT_VSOFT=  4,
                              FMT_RAWIQ=  5,
                              FMT_VRAW =  6;

   /**
    * Further fixed integer values shared by name with each implementing class, including the
    * 32-bit frameSync word.
    */
   public static final int
                              V27PA  =  109,
                              V27PB  =   79,
                              V29PA  =  431,
                              V29PB  =  285,
                              frameSync = 0x518D2E82,
                              soft34bpw = 8;
}
