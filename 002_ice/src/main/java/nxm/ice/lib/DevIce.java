/*
 * Wraps a native device library for Java: a static load step loads the library once and records
 * this in a flag shared by all instances, and the no-argument detect() runs it before the native
 * detect. Instances expose native calls that take integer codes from the constant groups here, and
 * each comma-separated name list gives display names for a matching code range or bit field. The
 * inner DmaMap describes a memory region obtained through mapMem and maps windows of it on demand
 * by calling back into its device's native mapMem. Sizes move between plain byte counts and packed
 * "phys" ints through the conversion helpers, and unpack12xxx expands 12-bit packed data in place.
 */
package nxm.ice.lib;

/** Java wrapper for the DevIce native library. */

public class DevIce
{
   /**
    * No Java code here reads or writes this per-instance value.
    */
   protected long   handle;
   /**
    * Static, so one flag covers every instance; only load() sets it, and once it is true load()
    * skips loading the library.
    */
   protected static boolean useNative;
   /**
    * Window size that paged DmaMaps created by this instance use when they remap; 0x10000000 is
    * 256 MiB, and setMaxAlloc can change it.
    */
   protected long   MAXALLOC = 0x10000000;

   /**
    * Card type codes; each name's 1-based position in cardList equals its code, e.g. ICEMBT2 is
    * the 11th name and has code 11.
    */
   public static final int
    ICEPIC1 =  1,
    ICEPIC2 =  2,
    ICEPIC3 =  3,
    ICEPIC4 =  4,
    ICEPIC5 =  5,
    ICEPIC6 =  6,
    ICEPIC7 =  7,
    ICEPIC8 =  8,
    ICEMBT3 =  9,
    ICEMBT4 = 10,
    ICEMBT2 = 11;

   public static final int
    ICESLIC3 = 12,
    ICENIC   = 13;

   public static String cardList =
    "ICEPIC1," +
    "ICEPIC2," +
    "ICEPIC3," +
    "ICEPIC4," +
    "ICEPIC5," +
    "ICEPIC6," +
    "ICEPIC7," +
    "ICEPIC8," +
    "ICEMBT3," +
    "ICEMBT4," +
    "ICEMBT2," +
    "ICESLIC3," + 
    "ICENIC";

   /**
    * IOPT_NONE has no entry in ioptList, which starts at STREAM, so each name's 1-based position
    * equals its code from 1 to 10.
    */
   public static final int
    IOPT_NONE   = 0,
    IOPT_STREAM = 1,
    IOPT_LINK   = 2,
    IOPT_MODULE = 3,
    IOPT_TUNER  = 4,
    IOPT_INTERNAL = 5,
    IOPT_EXTERNAL = 6,
    IOPT_CORE   = 7,
    IOPT_MCORE  = 8,
    IOPT_TBANK  = 9,
    IOPT_CBANK  = 10;

   public static String ioptList =
    "STREAM," +
    "LINK," +
    "MODULE," +
    "TUNER," +
    "INTERNAL," +
    "EXTERNAL," +
    "CORE," +
    "MCORE," +
    "TBANK," +
    "CBANK";

   /**
    * For the codes -1 to -32, the name at 1-based position k in imtList belongs to code -k;
    * UNKNOWN, TEST, AUTO and NONE have no entry, and some list spellings differ from the constant
    * names, e.g. position 10 is FPDPXD for IOMT_DXFPDP.
    */
   public static final int
    IOMT_UNKNOWN= -101,
    IOMT_TEST   = -100,
    IOMT_AUTO   = -99,
    IOMT_NONE   = 0,
    IOMT_E2D    = -1,
    IOMT_LV2D   = -2,
    IOMT_A2D    = -3,
    IOMT_CXD    = -4,
    IOMT_T2D    = -5,
    IOMT_UXD    = -6,
    IOMT_VXD    = -7,
    IOMT_DR2D   = -8,
    IOMT_PSE2D  = -9,
    IOMT_DXFPDP = -10,
    IOMT_DXFPQC = -11,
    IOMT_DXUDP  = -12,
    IOMT_SNTXD  = -13,
    IOMT_SDDSXD = -14,
    IOMT_GXD    = -15,
    IOMT_NFXD   = -16,
    IOMT_CDR2D  = -17,
    IOMT_LB2D   = -18,
    IOMT_FLZRXD = -19,
    IOMT_RFXD   = -20,
    IOMT_MSASXD = -21,
    IOMT_DSFPXD = -22,
    IOMT_SFPXD  = -23,
    IOMT_SFPPXD = -24,
    IOMT_SE2D   = -25,
    IOMT_TGSDDS2D = -26,
    IOMT_AWG2D   = -27,
    IOMT_UFLZXD  = -28,
    IOMT_GPSXD  = -29,
    IOMT_DIODEI = -30,
    IOMT_TGVXD  = -31,
    IOMT_RF2D   = -32;

   public static String imtList =
    "E2D," +
    "LV2D," +
    "A2D," +
    "CXD," +
    "T2D," +
    "UXD," +
    "VXD," +
    "DR2D," +
    "PSE2D," +
    "FPDPXD," +
    "FPQCXD," +
    "UDPXD," +
    "SNTXD," +
    "SDDSXD," +
    "GXD," +
    "NFXD," +
    "CDR2D," +
    "LB2D," +
    "FLZRXD," +
    "RFXD," +
    "MSASXD," +
    "DSFPXD," +
    "SFPXD," +
    "SFPPXD," +
    "ES2D," +
    "TGSDDSXD," +
    "AWG2D," +
    "UFLZXD," +
    "GPS," +
    "DIODEI," +
    "TGVXD," +
    "RF2D";

   /**
    * Positive counterparts of the negative IOMT codes: the same magnitude names the opposite
    * direction, and the 1-based position in omtList equals the code.
    */
   public static final int
    IOMT_D2E    = 1,
    IOMT_D2LV   = 2,
    IOMT_D2A    = 3,
    IOMT_DXC    = 4,
    IOMT_D2T    = 5,
    IOMT_DXU    = 6,
    IOMT_DXV    = 7,
    IOMT_D2DR   = 8,
    IOMT_D2PSE  = 9,
    IOMT_FPDPXD = 10,
    IOMT_FPQCXD = 11,
    IOMT_UDPXD  = 12,
    IOMT_DXSNT  = 13,
    IOMT_DXSDDS = 14,
    IOMT_DXG    = 15,
    IOMT_DXNF   = 16,
    IOMT_D2CDR  = 17,
    IOMT_D2LB   = 18,
    IOMT_DXFLZR = 19,
    IOMT_DXRF   = 20,
    IOMT_DXMSAS = 21,
    IOMT_DXDSFP = 22,
    IOMT_DXSFP  = 23,
    IOMT_DXSFPP = 24,
    IOMT_D2SE   = 25,
    IOMT_D2TGSDDS = 26,
    IOMT_D2AWG  = 27,
    IOMT_DXUFLZ = 28,
    IOMT_GPS    = 29,
    IOMT_DIODE  = 30,
    IOMT_DXTGV  = 31,
    IOMT_D2RF   = 32;

