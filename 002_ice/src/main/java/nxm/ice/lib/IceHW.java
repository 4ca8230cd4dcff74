package nxm.ice.lib;

/**
 * Register offsets, bit masks, shared-memory addresses and record layouts for the ICE board, kept
 * in one interface so that classes implementing it can use the names without qualifying them.
 */
public interface IceHW {



///////////////////////////////////////////////////////////////////////////

// Core Definitions

///////////////////////////////////////////////////////////////////////////




///////////////////////////////////////////////////////////////////////////

// Hardware Level

///////////////////////////////////////////////////////////////////////////




    // Host Register Definitions

public static final int REG_AMDAU = 0x2000044;

/**
 * MCSR_ bit masks below apply to the value held at this address.
 */
public static final int REG_AMCSR = 0x2000048;

public static final int REG_AMDAR = 0x2000058;

public static final int REG_AMDTC = 0x200005C;

public static final int REG_AIMB1 = 0x2000060;

public static final int REG_AIMB2 = 0x2000064;

public static final int REG_AIMB3 = 0x2000068;

public static final int REG_AIMB4 = 0x200006C;

public static final int REG_AOMB1 = 0x2000070;

public static final int REG_AOMB2 = 0x2000074;

public static final int REG_AOMB3 = 0x2000078;

public static final int REG_AOMB4 = 0x200007C;

public static final int REG_AFIFO = 0x2000000;

public static final int REG_AHIRX = 0x2000080;

/**
 * Shares its address with REG_AHIRX, so both names refer to the same register.
 */
public static final int REG_AHAR0 = 0x2000080;





// MCSR Host Command Status Register

public static final int MCSR_OMB1F = 0x10000;

public static final int MCSR_IMB1F = 0x100000;

public static final int MCSR_IFIFO_FULL = 0x10000000;

public static final int MCSR_OFIFO_EMPTY = 0x8000000;

public static final int MCSR_RFIFO = 0x4;

public static final int MCSR_MENA = 0x10;

public static final int MCSR_MDIR = 0x20;

public static final int MCSR_TEST = 0x80;

public static final int MCSR_QSTAT = 0x100;

/**
 * Equals MCSR_MENA | MCSR_MDIR; the read form further down leaves MDIR clear.
 */
public static final int MCSR_MASTER_WR = 0x30;

public static final int MCSR_MASTER_RD = 0x10;

/**
 * Equals MCSR_MASTER_RD plus bit 0x1000.
 */
public static final int MCSR_MASTER_RDM = 0x1010;

public static final int MCSR_MASTER_DAC = 0x800;




///////////////////////////////////////////////////////////////////////////





