package nxm.ice.lib;

/**
 * Command loop that runs on the board. It reads command words that the host places at CFG_BUF and
 * reports progress through CFG_CMD.
 */
public class IceIOM extends IceJVM {

/**
 * Not referenced by any of the methods shown here.
 */
public static final int sysdly = 2;

/**
 * Never returns. HBT changes on every pass, so a host that sees it stop changing can tell the loop
 * has stalled. The counter wraps around when it overflows.
 */
public static void run() {
   int cur;

   // Clears the message and command slots before the loop starts, so stale counts are not
   // executed.
   reset();
   cur = 0x1CE00000;

   while (true) {
      awMem(HBT, cur);
      processCmd();
      cur += 1;
   }
}



protected static void reset() {
   awMem(IMS, 0);
   awMem(CFG_CMD, 0);
   // Copies the word at bus address 0 to memory location DMAC_CLOCK_RMEM.
   awMem(DMAC_CLOCK_RMEM, arBus(0));
}



protected static void processCmd() {
   // Number of words in the list, not number of commands. Zero means there is nothing to do.
   int cmds = arMemSync(CFG_CMD);
   if (cmds == 0) return;
   int cntr = 0; //Initialize counter
   int cbi = CFG_BUF;
   // End address of the list: each word is 4 bytes, so 3 words give CFG_BUF + 12.
   int cbl = CFG_BUF + (cmds<<2);
   int addr = 0;
   int data = 0;
   int top, cmd, cnt;
   int expect;
   while(cmds > 0) {
      int code = arMem(cbi); cbi += 0x4;

      // Command word layout: bits 0-3 hold the code, bits 4-7 hold a count, and the upper 24 bits
      // hold the argument. The >> shift extends the sign, so if bit 31 is set, top is negative.
      cmd = code & 0xF; cnt = (code>>4) & 0xF;
      top = code>>8;

      addr = top & 0x00FFFFFF;

      //Magic bit
      boolean spi = ((addr & 0x8000) != 0);
      
      int waddr, wdata, wcnt, mask;

      switch (cmd) {
      case 1:
         if (spi) data = rdSPI(addr); else data = arBus(addr); //Read Data
         awMem(CFG_RET, data); //Send Read data back to the host
         break;
      case 2:
	 data = arMem(cbi); cbi += 0x4; //Get Write data
         awBus(addr, data); //Write Data
         break;
      case 3:
         // Code 3 packs everything into one word: a 16-bit address and an 8-bit value.
         addr = top & 0xFFFF; //Address in low 16 bits
         data = (top>>16) & 0xFF; //Data in upper byte
         if (spi) wrSPI(addr, data); else awBus(addr, data); //Write Data
         break;
      case 4:
         // Performs cnt + 1 writes, from 1 to 16, all to the same address, and takes one data word
         // from the list for each.
         for(int i=0; i<=cnt; i++) {
            data = arMem(cbi); cbi += 0x4;
            awBus(addr, data); //Write Data
         }
         break;
      case 5:
         vdelay(top); //Delay
         break;
      case 6:
         expect = arMem(cbi); cbi += 0x4; //Get Expect data
         // Compares against data from the most recent earlier read or write. If code 6 comes first
         // in a list, data is 0.
         if (data != expect) {
            if (cntr < top) {
               vdelay(1000); cntr += 1000; //Delay, then retry
               // Moves back to the word before this command, so that command, which must be a
               // one-word code 1 read, runs again before this check repeats.
               cbi -= 12; // reset cbi back to data (before expect) read
            } else { //Timeout
              // top is the timeout, in roughly the same units as vdelay, checked in steps of 1000.
              // A negative value ends the loop and is left in CFG_CMD as the failure code.
              cmds = -1; // invalidate command list
            }
         }
         break;
      case 7:
         waddr = arMem(cbi); cbi += 0x4; //Get Wait addr
         wdata = arMem(cbi); cbi += 0x4; //Get Wait data
         wcnt = arMem(cbi); cbi += 0x4; //Get Wait count
         // Results are written over the command buffer itself, one word per loop, starting at
         // CFG_BUF.
         int raddr = CFG_BUF; //Reset read address per loop
         for (int i = 0; i < wcnt; i++) {
            awBus(waddr, wdata);
            vdelay(20);	//20 uS
            awMem(raddr, arBus(addr));
            raddr += 0x4; //Incr read address per loop
         }
         break;
      case 11:
         mask = arMem(cbi); cbi += 0x4; //Get Mask
         data = arMem(cbi); cbi += 0x4; //Get Data
         // Bits 16-23 of the address select the register pair at top and top + 4, and the low 16
         // bits are sent as the target.
         top = (addr >> 8) & 0xFF00;
         addr &= 0x0000FFFF;
         // Sends the mask first and waits until the partner is no longer busy. Only then does it
         // send the data and address, so the two transfers do not overlap.
         awBus(top | 0x0, mask);
         awBus(top | 0x4, 0x2FFF);
         part_wait(top);
         awBus(top | 0x0, data);
         awBus(top | 0x4, addr);
         part_wait(top);
         break;
      // An unknown code abandons the rest of the list and leaves -9 in CFG_CMD.
      default: cmds = -9; // invalidate command list
         break;
      }//End Switch
      if (cmds >= 0) {
         // Words left in the list, recomputed from the pointer. This also takes into account the
         // extra words that a command consumed.
         cmds = ((cbl - cbi) >> 2); // set tail ptr back cntr
      }
      // Written after every command, so the host can watch progress. It reaches 0, or an error
      // code, when the list is finished.
      awMem(CFG_CMD, cmds);// ACK command to process
   }//End Queue Command While Loop
}//End Process Command



/**
 * Polls bit 15 of the status word at addr + 4 until it clears, at most 5000 times. Returns the
 * count, so 5000 means it gave up.
 */
protected static int part_wait(int addr) {
int cntr = 0; //Initialize counter

   boolean part_busy = false; //Partner wait flag
   do {
      part_busy = ((arBus(addr | 0x4)&0x8000) != 0);
   } while (part_busy && (++cntr < 5000)) ;
   return cntr;
}



/**
 * Busy loop that is not calibrated. The microsecond units hold only as far as jmax = 2 matches the
 * processor speed.
 */
protected static void vdelay(int wait) {
   //Subroutine - In uS
   //Variables
   int jmax = 2; // about 1us

   for (int i=0 ; i < wait ; i++) { // Do Every uS
      for (int j=0 ; j < jmax ; j++) { // Do 1uS

      }//EndFor J
   }//EndFor I
}




/**
 * Bit 14 of addr selects the LMX path, bits 8-13 go into the value written to saddr, and the low
 * byte is the device register.
 */
protected static void wrSPI(int addr, int data) {

   // Example: addr 0x4123 gives spireg 0x10104 and spiadr 0x23.
   int spireg = (addr & 0x3F00) | 0x10004;
   int spiadr = (addr & 0x00FF);
   //Initialize
   saddr = 0;
   sdata = 0x30;

   //reset CPLD if isp or nbe was used
   saddr = spireg;

   //Do LMX
   if((addr & 0x4000) != 0) {
      //Word 1 - Data
      sdata = 0x10; //change SCLK per word
      // The LMX path uses two 16-bit frames. The first sends the register number and the second
      // sends the data.
      wrSPIr(0x0); //Header 0x0 = write
      wrSPIr(spiadr); //Data 1
      sdata = 0x30;
      //Word 2 - Data
      sdata = 0x10; //change SCLK per word
      wrSPIr(0x60); // Header is 0x60 = Write to LMX64x
      wrSPIr(data); // Data 2
      sdata = 0x30;
   } else {
   //Do LMK
      sdata = 0x10; //change SCLK per word
      // The LMK path sends a single 16-bit frame, using the clock phase of wrSPIf.
      wrSPIf(spiadr); //LMK uses different byte order
      wrSPIf(data); //LMK uses different byte order
      sdata = 0x30;
   }
   //Reset address
   saddr = 0;
}




/**
 * Shifts out 8 bits, most significant first. On each bit it sets the data with bit 4 low, then
 * sets bit 4 high.
 */
protected static void wrSPIr(int data) {
   int dat, i;
   //Normal bit order
   //Do 8 bits, MSB first
   for (i = 7; i >= 0; i--) {
      dat = (data>>i)&0x1;
      sdata = 0x0 | dat;
      sdata = 0x10 | dat;//Do Load
   }
}



/**
 * Same bit order as wrSPIr, but bit 4 goes high first and then low. It is left high at the end.
 */
protected static void wrSPIf(int data) {
   int dat = 0;
   //Back byte order
   //Do 8 bits, MSB first
   for(int i = 7; i >= 0; i--) {
      dat = (data>>i)&0x1;
      sdata = 0x10 | dat; //Pyro SCLK
      sdata = 0x0 | dat; //SF2 SCLK
   }
   //Keep strobe contant
   sdata = 0x10 | dat; //Pyro SCLK
}




/**
 * Uses the same address decoding as wrSPI. The LMX header 0xA0 requests a read instead of 0x60.
 */
protected static int rdSPI(int addr) {
   int spireg = (addr & 0x3F00) | 0x10004;
   int spiadr = (addr & 0x00FF);
   int data;

   //Initialize
   saddr = 0;
   sdata = 0x30;

   //reset CPLD if isp or nbe was used
   saddr = spireg;


   //Do LMX
   if ((addr & 0x4000) != 0) {
      sdata = 0x10; //change SCLK per word
      wrSPIr(0x0); //Header 0x0 = write
      wrSPIr(spiadr); //Data 1
      sdata = 0x30;
      //Word 2 - Data
      sdata = 0x10; //change SCLK per word
      wrSPIr(0xA0); // Header is 0xA0 = Read from LMX64x
      data = rdSPIr(); // Data 2
      sdata = 0x30;
   } else {
   //Do LMK
      sdata = 0x10; //change SCLK per word
      wrSPIf(spiadr); //LMK uses different byte order
      data = rdSPIf(); //LMK uses different byte order
      sdata = 0x30;
   }
   saddr = 0;
   return data;
}


/**
 * Reads bit 0 of sdata after each 0 to 0x10 step and assembles the bits with the most significant
 * first.
 */
protected static int rdSPIr() {
   int data = 0;
   //Do 8 bits, MSB first
   for (int i = 7; i >= 0; i--) {
      sdata = 0x0;
      sdata = 0x10; //Pyro SCLK
      int datal = (sdata & 0x1);
      data |= (datal<<i);
   }
   return data;
}


/**
 * Uses the clock order of wrSPIf and samples after the falling edge. Bit 4 is left high at the
 * end, as in wrSPIf.
 */
protected static int rdSPIf() {
   int data = 0;
   //Back byte order
   //Do 8 bits, MSB first
   for(int i = 7; i >=0; i--) {
      sdata = 0x10; //Pyro SCLK
      sdata = 0x0; //SF2 SCLK
      int datal = sdata & 0x1;
      data |= (datal<<i);
   }
   sdata = 0x10; //Pyro SCLK
   return data;
}




}