   public static String omtList =
    "D2E," +
    "D2LV," +
    "D2A," +
    "DXC," +
    "D2T," +
    "DXU," +
    "DXV," +
    "D2DR," +
    "D2PSE," +
    "DXFPDP," +
    "DXFPQC," +
    "DXUDP," +
    "DXSNT," +
    "DXSDDS," +
    "DXG," +
    "DXNF," +
    "D2CDR," +
    "D2LB," +
    "DXFLZR," +
    "DXRF," +
    "DXMSAS," +
    "DXDSFP," +
    "DXSFP," +
    "DXSFPP," +
    "DXD2SE," +
    "TGSDDSXD," +
    "D2AWG," +
    "DXUFLZ," +
    "GPS," +
    "DIODE," +
    "DXTGV," +
    "D2RF";

   /**
    * The 1-based position in pmList equals the PMT code, 1 to 8.
    */
   public static final int
    PMT_DTDM   = 1,
    PMT_DTDMX  = 2,
    PMT_ZPPM   = 3,
    PMT_S6M    = 4,
    PMT_V5M    = 5,
    PMT_V6M    = 6,
    PMT_V7M    = 7,
    PMT_K8M    = 8;

   public static String pmList =
    "DTDM," +
    "DTDMX," +
    "ZPPM," +
    "S6M," +
    "V5M," +
    "V6M," +
    "V7M," +
    "K8M";

   /**
    * Every code is distinct; the special operations are negative, while 0 and 1 are stop and
    * one-shot.
    */
   public static final int
    DMA_LOOPNSPIN = -23,
    DMA_INDEX = -22,
    DMA_ALLOCATE = -21,
    DMA_ENABLE = -20,
    DMA_LOADNSPIN = -19,
    DMA_STATUS_W64 = -18,
    DMA_ONDEMAND  = -17,
    DMA_BURY   = -16,
    DMA_KILL   = -15,
    DMA_LOOP   = -14,
    DMA_POLL   = -13,
    DMA_ACTIVE = -12,
    DMA_RESHOT = -11,
    DMA_LOST   = -10,
    DMA_CANCEL = -9,
    DMA_RESET  = -8,
    DMA_LOAD   = -7,
    DMA_CYCLE  = -5,
    DMA_STATUS = -4,
    DMA_WAIT   = -3,
    DMA_CONTINUOUS = -2,
    DMA_SPIN   = -1,
    DMA_STOP   = 0,
    DMA_ONESHOT = 1;

   /**
    * One bit per flag from bit 0 up to bit 31; FLG_BACKEND and FLG_NIO share 0x80000000, a
    * negative int in Java, and FLG_BIT1 spans two bits (BIT0 and BIT4 together).
    */
   public static final int
    FLG_TEST    = 0x00000001,
    FLG_NOBRK   = 0x00000002,
    FLG_BIGEND  = 0x00000004,
    FLG_HS      = 0x00000008,
    FLG_MUXCLK  = 0x00000010,
    FLG_INTCLK  = 0x00000020,
    FLG_TC      = 0x00000040,
    FLG_LOOP    = 0x00000080,
    FLG_NOLOCK  = 0x00000100,
    FLG_DISABLE = 0x00000200,
    FLG_VERBOSE = 0x00000400,
    FLG_NCCLK   = 0x00000800,
    FLG_BOOT    = 0x00001000,
    FLG_TUNER   = 0x00002000,
    FLG_CLKI    = 0x00004000,
    FLG_MSBI    = 0x00008000,
    FLG_VHS     = 0x00010000,
    FLG_DUAL    = 0x00020000,
    FLG_MUX     = 0x00040000,
    FLG_ALT     = 0x00080000,
    FLG_SGO     = 0x00100000,
    FLG_TGO     = 0x00200000,
    FLG_GGO     = 0x00400000,
    FLG_XGO     = 0x00800000,
    FLG_OP1     = 0x01000000,
    FLG_OP2     = 0x02000000,
    FLG_OP3     = 0x04000000,
    FLG_OP4     = 0x08000000,
    FLG_BIT0    = 0x10000000,
    FLG_BIT4    = 0x20000000,
    FLG_RGO     = 0x40000000,
    FLG_BACKEND = 0x80000000,
    FLG_BIT1    = 0x30000000,
    FLG_NIO     = 0x80000000;

   /**
    * Holds 32 names, one per bit position of the FLG_ constants above, starting at bit 0; bit 7 is
    * listed as Resv although FLG_LOOP uses it.
    */
   public static final String flagList =
    "Test,NoBrk,BigEnd,HS,MuxClk,IntClk,TC,Resv,"+
    "NoLock,Disable,Verbose,NcClk,Boot,Tuner,ClkInv,MsbInv," + 
    "VHS,Dual,Mux,Alt," +
    "SGo,TGo,GGo,XGo," +
    "Op1,Op2,Op3,Op4," +
    "Bit0,Bit4,RGo,NIO";

   /**
    * Combined masks, e.g. FLG_XSTGO = 0x00800000 | 0x00200000 | 0x00100000 = 0x00B00000.
    */
   public static final int
    FLG_XTGO    = FLG_XGO | FLG_TGO,
    FLG_STGO    = FLG_SGO | FLG_TGO,
    FLG_XSTGO   = FLG_XTGO | FLG_SGO;

   /**
    * These reuse bits 24 and 25, the FLG_OP1 and FLG_OP2 bits, so their meaning depends on the
    * call they are passed to.
    */
   public static final int
    FLG_NOWAIT = 0x01000000,
    FLG_LINK   = 0x02000000;

   public static final int
    FLG_FTUN = 0x01000000,
    FLG_DTUN = 0x02000000,
    FLG_GTUN = 0x04000000,
    FLG_MTUN = 0x08000000;

   public static final int
    FLG_TCINTERP = 0x01000000,
    FLG_TCDELTA  = 0x02000000;

   public static final int
    FLG_INFO    = 0x01000000,
    FLG_XFER    = 0x02000000;