    // Misc Definitions

public static final int PM_PROC = 0x0;

/**
 * The PM_ values are small selector indices from 0 to 7, not bit masks, so they must not be ORed
 * together.
 */
public static final int PM_HOST = 0x1;

public static final int PM_HYPA = 0x2;

public static final int PM_HYPB = 0x3;

public static final int PM_CORA = 0x4;

public static final int PM_CORB = 0x5;

public static final int PM_TUNA = 0x6;

public static final int PM_TUNB = 0x7;





// Various Control and Status Registers

public static final int HYPA_CTL = 0x04000000;

/**
 * HYPA_CTL and HYPB_CTL are 1 << HYP_SHF and 1 << (HYP_SHF + 1), so both places must change
 * together.
 */
public static final int HYPB_CTL = 0x08000000;

public static final int CORA_CTL = 0x10000000;

public static final int CORB_CTL = 0x20000000;

public static final int TUNA_CTL = 0x40000000;

/**
 * Only the sign bit is set, so in Java this constant is negative. Use >>> or mask the value before
 * comparing or shifting it.
 */
public static final int TUNB_CTL = 0x80000000;

public static final int TUNC_CTL = 0x80490000;

/**
 * Same values as TUNA_CTL and TUNB_CTL.
 */
public static final int PMA_CTL = 0x40000000;

public static final int PMB_CTL = 0x80000000;





// General Control For FPGA

public static final int GCFPGA_FREQ = 0x18;	//Word offset

public static final int GCFPGA_POFF = 0x1c;	//Word offset




///////////////////////////////////////////////////////////////////////////
//Core FPGA local bus





// Configuration control register

public static final int ICAP_BASE = 0x80000;




///////////////////////////////////////////////////////////////////////////



// Device translator interface definitions

public static final int DSG_PIC = 0x0;

public static final int DSG_PAC = 0x1;

public static final int DSG_NPAC = 0x2;

public static final int DSG_SPAC = 0x3;

public static final int DSG_PIC8Q = 0x4;

public static final int DSG_TRAY = 0x5;




// JTAG interface definitions

public static final int JTAG_BASE = 0x800000;





/**
 * The four JTAG registers sit 4 bytes apart, starting at JTAG_BASE.
 */
public static final int JTAG_TMS = (JTAG_BASE + 0x00);

public static final int JTAG_TDI = (JTAG_BASE + 0x04);

public static final int JTAG_ENA = (JTAG_BASE + 0x08);

public static final int JTAG_STAT = (JTAG_BASE + 0x0C);





//CPLD Command bit lengths

public static final int JTAG_TMS_CMD = 0x380000DF;

/**
 * Each JTAG_TMS_ pattern pairs with the JTAG_MSK_ constant of the same suffix, so change them
 * together.
 */
public static final int JTAG_MSK_CMD = 0x0F;

public static final int JTAG_TMS_RST = 0x000000FF;

public static final int JTAG_MSK_RST = 0x01;

public static final int JTAG_TMS_SET8R = 0x0000FF80;

public static final int JTAG_MSK_SET8R = 0x03;

public static final int JTAG_TMS_SET16X = 0x0;

public static final int JTAG_MSK_SET16X = 0x03;

public static final int JTAG_TMS_SET32X = 0x0;

public static final int JTAG_MSK_SET32X = 0x0F;

public static final int JTAG_TMS_GET16X = 0x0;

/**
 * The GET masks repeat the SET mask in both bytes: 0x0303 is 0x03 twice and 0x0F0F is 0x0F twice.
 */
public static final int JTAG_MSK_GET16X = 0x0303;

public static final int JTAG_TMS_GET32X = 0x0;

public static final int JTAG_MSK_GET32X = 0x0F0F;

/**
 * Every bit except bit 0 is set, so the value is negative as a Java int.
 */
public static final int JTAG_TMS_WMOD32 = 0xFFFFFFFE;

public static final int JTAG_MSK_WMOD32 = 0x0F;

public static final int JTAG_TMS_RMOD32 = 0xFFFFFFFE;

public static final int JTAG_MSK_RMOD32 = 0x0F0F;





//JTAG - CPLD Command definitions

public static final int JTAG_CMD_USER2 = 0x3FC3;

public static final int JTAG_STXCMD_USER0 = 0x3FC0C;

public static final int JTAG_STXCMD_USER1 = 0x3FC0E;





// Data bus definitions

public static final int BADDR_WR = 0x4;

public static final int BADDR_RD = 0xC;

public static final int BDATA = 0x0;

public static final int BADDR_DSOCM = 0x0;




///////////////////////////////////////////////////////////////////////////



//Definitions used by DMA suppport routines



//DMA Controller Definitions



// DMAC Registers

public static final int DMAC_CLOCK = 0x1004000;


/**
 * This small value is used as a memory address: reset() writes the value read from bus address 0
 * here.
 */
public static final int DMAC_CLOCK_RMEM = 0x10;



public static final int DMAC_STATUS = 0x1008000;

/**
 * DMAC_STATUS, DMAC_CTL, DMAC_ROUTE and DMAC_ROUTE_RST share one address. Whether the access is a
 * read or a write decides which meaning applies.
 */
public static final int DMAC_CTL = 0x1008000;

public static final int DMAC_ROUTE = 0x1008000;

public static final int DMAC_ROUTE_RST = 0x1008000;

/**
 * The FLG, SET and CLR registers follow at 4-byte steps, and DMAC_HPCNT follows at +0x10.
 */
public static final int DMAC_ROUTE_FLG = 0x1008004;

public static final int DMAC_ROUTE_SET = 0x1008008;

public static final int DMAC_ROUTE_CLR = 0x100800C;

public static final int DMAC_HPCNT = 0x1008010;

public static final int DMAC_ROUTE_NIO = 0x1008018;




// Centralized Routing ----> C_TO_D1

public static final int ROUTE_CA2HA = 0x00000001;

/**
 * Each ROUTE_ bit selects one path in the route word. The 32 bits are split into groups of eight,
 * one group per heading.
 */
public static final int ROUTE_CB2HA = 0x00000002;

public static final int ROUTE_CA2HB = 0x00000004;

public static final int ROUTE_CB2HB = 0x00000008;



// Centralized Routing ----> D1_TO_C

public static final int ROUTE_HA2CA = 0x00000010;

public static final int ROUTE_HB2CA = 0x00000020;

public static final int ROUTE_HA2CB = 0x00000040;

public static final int ROUTE_HB2CB = 0x00000080;



// Centralized Routing ----> D2_TO_T

public static final int ROUTE_TA2HA = 0x00000100;

public static final int ROUTE_CA2TA = 0x00000200;

public static final int ROUTE_CB2TB = 0x00000400;

public static final int ROUTE_TB2HB = 0x00000800;



// Centralized Routing ----> T_TO_D1

public static final int ROUTE_HA2TA = 0x00001000;

public static final int ROUTE_HB2TA = 0x00002000;

public static final int ROUTE_HA2TB = 0x00004000;

public static final int ROUTE_HB2TB = 0x00008000;



// Centralized Routing ----> R_TO_D1

public static final int ROUTE_PR2R  = 0x00010000; // HOST ---RAM--> Rambus Memory DDR

public static final int ROUTE_HP2R  = 0x00020000; // HOST Patched Output --> Rambus Out

public static final int ROUTE_HA2R  = 0x00040000; // Port A -> Rambus Memory

public static final int ROUTE_HB2R  = 0x00080000; // Port B -> Rambus Memory

public static final int ROUTE_CA2R  = 0x00100000; // Port A -> Rambus Memory

public static final int ROUTE_CB2R  = 0x00200000; // Port B -> Rambus Memory

public static final int ROUTE_TA2R  = 0x00400000; // Port A -> Rambus Memory

public static final int ROUTE_TB2R  = 0x00800000; // Port B -> Rambus Memory



// Centralized Routing ----> D1_TO_R

public static final int ROUTE_R2PR = 0x01000000; // Rambus DDR ---> HOST Memory

public static final int ROUTE_R2HP = 0x02000000; // Rambus Memory -> HOST Patched Input

public static final int ROUTE_R2HA = 0x04000000; // Rambus Memory -> Port A

public static final int ROUTE_R2HB = 0x08000000; // Rambus Memory -> Port B

public static final int ROUTE_R2CA = 0x10000000; // Rambus Memory -> Core A

public static final int ROUTE_R2CB = 0x20000000; // Rambus Memory -> Core B

public static final int ROUTE_R2TA = 0x40000000; // Rambus Memory -> Tun A

public static final int ROUTE_R2TB = 0x80000000; // Rambus Memory -> Tun B

/**
 * All eight R2x bits, 0x01000000 through 0x80000000.
 */
public static final int ROUTE_R2X =  0xFF000000; // Rambus Memory -> All

/**
 * All eight x2R bits, 0x00010000 through 0x00800000.
 */
public static final int ROUTE_X2R =  0x00FF0000; // All -> Rambus Memory


// Additional Centralized Routes

public static final int ROUTE_CA2TB = 0x00000100; // CoreA --> TunB

public static final int ROUTE_CB2TA = 0x00000800; // CoreB --> TunA

public static final int ROUTE_TA2CA = 0x00000002; // TunA --> CoreA

public static final int ROUTE_TB2CB = 0x00000004; // TunB --> CoreB


// Composite Centralized Routes

public static final int ROUTE_HAANY = 0x00040000; // ANY HOST PORT A 2 X

public static final int ROUTE_HBANY = 0x00080000; // ANY HOST PORT B 2 X

public static final int ROUTE_TAANY = 0x00400000; // ANY_DPG *TUN* PORT A --> X

public static final int ROUTE_TBANY = 0x00800000; // ANY_DPG *TUN* PORT B --> X


/**
 * Equals ROUTE_R2TA | ROUTE_R2HA | ROUTE_TA2R | ROUTE_HA2R. ROUTE_XBANY is the B-side counterpart.
 */
public static final int ROUTE_XAANY = 0x44440000;

public static final int ROUTE_XBANY = 0x88880000;



/**
 * Equals ROUTE_R2HA | ROUTE_R2HB | ROUTE_HA2R | ROUTE_HB2R.
 */
public static final int ROUTE_HXANY = 0x0C0C0000;



/**
 * Equals ROUTE_R2TA | ROUTE_R2TB | ROUTE_TA2R | ROUTE_TB2R.
 */
public static final int ROUTE_TXANY = 0xC0C00000;





public static final int ROUTE_XA2TA = ROUTE_HA2TA | ROUTE_CA2TA; // ONLY Host or Core PortA --> *TUN* PortA

public static final int ROUTE_XB2TA = ROUTE_HB2TA | ROUTE_CB2TA; // ONLY Host or Core PortB --> *TUN* PortA

/**
 * ROUTE_CA2TB has the same value as ROUTE_TA2HA, so this mask also sets that bit.
 */
public static final int ROUTE_XA2TB = ROUTE_HA2TB | ROUTE_CA2TB; // ONLY Host or Core PortA --> *TUN* PortB

public static final int ROUTE_XB2TB = ROUTE_HB2TB | ROUTE_CB2TB; // ONLY Host or Core PortB --> *TUN* PortB



/**
 * 0x3A00 is HB2TA 0x2000 | HA2TA 0x1000 | CB2TA 0x800 | CA2TA 0x200, plus ROUTE_R2TA.
 */
public static final int ROUTE_X2TA = 0x40003A00; // All -> *TUN* PortA

public static final int ROUTE_X2TB = 0x8000C500; // All -> *TUN* PortB



/**
 * Leaves out ROUTE_HB2TA and ROUTE_CB2TA from ROUTE_X2TA, which gives 0x1200 = HA2TA | CA2TA.
 */
public static final int ROUTE_Y2TA = 0x40001200; // All *EXCEPT* Tuner -> *TUN* PortA

public static final int ROUTE_Y2TB = 0x80004400; // All *EXCEPT* Tuner -> *TUN* PortB



/**
 * Equals ROUTE_TA2R | ROUTE_TA2HA.
 */
public static final int ROUTE_TA2X = 0x00400100; // *TUN* PortA -> All

public static final int ROUTE_TB2X = 0x00800800; // *TUN* PortB -> All



public static final int ROUTE_HX2R = 0x000C0000; // Host --> Rambus

public static final int ROUTE_HX2TX = (ROUTE_HA2TA | ROUTE_HA2TB |

                                      ROUTE_HB2TA | ROUTE_HB2TB);



/**
 * Worked value: 0x40000 | 0x10 | 0x40 | 0x1000 | 0x4000 = 0x45050.
 */
public static final int ROUTE_HA2X = ROUTE_HA2R | ROUTE_HA2CA | ROUTE_HA2CB | ROUTE_HA2TA | ROUTE_HA2TB;

public static final int ROUTE_HB2X = ROUTE_HB2R | ROUTE_HB2CA | ROUTE_HB2CB | ROUTE_HB2TA | ROUTE_HB2TB;

public static final int ROUTE_HX2X = ROUTE_HA2X | ROUTE_HB2X;

public static final int ROUTE_X2PR = 0x01000000; // All -> Host DRAM

public static final int ROUTE_X2HP = 0x02000000; // All -> PHP

/**
 * Equals ROUTE_R2HA | ROUTE_TA2HA | ROUTE_CB2HA | ROUTE_CA2HA.
 */
public static final int ROUTE_X2HA = 0x04000103; // All -> Host PortA

public static final int ROUTE_X2HB = 0x0800080C; // All -> Host PortB

/**
 * This is the OR of ROUTE_X2HA and ROUTE_X2HB.
 */
public static final int ROUTE_X2HX = 0x0C00090F; // All -> Host Ports

public static final int ROUTE_X2CA = 0x10000030; // All -> Core A

public static final int ROUTE_X2CB = 0x200000C0; // All -> Core B

public static final int ROUTE_X2CX = 0x300000F0; // All -> Core A/B

/**
 * 0x90 is ROUTE_HA2CA | ROUTE_HB2CB.
 */
public static final int ROUTE_HX2CX = 0x00000090; // Host Ports 0/0 --> *CORE* PortA/B

/**
 * The value is 9, which is ROUTE_CA2HA | ROUTE_CB2HB, even though nine hex digits are written.
 */
public static final int ROUTE_CX2HX = 0x000000009; // ANY CORE PORT A/B --> *HOST* PortA/B





// Auxiliary Port Definitions



//"Magic" Routes

public static final int ROUTF_HPFDP = 0x00000010; // Host HXFER Out Converted+Compressed To HXFES In

/**
 * ROUTF_ values form a second flag word, separate from ROUTE_. Bits may repeat between the two
 * words without conflict.
 */
public static final int ROUTF_HXFDP = 0x00000020; // Host HXFER Out Converted+Compressed To HXFES In

public static final int ROUTF_CXFDP = 0x00000040; // Host HXFER Out Converted+Compressed To HXFES In

public static final int ROUTF_TXFDP = 0x00000080; // Host HXFER Out Converted+Compressed To HXFES In

public static final int ROUTF_TX2HX = 0x00001000; // ANY *TUN* Converted+Compressed To HOST PORT A/B

public static final int ROUTF_CX2HX = 0x00002000; // Route Auxiliary Core PortA/B To Host PortA/B

public static final int ROUTF_CXAOB = 0x00008000; // Decimated CORE HXFER Out To HOST AOB

public static final int ROUTF_TXAOB = 0x00020000; // Decimated TUNER HXFER Out To HOST AOB

public static final int ROUTF_TA2HX = 0x00040000; // Tun PortA HXFER Out Converted+Compressed To Host PortA/B

public static final int ROUTF_TB2HX = 0x00080000; // Tun PortB HXFER Out Converted+Compressed TO HOST PORT A/B



//DIO Routes

public static final int ROUTF_DIO2P = 0x00100000; // DIO DRAM_RD/PHP_WRT
public static final int ROUTF_P2DIO = 0x00200000; // DIO PHP_RD/DRAM_WRT

public static final int ROUTF_NIO2M = 0x01000000; // DIO NRAM_RD/PHY_WRT

public static final int ROUTF_M2NIO = 0x02000000; // DIO PHY_RD/NRAM_WRT

public static final int ROUTF_NV2M = 0x04000000; // DIO NVMem_RD/PHy_WRT

public static final int ROUTF_M2NV = 0x08000000; // DIO PHy_RD/NVMemWRT



public static final int ROUTF_NIO2HX = 0x10000000; // DIO NRAM_RD/CoreX_WR

public static final int ROUTF_HX2NIO = 0x20000000; // DIO CoreX_RD/NRAM_WR

public static final int ROUTF_NV2HX = 0x40000000; // DIO NVMem_RD/CoreX_WR

public static final int ROUTF_HX2NV = 0x80000000; // DIO CoreX_RD/NVMemWR



//DMA ENGINE





public static final int DMA_TO = 0xFD800000; // Upper Address

/**
 * The DMA_ addresses lie in the window that starts at DMA_TO. Offsets from 0x3F00 upward are small
 * per-port slots.
 */
public static final int DMA_XI = 0xFD803F00;

public static final int DMA_XO = 0xFD803F40;

public static final int DMA_TX = 0xFD803F70;

public static final int DMA_NI = 0xFD803F80; // Nav In/AOB In (DIO, MSG, others)

/**
 * Alias of DMA_NI: one address serves both Nav In and AOB In.
 */
public static final int DMA_AO = DMA_NI;

public static final int DMA_NO = 0xFD803FC0; // Navigation Out (DIO, others)

public static final int DMA_XI_HYPA = 0xFD803F20;

public static final int DMA_XI_HYPB = 0xFD803F28;

public static final int DMA_XI_TUNA = 0xFD803F30;

public static final int DMA_XI_TUNB = 0xFD803F38;



//MNTR Messaging Table



public static final int IMS = 0xFD000000; // MTAP In point (MNTR Messaging In)



/**
 * Same address as IMS. IceIOM.reset() clears it through the IMS name.
 */
public static final int MSG = 0xFD000000; // MNTR Messaging area, Incoming Data then Outgoing Replies



/**
 * Last word of the first 64 KB of the messaging window. IceIOM.run() writes an incrementing count
 * here on every loop.
 */
public static final int HBT = 0xFD00FFFC; // HeartBeat location



/**
 * This word holds the count of pending command words at CFG_BUF. The host writes it and
 * IceIOM.processCmd() counts it down. A value of 0 means idle; -1 or -9 means the list was
 * abandoned.
 */
public static final int CFG_CMD = 0xFD000400; // Extended Config command region



/**
 * Single-word reply slot for command code 1. Each read overwrites the previous result.
 */
public static final int CFG_RET = 0xFD000408; // Extended Config status return location



/**
 * Starts 16 bytes after CFG_CMD. Command words run from here upward, one int per 4 bytes.
 */
public static final int CFG_BUF = 0xFD000410; // Extended Config data region



public static final int DMA_HPQL = 0xFD01FDF4; // DMA List Head (for host patch)



public static final int DMA_HPQI = 0xFD01FDF8; // DMA Item Pool (for host patch)



public static final int DMA_STK = 0xFD01C000;



public static final int DMA_QUE = 0xFD01FE00;

public static final int DMA_SEP = 0x30;

/**
 * 0x30 + 0x1C = 0x4C.
 */
public static final int DMA_CHNS = DMA_SEP + 0x1C;



public static final int DMA_NVM1 = 0xFD01F800;

public static final int DMA_NVM2 = 0xFD01F900; // L1 Bottom (spin commands)





/**
 * DMA work words from DMA_ROUTD to DMA_GMCFG sit at 4-byte steps near the top of the 0xFD01xxxx
 * page.
 */
public static final int DMA_TMP = 0xFD01FF40; // expanded table overflow



// DMA State / Work area

public static final int DMA_ROUTD = 0xFD01FFAC;


public static final int DMA_OVSR = 0xFD01FFB0;


public static final int DMA_ROUTF = 0xFD01FFB4;

public static final int DMA_IOPCFG = 0xFD01FFB8;

public static final int DMA_JRWIOB = 0xFD01FFBC;

public static final int DMA_TCDAT = 0xFD01FFC0;


public static final int DMA_GPASS = 0xFD01FFE4;


public static final int DMA_GSTAT = 0xFD01FFE8;


public static final int DMA_MTAP = 0xFD01FFEC;


public static final int DMA_GMCFG = 0xFD01FFF0;






// IOM Repository Stuff

public static final int IOM_SSB1 = 0xFD01E400;

public static final int IOM_SSB2 = 0xFD01E500;





public static final int TCM_SDDS = 0x7;




///////////////////////////////////////////////////////////////////////////




public static final int IOC_STAT = 0x0;



/**
 * IOC_ names are offsets relative to IOC_ADDR. The IOC_STAT_ bits are single-bit flags within the
 * IOC_STAT word.
 */
public static final int IOC_RAM = 0x20;



public static final int IOC_PKTHDR = 0x80;





public static final int IOC_STAT_ENA = 0x1;



public static final int IOC_STAT_ENB = 0x2;



public static final int IOC_STAT_ERR = 0x4;



public static final int IOC_STAT_SEN = 0x8;



public static final int IOC_STAT_TNCLK = 0x10;



public static final int IOC_STAT_TDC = 0x20;



public static final int IOC_STAT_TCYC = 0x40;



public static final int IOC_STAT_TVAL = 0x80;




public static final int IOC_ADDR = 0x400000; // IOC area base address

/**
 * Shifting 1 left by this amount gives HYPA_CTL.
 */
public static final int HYP_SHF = 26; // Hyper select bit number



public static final int IOCTL_RD = 0x010000;


public static final int IOCTL_WR = 0x020000;





///////////////////////////////////////////////////////////////////////////


// Algorithm definitions



// Algorithm software API entry point definitions

public static final int ALG_INIT = 0x0;



public static final int ALG_OPEN = 0x1;



public static final int ALG_PROCESS = 0x2;



public static final int ALG_CLOSE = 0x3;



/**
 * Same value as ALG_INIT. It is a completion code, not an entry point.
 */
public static final int ALG_DONE = 0;




// FTT Objects

public static final int IOPT_NONE = 0;


public static final int IOPT_TUNER = 4;


public static final int IOPT_CORE = 7;


public static final int IOPT_MCORE = 8;


public static final int IOPT_TBANK = 9;


public static final int IOPT_CBANK = 10;




///////////////////////////////////////////////////////////////////////////
public static final int NBANK = 16;
/**
 * Both arrays are null constants; indexing either one throws NullPointerException.
 */
public static final int[] sbus = null;
public static final int[] mbus = null;

/**
 * The FTT_ offsets below are byte offsets inside an FTT block that starts at FTT_LOC. The last
 * field, FTT_ADDR, ends at 364, which is inside FTT_SIZEOF = 384.
 */
public static final int FTT_LOC = 0x480;



public static final int FTT_SIZEOF = 0x180;




// ALG_LOC = FTT_LOC + FTT_SIZEOF

public static final int ALG_LOC = 0x600;




/**
 * A second FTT block sits right after the first, at ALG_LOC.
 */
public static final int FTT_LOC2 = ALG_LOC;



public static final int FTT_STAGES = 0;


public static final int FTT_ACTIVE = 4;


public static final int FTT_CSTAGE = 8;


public static final int FTT_LSTAGE = 12;


public static final int FTT_BUSY = 16;


public static final int FTT_CHANTOP = 20;


public static final int FTT_BITS = 24;


public static final int FTT_SPEED = 28;


/**
 * TADDR takes 16 words, from 32 to 96, before the first TB record.
 */
public static final int FTT_TADDR = 32;


/**
 * TB0, TB1 and TB2 are TB_SIZEOF = 80 bytes apart, and the third record ends at 336 = FTT_OMODA.
 */
public static final int FTT_TB0 = 96;


public static final int FTT_TB1 = 176;


public static final int FTT_TB2 = 256;


public static final int FTT_OMODA = 336;


public static final int FTT_OMODB = 340;


/**
 * Each DCA field is one word, which corresponds to one DMAChannel.
 */
public static final int FTT_DCA0 = 344;


public static final int FTT_DCA1 = 348;


public static final int FTT_TBCTL = 352;


public static final int FTT_BASE = 356;


public static final int FTT_ADDR = 360;



/**
 * 20 int fields of 4 bytes each. The last one, TB_TDPHASE at 76, ends exactly at 80.
 */
public static final int TB_SIZEOF = 80;



public static final int TB_MCHAN = 0;


public static final int TB_NCHAN = 4;


public static final int TB_DEC = 8;


public static final int TB_CPC = 12;


public static final int TB_XFER = 16;


public static final int TB_CONS = 20;


public static final int TB_PROD = 24;


public static final int TB_CHAN = 28;


public static final int TB_INDEX = 32;


public static final int TB_PCFG = 36;


public static final int TB_PSTRT = 40;


public static final int TB_PSIZE = 44;


public static final int TB_PMASK = 48;


public static final int TB_PINDX = 52;


public static final int TB_PHINC = 56;


public static final int TB_DPHINC = 60;


public static final int TB_TPHINC = 64;


public static final int TB_TDPHINC = 68;


public static final int TB_TPHASE = 72;


public static final int TB_TDPHASE = 76;



public static final int IOM_MUX = 0x00200000;


public static final int IOM_BMUX = 0x80000000;




public static final int FLG_DUAL = 0x00020000;


/**
 * Only the sign bit is set, so this value is negative.
 */
public static final int FLG_NIO = 0x80000000;


public static final int FLG_SGO = 0x00100000;


public static final int FLG_NVME = 0x10000000;





public static final int ADON_RDBDB = 65;


public static final int ADON_WRBDB = 66;





/**
 * DMA control codes are zero or negative, while DMA_ONESHOT is positive. A single int can
 * therefore carry either a mode code or a count. Some values, such as -6, are not defined.
 */
public static final int DMA_LOOPNSPIN = -23;


public static final int DMA_ENABLE = -20;


public static final int DMA_LOADNSPIN = -19;


public static final int DMA_STATUS_W64 = -18;


public static final int DMA_ONDEMAND = -17;


public static final int DMA_BURY = -16;


public static final int DMA_KILL = -15;


public static final int DMA_LOOP = -14;


public static final int DMA_POLL = -13;


public static final int DMA_ACTIVE = -12;


public static final int DMA_RESHOT = -11;


public static final int DMA_LOST = -10;


public static final int DMA_CANCEL = -9;


public static final int DMA_RESET = -8;


public static final int DMA_LOAD = -7;


public static final int DMA_CYCLE = -5;


public static final int DMA_STATUS = -4;


public static final int DMA_WAIT = -3;


public static final int DMA_CONTINUOUS = -2;


public static final int DMA_SPIN = -1;


public static final int DMA_STOP = 0;


public static final int DMA_ONESHOT = 1;






/**
 * Fields of one messaging entry. The number and meaning of data entries are set by whoever fills
 * it.
 */
class Message {
   public int key;
   public int node;
   public int head;
   public int addr;
   public int[] data;
}






/**
 * All DMA setup and state for one channel, stored as plain ints with no checking.
 */
class DMAStruct {
    public int haddr;
    public int hsize;
    public int hindex;
    public int hcycle;
    public int caddr;
    public int csize;
    public int cindex;
    public int ccycle;
    public int stat;
    public int dir;