   /**
    * These are values in bits 24 to 27 rather than single bits, e.g. FLG_PM 0x03000000 contains
    * the bits of both FLG_SHARC and FLG_IOC, so a bitwise test for FLG_SHARC also matches FLG_PM.
    */
   public static final int
    FLG_SHARC   = 0x01000000,
    FLG_IOC     = 0x02000000,
    FLG_PM      = 0x03000000,
    FLG_FC      = 0x04000000,
    FLG_PPC     = 0x05000000,
    FLG_FLASH   = 0x06000000,
    FLG_MOD     = 0x08000000,
    FLG_STRATIX = 0x09000000,
    FLG_VIRTEX  = 0x0A000000;

   /**
    * Tuner flags in bits 0 to 19; tflagList names all 20 of them in bit order.
    */
   public static final int
    FLG_UFILT   = 0x00000001,
    FLG_UCFIR   = 0x00000002,
    FLG_NCFIR   = 0x00000004,
    FLG_PFIR4   = 0x00000008,
    FLG_AOVSR   = 0x00000010,
    FLG_POVSR   = 0x00000020,
    FLG_ITDEC   = 0x00000040,
    FLG_RESAMP  = 0x00000080,
    FLG_DSYNC   = 0x00000100,
    FLG_TALT1   = 0x00000200,
    FLG_FSYNC   = 0x00000400,
    FLG_GSYNC   = 0x00000800,
    FLG_TBANK   = 0x00001000,
    FLG_URFIR   = 0x00002000,
    FLG_PRESAMP = 0x00004000,
    FLG_FIRONLY = 0x00008000,
    FLG_ITCPC   = 0x00010000,
    FLG_ITFMT   = 0x00020000,
    FLG_PMWBR   = 0x00040000,
    FLG_PMWBT   = 0x00080000;

   public static final String tflagList =
    "UFilt,UCFir,NCFir,PFir4,AOVSR,POVSR,ITDec,Resamp,DSync,TAlt1,FSync,GSync,"+
    "TBank,URFir,PreSamp,FirOnly,ITCPC,ITFmt,PMWBR,PMWBT";

   public static final int
    FLG_PPC_MEM = 0,
    FLG_PPC_BUS = 1,
    FLG_CTL_BUS = 2;

   /**
    * The empty entries hold later names at fixed positions: splitting on commas puts Ref1 at index
    * 8 and Ref2 at index 12.
    */
   public static final String drvFlgList =
    "RefX,PPSX,IrbX,,,,,,"+
    "Ref1,PPS1,,,"+
    "Ref2,PPS2";

   public static final String rfOptsList =
    "Enable,XRef,XADClk,Atten,LNA,DCS,AIS,AGC,BBAmp,Mute";

   /**
    * Each trailing comment gives the value type the key carries; 21 to 27 are taken by the clock
    * keys below, so KEY_FRAMEDEC uses 28.
    */
   public static final int                    // setKey/getKey keys
    KEY_RATE     =  1,                         // double rate
    KEY_FREQ     =  2,                         // double freq    MHz
    KEY_DEC      =  3,                         // double dec
    KEY_GAIN     =  4,                         // double gain
    KEY_OVSR     =  5,                         // int    ovsr
    KEY_FRAME    =  6,                         // int    frame
    KEY_ALG      =  7,                         // int    alg     see ALG_XXX
    KEY_FEED     =  8,                         // int    feed
    KEY_TCOFF    =  9,                         // double offset  TC offset
    KEY_FLAG     = 10,                         // int    flag    see FLG_XXX
    KEY_SWAP     = 11,                         // int    swap
    KEY_CHAIN    = 12,                         // int    chain
    KEY_RATIO    = 13,                         // int    ratio   up/down ratio
    KEY_MCFG     = 14,                         // int    mcfg
    KEY_BREAK    = 15,                         // int    break
    KEY_CHAN     = 16,                         // int    chan    I/O port index
    KEY_ACTIVE   = 17,                         // boolean On/Off
    KEY_DELAY    = 18,                         // double delay
    KEY_PKTLEN   = 19,                         // int    packet size
    KEY_DFREQ    = 20,                         // double freq
    KEY_FRAMEDEC = 28;                         // int    frame dec

   public static final int                    // clocks
    KEY_PRCCLK   = 21,                         // Process clock
    KEY_IOCCLK   = 22,                         // IOC clock
    KEY_ICLK     = 23,                         // Interface clock
    KEY_CCLK     = 24,                         // Card clock
    KEY_MCLK     = 25,                         // Memory clock
    KEY_PCLK     = 26,                         // Program clock
    KEY_TUNCLK   = 27;

   public static final int                    // Flag or INIT Parameter Key
    KEY_CLKI     = 31,                         // clock inversion
    KEY_MSBI     = 32,                         // MSB inversion
    KEY_BIT      = 33,                         // flag bit for get/set
    KEY_BITS     = 34,                         // flag bit values for get/set
    KEY_CLKDLY   = 35,                         // clock delay
    KEY_ATCCALIB = 36,                         // atcc calibration
    KEY_NODMA    = 37,                         // dont arm dma
    KEY_TODO     = 38,
    KEY_GAP      = 39,
    KEY_FLGBSET  = 41,                         // set flag bits
    KEY_FLGBCLR  = 42,                         // clear flag bits
    KEY_TFLGBSET = 43,                         // set tuner flag bits
    KEY_TFLGBCLR = 44;

   public static final int
    KEY_NFREQ    = 51,                         // double        noise freq
    KEY_NDEC     = 52,                         // double        noise dec
    KEY_HUNG     = 53,
    KEY_CRC32    = 54,
    KEY_SEQERR   = 55,                         // sequence errors
    KEY_SEQFILL  = 56,                         // sequence fill
    KEY_PKTHDR   = 57,                         // packet header
    KEY_NRATIO   = 58,                         // int           noise ratio
    KEY_INBYTE   = 59,
    KEY_INBYTE_W64 = 60,
    KEY_RFFREQ   = 61,                         // double        rf freq
    KEY_RFGAIN   = 62,                         // double        rf gain
    KEY_RFBW     = 63,                         // double        rf bandwidth
    KEY_RFOPTS   = 64,                         // int           options, see rfOptsList
    KEY_RFATTN   = 65,                         // double        RF attenuation
    KEY_RFPWR    = 66,                         // RF Power
    KEY_RFAIS    = 67,
    KEY_RFCAIS   = 68,
    KEY_TCXO     = 69,
    KEY_AGCTC    = 70,
    KEY_MCORES   = 79;