    public int todo;
    public int block;

    public int cntrl;
    public int tcbp;
    public int reg;
    public int mcsr;
    public int enb;
    public int enbx;
    public int mcfg;
    public int mcfgx;
    public int err;
    public int miss;
    public int iper;
    public int multi;
    public int hxfer;
    public int hxfes;
    public int cxfer;
    public int cxfes;
    public int cindp;
    public int hindp;
    public int cind;
    public int hind;
    public int type;
    public int port;
    public int bits;
    public int dec;
    public int rate;
    public int gain;
    public int fcny;
    public int frame;
    public int master;
    public int slave;
    public int feed;
    public int tcoff;
    public int alg;
    public int appp;
    public int chain;
    public int flags;
}



class DMAChannel {
	public int cur;
	public int cfg;
}


/**
 * In-memory form of one TB record; its fields are in the same order as the TB_ offsets.
 */
class TBStruct {
   public int mchan;
   public int nchan;
   public int dec;
   public int cpc;
   public int xfer;
   public int cons;
   public int prod;
   public int chan;
   public int index;
   public int pcfg;
   public int pstrt;
   public int psize;
   public int pmask;
   public int pindx;
   public int phinc;
   public int dphinc;
   public int tphinc;
   public int tdphinc;
   public int tphase;
   public int tdphase;
}



/**
 * In-memory form of the FTT block, in the same order as the FTT_ offsets. Here tb, taddr and the
 * DCA fields are held as objects instead of raw words.
 */
class FTTStruct {
   public int stages;
   public int active;
   public int cstage;
   public int lstage;
   public int busy;
   public int chantop;
   public int bits;
   public int speed;
   public int[] taddr;

   public TBStruct[] tb;

   public int omoda;
   public int omodb;

   public DMAChannel dca0;
   public DMAChannel dca1;
   public int tbctl;
   public int base;
   public int addr;
}






}