   public static final int
    KEY_AGCCF    = 71,
    KEY_MGAIN    = 72,
    KEY_MFREQ    = 73,
    KEY_NTPOFF   = 74,                         // NTP offset
    KEY_GPS      = 75,
    KEY_SYSMON   = 76,                         // system monitor
    KEY_GPSMODE  = 77,
    KEY_LOG      = 78;

   public static final int
    KEY_NFGAIN   = 81;                         // noise gain

   public static final int
    KEY_CTYPE    = 101,                        // card type
    KEY_PTYPE    = 102,
    KEY_PINDEX   = 103,
    KEY_MTYPE    = 104,                        // Module Type
    KEY_MREV     = 105,                        // Module revision
    KEY_TEMP     = 106,                        // temperature
    KEY_CHNS     = 107,                        // Channel count
    KEY_CPC      = 108,                        // Channels Per Core
    KEY_STATUS   = 109,                        // Status
    KEY_VERSION  = 110,                        // Version
    KEY_MCHNS    = 111,
    KEY_CBUFSZ   = 112,
    KEY_IOCTYPE  = 113,                        // IOC Type
    KEY_TINC     = 114,                        // Timer Tick Increment
    KEY_DRIVER   = 115,                        // Driver Revision
    KEY_TCMODE   = 116,                        // TC mode
    KEY_IDCODE   = 117,                        // Fpga Device ID
    KEY_UIDCODE  = 118,                        // Fpga USER ID
    KEY_USER1    = 119,
    KEY_USER2    = 120;

   public static final int
    KEY_PMSTAT   = 121,                        // PM Status
    KEY_BSCAN    = 122,
    KEY_PMTYPE   = 125,                        // PM type
    KEY_PMCODE   = 126;

   public static final int
    KEY_CONFIG   = 127,
    KEY_DETECT   = 128,                        // detect cards
    KEY_QALLOC   = 129,
    KEY_VERBOSE  = 130,
    KEY_RSTIME   = 131,
    KEY_TPOE     = 132,
    KEY_ROUTE    = 133,                        // route
    KEY_TIMEOUT  = 134,                        // timeout
    KEY_PMHBT    = 135,                        // PM heart beat
    KEY_GCHIP    = 136,
    KEY_JTAGPORT = 137,                        // Jtag port
    KEY_FPGAREV  = 138,                        // FPGA revision
    KEY_FPGASIG  = 139,                        // FPGA signature
    KEY_TPD      = 140,
    KEY_TPDX     = 141,
    KEY_RMPL     = 142,
    KEY_WMPL     = 143,
    KEY_ROUTF    = 144,                        // route flags, see routfList
    KEY_DMACHK   = 145,
    KEY_DMAOFF   = 146,
    KEY_STATE    = 147,                        // state info 
    KEY_DUMP     = 148,                        // dump 
    KEY_MBITS    = 149,
    KEY_TPSR     = 150,
    KEY_MPCIO    = 151,
    KEY_CUID     = 152,
    KEY_EMT      = 153,
    KEY_EYESCAN  = 154,                        // EyeScan 
    KEY_ADLM     = 155,
    KEY_NAME     = 156,                        // name/ID
    KEY_HWREV    = 157,                        // hardware revision
    KEY_EVCNT    = 158,                        // event count
    KEY_RTCLK    = 159,
    KEY_MGTDUMP  = 160,                        // MGT dump
    KEY_DRVFLG   = 161,                        // driver flags, see drvFlgList 
    KEY_DCSBN    = 162,
    KEY_CLKSTAT  = 163,                        // Clock Status
    KEY_MTOFF    = 164,
    KEY_ENABLE   = 165,                        // Enable
    KEY_SPEEDS   = 166,                        // Speeds
    KEY_FPGADSG  = 167,                        // FPGA design
    KEY_ROUTIOS  = 168,                        // Route IOs
    KEY_DSGTYPE  = 169,                        // design type
    KEY_NVME     = 170,
    KEY_NIOP     = 171,
    KEY_NVMS     = 172,
    KEY_NIOS     = 173;

   public static final int
    KEY_MTYPE1   = 191,
    KEY_MTYPE2   = 192,
    KEY_MREV1    = 193,
    KEY_MREV2    = 194,
    KEY_PMTYPE1  = 195,
    KEY_PMTYPE2  = 196,
    KEY_PM1CODE  = 197,
    KEY_PM2CODE  = 198,
    KEY_PMINDEX  = 199;

   public static final int
    KEY_PCICLK   = 201,                        // pci clock
    KEY_PCIBUS   = 202,                        // pci bus
    KEY_PCIBW    = 203,                        // pci bandwidth
    KEY_PCIREV   = 204,                        // pci rev
    KEY_PFIFO    = 205,
    KEY_AFIFO    = 206,
    KEY_PCINACK  = 207,
    KEY_PCIGEN   = 208,                        // pci generation
    KEY_PCILANES = 209;                        // pci lanes

   public static final int
    KEY_IPADDR   = 401,                        // ipAddress
    KEY_IPCONN   = 402,                        // ipConnect
    KEY_IPDISC   = 403,                        // ipDisconnect
    KEY_IPVLAN   = 404,                        // ipVlan
    KEY_IPSOCK   = 405;                        // ipSocket

   /**
    * KEY_IOCALG is 0x1010 and KEY_IOCRAM is 0x1020.
    */
   public static final int
    KEY_IOC    = 0x1000,
    KEY_IOCIOM = KEY_IOC,
    KEY_IOCALG = KEY_IOC + 0x10,
    KEY_IOCRAM = KEY_IOC + 0x20;

   /**
    * Each of these is a single bit above 0x1000, so none of them overlaps a positive plain key
    * number below 0x1000 in this class.
    */
   public static final int
    KEY_MOD   = 0x2000,
    KEY_APP   = 0x4000,
    KEY_FLASH = 0x8000,
    KEY_CORE   = 0x1000000,
    KEY_MCORE  = 0x2000000;   

   public static final int
    KEY_ARGS  = 300,
    KEY_TABLE = 350,
    KEY_TRACE = 360,
    KEY_NULL  = -1;

    public static final int
     QUERY_FPLAN = 1;


/** Key names */
   protected static String keys[] = {
    "ACTIVE",
    "CTYPE",
    "VERSION",
    "RATE",
    "FREQ",
    "DEC",
    "GAIN"
   };


   /**
    * algList starts at NOOP, so 1-based positions match codes 1 to 9.
    */
   public static final int
    ALG_NULL = 0,
    ALG_NOOP = 1,                                       // Nothing
    ALG_USER = 2,                                       // User
    ALG_SWAP = 3,                                       // swap
    ALG_LUT  = 4,                                       // Lookup Table
    ALG_AM   = 5,                                       // Amplitude Modulation
    ALG_FM   = 6,                                       // Frequency Modulation
    ALG_PM   = 7,                                       // Phase Modulation
    ALG_PSK  = 8,                                       // Phase Shift Keying
    ALG_QPSK = 9,                                       // Quadrature PSK
    ALG_TTDM = 10;

   public static final String algList =
    "NOOP,USER,SWAP,LUT,AM,FM,PM,PSK,QPSK";


   /**
    * The 1-based position in tcmodeList equals the TCM code, from CPU=1 to FILE=10.
    */
   public static final int
    TCM_OFF  = 0,
    TCM_CPU  = 1,
    TCM_ZTC  = 2,
    TCM_SDN  = 3,
    TCM_SMS  = 4,
    TCM_DTL  = 5,
    TCM_IRB  = 6,                                       // IRIG-B
    TCM_SDDS = 7,                                       // SDDS
    TCM_ICE  = 8,
    TCM_VRT  = 9,                                       // VRT
    TCM_FILE = 10;

   public static final String tcmodeList =
    "CPU,ZTC,SDN,SMS,DTL,IRB,SDDS,ICE,VRT,FILE";


   /**
    * Positive codes mean the time code is up; for the seven negative codes, the 1-based position
    * in tcerrList equals minus the code, e.g. -4 is NoBarker.
    */
   public static final int
    TC_OKNC     = 2,                                    // TC Up, but Not Current
    TC_OK       = 1,                                    // TC Up, Current
    TC_INACTIVE = -1,                                   // Inactive
    TC_BADPARAM = -2,                                   // Bad TC Parameter
    TC_NOBITS   = -3,                                   // Can Not Qualify TC Bits
    TC_NOBARKER = -4,                                   // No Barker Code Found
    TC_BCDERR   = -5,                                   // BCD Coding Error Found
    TC_NAN      = -6,
    TC_NOCLOCK  = -7;                                   // No Clock

   public static final String tcerrList =
    "InActive,BadParam,NoBits,NoBarker,BCDErr,NAN,NoClock";


   public static final int
    BUF_MASK     = 0x1,
    BUF_EXPAND   = 0x2;


   public static final int
    PKT_RMIF = 0x00100000,
    PKT_ACMD = 0x00200000;

   /**
    * These are sequential function numbers, not bits: PKTF_MEM_RD (3) equals PKTF_BUS_RD |
    * PKTF_BUS_WR, so they cannot be combined.
    */
   public static final int
     PKTF_BUS_RD   = 0x1,                               // Bus Read
     PKTF_BUS_WR   = 0x2,                               // Bus Write
     PKTF_MEM_RD   = 0x3,                               // memory read
     PKTF_MEM_WR   = 0x4,                               // memory write
     PKTF_MEM_TEST = 0x5,                               // memory test
     PKTF_INIT     = 0x6,
     PKTF_MODIFY   = 0x7,
     PKTF_RUN      = 0x8,
     PKTF_RESET    = 0x9;


   /**
    * Holds 32 names, one per bit position, with "?" for unnamed bits; mcfgYList differs only at
    * positions 20 (IQ), 26 (FLIP), 27 (CLKM) and 31 (BMUX).
    */
   public static final String mcfgXList =
    "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN,"+
    "8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI,"+
    "SGO,TGO,GGO,XGO,DUAL,MUX,VHS,ALT,"+
    "LP1,LP2,LP3,SP1,IOM1,IOM2,?,?";

   public static final String mcfgYList =
    "ENA,LEN,TEN,SEN,PLY,COE,MCOE,MCEN,"+
    "8BIT,1BIT,BIT1,BIT4,LSBX,UOPT,CLKI,MSBI,"+
    "SGO,TGO,GGO,XGO,IQ,MUX,VHS,ALT,"+
    "LP1,LP2,FLIP,CLKM,IOM1,IOM2,?,BMUX";
  
   /**
    * Each route list holds 32 names; routeListMBP differs from routeListMB only at 0-based
    * positions 8 and 11.
    */
   public static final String routeListMB =
    "CA2HA,CB2HA,CA2HB,CB2HB,"+
    "HA2CA,HB2CA,HA2CB,HB2CB,"+
    "CA2TB,CA2TA,CB2TB,CB2TA,"+
    "HA2TA,HB2TA,HA2TB,HB2TB,"+
    "NP2R,HP2R,HA2R,HB2R,"+
    "CA2R,CB2R,TA2R,TB2R,"+
    "R2NP,R2HP,R2HA,R2HB,"+
    "R2CA,R2CB,R2TA,R2TB";

   public static final String routeListMBP =
    "CA2HA,CB2HA,CA2HB,CB2HB,"+
    "HA2CA,HB2CA,HA2CB,HB2CB,"+
    "TA2HA,CA2TA,CB2TB,TB2HA,"+
    "HA2TA,HB2TA,HA2TB,HB2TB,"+
    "NP2R,HP2R,HA2R,HB2R,"+
    "CA2R,CB2R,TA2R,TB2R,"+
    "R2NP,R2HP,R2HA,R2HB,"+
    "R2CA,R2CB,R2TA,R2TB";

   public static final String routeListPM =
    "CA2HA,TA2CA,TB2CB,CB2HB,"+
    "HA2CA,HB2CA,HA2CB,HB2CB,"+
    "TA2HA,CA2TA,CB2TB,TB2HB,"+
    "HA2TA,HB2TA,HA2TB,HB2TB,"+
    "NP2R,TC2R,HA2R,HB2R,"+
    "CA2R,CB2R,TA2R,TB2R,"+
    "R2NP,R2TC,R2HA,R2HB,"+
    "R2CA,R2CB,R2TA,R2TB";


   public static final String routfList =
    "TMuxA,TMuxB,TMuxC,TMuxD,HPFDP,HXFDP,CXFDP,TXFDP,"+
    "CA2CB,CB2CA,TA2TB,TB2TA,TX2HX,CX2HX,TX2CX,CXAOB,"+
    "HXAOB,TXAOB,TA2HX,TB2HX,DIO2P,P2DIO,CXMIX,TXTAG,"+
    "NIO2M,M2NIO,NV2M,M2NV,NIO2HX,HX2NIO,NV2HX,HX2NV";

   /**
    * The first 16 names are inputs and the next 16 outputs with the same suffixes, so position
    * k+16 is the output counterpart of position k.
    */
   public static final String iostatList =
    "iPR,iHP,iHA,iHB,iCA,iCB,iTA,iTB,iNIO,iDIO,iHA1,iHB2,iTA1,iTA2,iTB1,iTB2,"+
    "oPR,oHP,oHA,oHB,oCA,oCB,oTA,oTB,oNIO,oDIO,oHA1,oHB2,oTA1,oTA2,oTB1,oTB2";

/** methods */

   public static boolean load() {
      // Only the first successful call loads the library; later calls return at once.
      if (useNative == false) {
         // A missing library raises UnsatisfiedLinkError, which is not an Exception and so passes
         // through unwrapped; on either failure useNative stays false.
         try {
            System.loadLibrary("DevIce");
            useNative = true;
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
      // A normal return always yields true, because failure leaves by an exception.
      return useNative;
   }

   public static int detect() {
      // The static native detect cannot run before the library is loaded, so load() must come
      // first; type 0 is passed.
      load();
      return detect(0);
   }

   public static native int detect(int type);

   /**
    * No method here checks useNative, so load() or detect() must have run before any native
    * instance call; otherwise the JVM raises UnsatisfiedLinkError.
    */
   public native int open(String devn, int chan);
   public native int close();
   public native int reset(int flags);
   public native int sniff(int flags);
   public native int test(int op, int flags);
   public native int spec(DmaMap map, DmaSpec spec, int flags);
   public native int read(int key);
   public native int write(int key, int data);
   public native int writem(int key, int index, int data);
   public native int name2offset(String str, int offset);
   public native int name2key(String str);
   public native int sendrecv(int tlen, byte[]tbuf, byte[]rbuf,
                              int rlen, int flags, int timeout,
                              int tagt);
   public native int send(int tlen, byte[]tbuf, byte[]rbuf,
                          int rlen, int flags);
   public native int recv(int tlen, byte[]tbuf, byte[]rbuf,
                          int rlen, int flags);
   public native byte getKeyType(int key);
   public native int getKeySize(int key);
   /**
    * setKey and getKey move a key's value as raw bytes, while the L and D variants carry it as int
    * or double.
    */
   public native int setKey(int key, int index, byte[] data,
                            int save);
   public native int getKey(int key, int index, byte[] data,
                            int save);
   public native int getKeyV(int key, int value);
   public native int getKeyL(int key, int index);
   public native int getKeyL(int key, int index, int value);
   public native int setKeyL(int key, int index, int value);
   public native double getKeyD(int key, int index);
   public native double
                       getKeyD(int key, int index, double value);
   public native int setKeyD(int key, int index, double value);
   public native int getIntFlagDef(String str, int flag);
   public native double getDblFlagDef(String str, double init);
   public native int wpm(int offset, int addr, int data);
   public native int rpm(int offset, int mask);
   public native int wpb(int offset, int addr, int data);
   public native int rpb(int offset, int mask);
   public native int wpc(int offset, int maddr, int mask, int data);
   public native int rpc(int offset, int maddr, int mask);
   public native int ioPort(int val, int dir, int chan, int align,
                            int maxFlags, int jrate, double irate,
                            int aux1, int aux2, int aux3);
   /**
    * DmaMap calls this overload with flag values 0, -1, 3, 4, -3 and -4, and mapMem(int) calls it
    * with DmaMap.MEM, each time passing the map object itself.
    */
   public native int mapMem(DmaMap map, int size, int flags);
   public native int dmaSetup(int chno, int flags, DmaMap map,
                              int rawCount, int execFlags);
   public native int dmaChain(int brId, int chno, DmaMap map,
                              int count, int execFlags);
   public native int dmaFunc(int chno, int func);
   public native long dmaFuncX(int chno, int func);
   public native int dmaStat(int lval, DmaStat stat);
   public native int dmaDump(int cval, int fval);
   public native int loadFile(String path, int flags);
   public native int loadFC(int flags, byte[] data, int size,
                            int size2);
   public native int timer(int val, int flags);
   public native int nvRam(String path, int flags);
   public native int tc(int index, double offset, double change, TimeCode t,
                        int fval);
   public native int tcInsert(DmaMap map, TimeCode t, int fval);
   public native int buffer(DmaMap map, int mapOffset, byte[] data,
                            int boff, int bcount);
   public native int str2ip(String str);
   public native int setMapData(long paddr, int pmaddr, byte[] pdata,
                                int poff, int funcFlags);
   public native int getMapData(long paddr, int pmaddr, byte[] pdata,
                                int poff, int funcFlags);
   public native int compress(byte[] src, int slen, byte[] dst, int dlen,
                              int comFlags);
   public native int cvt12(long paddr, byte[] pdata, int off,
                           int size);
   public native int query(int qkey, int qflags, byte[] qdata,
                           int qlen);

   /**
    * size is a packed phys value, not a byte count: bytes comes from phys2long, e.g. size 0x1001
    * (odd) gives (0x1000) << 5 = 0x20000 bytes.
    */
   public DmaMap mapMem(int size) {
      // new DmaMap() here binds the map to this instance as its enclosing DevIce, so its remaps
      // use this instance's MAXALLOC.
      DmaMap map = new DmaMap();
      map.mode= DmaMap.MEM;
      map.bytes= phys2long(size);
      // On a negative native result the map is dropped and null returned, with dev never set.
      if (mapMem(map, size, DmaMap.MEM) < 0)
        return null;
      // DmaMap methods call native code through dev, so they need it set; it is set only after the
      // native call succeeds.
      map.dev= this;
      return map;
   }

   public DmaMap getMap() {
    // The returned map has every field zero, mode 0 and a null dev; copyTo can fill it from a
    // working map.
    return new DmaMap();
   }

   static public class DmaStat
   {
     /**
      * Plain holder passed to dmaStat.
      */
     public int
       index,       /// current buffer position
       cycle;       /// current buffer cycle
   }


   /**
    * Non-static inner class: each map belongs to the DevIce that created it, whose MAXALLOC
    * governs paged windows, while its native calls go through dev.
    */
   public class DmaMap
   {
      /**
       * PGSZ is an 8 KiB page, and PGMSK (PGSZ-1) rounds window lengths up to whole pages.
       */
      public static final long
        PGSZ = 0x2000,
        PGMSK= 0x1FFF;
      /**
       * MEM, RAMD, DISK and COPY are values for mode; NOCHK is compared against close's force
       * argument.
       */
      public static final int
        MEM  = 1,
        RAMD = 2,
        DISK = 3,
        COPY = 4,
        NOCHK= 10;

      /**
       * bytes is the whole map length; vaddr is the address of the mapped window, which begins at
       * map offset offset and is vbytes long, with vbytes 0 meaning no window is mapped.
       */
      public long
          vaddr = 0,
          paddr = 0,
         offset = 0,
          bytes = 0,
         vbytes = 0;
      public int
          mode= 0;  /// see MEM, RAMD,...
      /**
       * Chooses in getVirtualAddress between MAXALLOC-sized windows and mapping the whole map at
       * once.
       */
      public boolean paged;
      /**
       * Source for setBuffer and target for getBuffer, always used from index 0; it is null until
       * setBufferSize runs.
       */
      public byte[] buf;
      public String devn;

      protected DevIce dev;

      /**
       * Passes 0, which differs from NOCHK, so a RAMD map is fully released.
       */
      public void close() { close(0); }
      public void close(int force) {
        // Repacks the byte count with long2phys into the form mapMem(int) started from.
        int psize= long2phys(bytes);

        // A RAMD map first drops its current window (-4 if paged, else -3, matching the 4 and 3
        // used to map it) and clears vbytes so a later access remaps; other modes need only one
        // call, with the packed size and -1.
        if (mode == RAMD) {
          if (vbytes > 0)   {
            dev.mapMem(this, 0, paged? -4: -3);
            vbytes= 0;
          }
          // Passing NOCHK as force skips this second call.
          if (force != NOCHK)
            dev.mapMem(this, 0, 0);
        } else
          dev.mapMem(this, psize, -1);
      }

      public String toString() {
       return ("DmaMap bytes=" + bytes + " paddr=" + paddr + " vaddr=" + vaddr);
      }

      public void setBufferSize(int size) {
        // Replaces buf with a new zero-filled array, dropping the old contents.
        buf= new byte[size];
      }

      public int setBuffer(int offset, int size) {
        // Maps a window covering offset to offset+size first, then copies size bytes from the
        // start of buf to that address.
        long vaddr= getVirtualAddress(offset, size);
        return dev.setMapData(vaddr, 0, buf, 0, size);
      }

      public int getBuffer(int offset, int size) {
        // Same windowing as setBuffer, then fills buf from index 0 with size bytes from the map.
        long vaddr= getVirtualAddress(offset, size);
        return dev.getMapData(vaddr, 0, buf, 0, size);
      }

      /**
       * Moves the window start without remapping; getVirtualAddress then computes addresses
       * relative to the new value.
       */
      public void setOffset(int offs) { offset= (long)offs; }

      /**
       * Splits the map into chn equal parts by integer division, e.g. bytes 1000 and chn 3 give
       * 333 bytes each, and chno 2 starts at offset 666, leaving the last byte out; chn of 0 or
       * less counts as 1.
       */
      public DmaMap getSubMap(int chno, int chn) {
        // Inside DmaMap, new DmaMap() takes the same enclosing DevIce as this map.
        DmaMap mem= new DmaMap();
        if (chn <= 0) chn= 1;
        mem.bytes = bytes  / chn;
        mem.paddr = paddr;
        mem.vaddr = vaddr;
        // vbytes stays 0, so unless the part size is 0 the first getVirtualAddress on the part
        // always takes the remap path; chno is not range-checked.
        mem.offset= mem.bytes * chno;
        mem.dev   = dev;
        mem.devn  = devn;
        mem.paged = paged;
        mem.mode  = mode;
        return mem;
      }

      /**
       * Copies device, mode, addresses, sizes and window state, but not paged, buf or devn.
       */
      public void copyTo(DmaMap mem) {
        mem.dev   = dev;
        mem.mode  = mode;
        mem.paddr = paddr;
        mem.vaddr = vaddr;
        mem.bytes = bytes;
        mem.offset= offset;
        mem.vbytes= vbytes;
      }

      /**
       * The parameters shadow the fields of the same names; this.offset and this.bytes are the
       * map's own values.
       */
      public long getVirtualAddress(long offset, long bytes) {
        // When the whole map is already mapped, no window is needed; vaddr is the window start.
        if (vbytes == this.bytes)
          return vaddr + (offset - this.offset);
        // remap when the requested range lies outside the current window
        if ((offset < this.offset) || ((offset + bytes) > (this.offset + vbytes))) {
          // Example with MAXALLOC 0x10000000, a 0x40000000-byte map and a request at 0x13000000
          // for 0x1000 bytes: the window start becomes 0x10000000, and vbytes becomes
          // min(0x10001000, 0x30000000) = 0x10001000, rounded up to 0x10002000, so the request
          // fits and the result is vaddr + 0x3000000.
          if (paged) {
            // Any current window is released with -4 before the new offset and length are set and
            // the new window is mapped with 4.
            if (vbytes > 0) dev.mapMem(this, 0, -4);
            // Rounds down to a multiple of MAXALLOC only when MAXALLOC is a power of two.
            this.offset= offset & (~(MAXALLOC-1));
            // Adding the requested length to MAXALLOC lets a request that starts near the end of
            // an aligned block still fit, and the min stops the window at the end of the map.
            vbytes= (Math.min(MAXALLOC + bytes, this.bytes - this.offset) + PGSZ-1) & ~PGMSK;
            dev.mapMem(this, 0, 4);
          } else {
            // Maps the whole map at once with vbytes equal to bytes, so later calls take the first
            // branch and never remap.
            vbytes= this.bytes; 
            dev.mapMem(this, 0, 3);
          }
        }
        // The result is the window address plus the distance from the window start.
        return vaddr + (offset - this.offset);
      }

      public void setPaged(boolean onoff) {
        paged= onoff;
      }
   }

   /**
    * Affects only later remaps of paged maps whose enclosing instance is this one.
    */
   public void setMaxAlloc(long maxalloc) { MAXALLOC= maxalloc; }

   /**
    * Plain holder passed to spec().
    */
   public static class DmaSpec
   {
     public int
       block,
       total,
       sjump,
       bjump;

     public float
       srate,
       brate;

     public String toString() {
       return ("Spec Total=" + total + " SRate=" + srate + " BRate=" + brate);
     }
   }

   /**
    * Pairs a position (offset) with a time split into whole seconds (wsec) and a fraction (fsec);
    * delta is seconds per unit of offset.
    */
   public static class TimeCode
   {
      public double
       offset,
       delta,
       wsec,
       fsec;

      public double getSeconds() {
        // Adds the whole and fractional parts.
        return (wsec + fsec);
      }

      public void update(TimeCode tc) {
       // Copies all four fields, so passing this same object changes nothing.
       offset= tc.offset;
       delta = tc.delta;
         wsec= tc.wsec;
         fsec= tc.fsec;
      }

      public void computeMetrics(TimeCode ptc, double dval) {
       // Example: ptc at offset 1000 and 10 + 0.5 s, this at offset 3000 and 10 + 0.7 s gives
       // tdiff 0.2, sdiff 2000 and delta 0.0001.
       double tdiff= diff(ptc);
       double sdiff= offset - ptc.offset;
        // delta stays unchanged unless the earlier point has a real offset (initMetrics marks none
        // with -1) and both time and offset have increased, which also keeps a zero divisor out.
        if (ptc.offset < 0) return;
        if (tdiff <= 0) return;
        if (sdiff <= 0) return;
        delta= tdiff / sdiff;
      }

      public double diff(TimeCode ptc) {
        // Takes the whole and fractional differences separately, then adds them.
        double diff= wsec - ptc.wsec;
        diff += fsec - ptc.fsec;
        return diff;
      }

      public double err(TimeCode ptc) {
       // Measured elapsed time minus the time this delta predicts from the offset change; with
       // delta 0.0001 and offsets 1000 to 3000 the prediction is 0.2 s, so a measured 0.21 s gives
       // 0.01.
       double diff= diff(ptc);
        diff -= (offset - ptc.offset) * delta;
        return diff;
      }

      public void initMetrics() {
        // An offset of -1 makes computeMetrics ignore this object as the earlier point.
        offset=-1;
        delta= -1;
        wsec=   0;
        fsec=   0;
      }

      public String toString() {
        return ("TC Offset=" + offset + " WSec=" + wsec + " FSec=" + fsec + " Delta=" + delta);
      }
   }

   public class IoPort
   {
     /**
      * Plain public fields with no behaviour.
      */
     public int
        type,
       index,
        dmac,
         dir,
       flags,
         pad;

     public double
        rate,
        fcny,
         dec,
        gain;

   }


   /**
    * Below 2^32 the count keeps its bytes with the low two bits cleared; from 2^32 up it is stored
    * in 32-byte units with bit 0 as a marker, e.g. 0x200000000 becomes 0x10000001. A count from
    * 2^31 to 2^32-1 becomes a negative int.
    */
   protected int long2phys(long val) {
     if ((val >> 32) != 0)
       val= ((val >> 5) & (~1)) | 1;
     else
       val &= ~3;
     return (((int)val));
   }

   /**
    * Decodes by marker bit: bit 0 means 32-byte units (0x10000001 gives 0x200000000), bit 4 means
    * 1 KiB units (0x410 gives 0x104000), and otherwise a byte count with the low two bits cleared.
    */
   protected long phys2long(int val) {
     long lval= (long)val;
     if ((val & 1) != 0)
       lval= (lval & (~1)) << 5;
     else if ((val & 0x10) != 0)
       lval= (lval & (~3)) << 10;
     else
       lval= (lval & (~3)) << 0;
     return ((long)lval);
   }

   protected int int2phys(int val) {
     // Clears the low two bits so the value reads as a plain byte count, e.g. 0x1007 gives 0x1004.
     return (val & (~3));
   }

   protected int phys2int(int val) {
     // An odd value is in 32-byte units and returns -1; any other value returns unchanged.
     return ((val & 1) != 0)? -1: val;
   }

   /**
    * Gives a count of 4-byte words: odd 0x101 (0x2000 bytes) gives 0x800, bit-4 value 0x410 gives
    * 0x41000, and plain 0x1000 gives 0x400.
    */
   protected int phys2word(int val) {
      if ((val & 1) != 0)
        val= ((val << 3) & ~0xF);
      else if ((val & 0x10) != 0) 
        val= ((val << 8) & ~0x3FF); 
      else
        val= ((val >> 2) & 0x3FFFFFFF);
      return val;
   }

   protected int word2phys(int val) {
      // Word counts with either top bit set take the 8-word form with bit 0 marked, e.g.
      // 0x40000000 gives 0x08000001, which phys2word turns back into 0x40000000; other counts
      // become bytes by shifting left 2.
      if ((val & 0xC0000000) != 0)
        val= ((val >> 3) & 0x1FFFFFFE) | 1;
      else
        val <<= 2;
      return val;
   }

   /**
    * For plain values this gives 1 KiB units, e.g. 0x100000 bytes gives 0x40000 words and then
    * 0x400, which page2phys turns back into 0x100000.
    */
   protected int phys2page(int val) {
      if ((val & 1) != 0)
        val= ((val << 5) & ~0x3F);
      else if ((val & 0x10) != 0)
        val= ((val << 0) & ~0x3);
      else
        val= ((val >> 2) & 0x3FFFFFFC);

      if ((val & 1) != 0)
        val= ((val << 8) & ~0x1FF);
      else
        val= ((val >> 8) & 0xFFFFFF);

      return val;
   }

   protected int page2phys(int val) {
      // Page counts that fit in 22 bits become bytes by shifting left 10; larger ones are kept
      // with bits 0 and 1 cleared and bit 4 set as the marker that phys2long and phys2word check.
      if ((val & ~0x003FFFFF) != 0)
        val= (val & ~0x00000003) | 0x10;
      else
        val <<= 10;
      return val;
   }

   protected int long2word(long val) {
      // The arithmetic shift divides by 4, e.g. 0x1000 gives 0x400, and the int cast keeps only
      // the low 32 bits, so counts of 2^34 or more wrap.
      val= ((val >> 2) & ((long)(~0)));
      return ((int)val);
   }

   protected long word2long(int val) {
      // Widening keeps the sign, so a negative int gives a negative long; the shift multiplies by
      // 4, e.g. 0x400 gives 0x1000.
      long lval= (long)val;
      lval= ((lval & ((long)(~0))) << 2);
      return lval;
   }

   // unpacks 12-bit packed data in place, working back from the end
   public void unpack12xxx(byte[] data, int size) {
     // Every 3 input bytes become 4 output bytes, e.g. 0xAB 0xCD 0xEF becomes 0xB0 0xBC 0xC0 0xEF;
     // a size under 4 does nothing, and bytes past the last whole group of 4 stay untouched.
     int   i, j, cnt;
 
     cnt  = size / 4;          // 4-byte output groups
     cnt *= 3;                 // packed input bytes

     // The output grows from 3 to 4 bytes per group in the same array, so groups are handled from
     // the last one back, and each write lands at or beyond input that has already been read.
     for (i = cnt-3, j = cnt/3*4; i >= 0; i -= 3) {
       j -=4;
       data[j + 3] = data[i + 2];
       data[j + 2] = (byte)(data[i + 1] & 0xF0);
       data[j + 1] = (byte)(data[i + 0] << 4 | ((data[i + 1] >> 4) & 0xF));
       data[j + 0] = (byte)(data[i + 0] << 4);
     }
   }

}
