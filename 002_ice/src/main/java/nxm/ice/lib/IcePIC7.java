/*
 * Runs the card's firmware loop: reset empties the DMA queue and the message word, then run polls
 * forever, in this order, for a host message flagged in register 0x02000048 (processMsg, which
 * answers through 0x02000070), for a message block marked 0x55 at 0xFD000000 (processMessages,
 * which writes a reply header there), and for one entry of the DMA queue at 0xFD01FE00. Queue
 * entries are word addresses of DMAStruct records; processDMA moves data between a circular client
 * buffer and host memory, calling portStart and portStop to set route and mode words and updateHIP
 * to publish the host index. The static cursor dmaqp, lastDir and the saved words at 0xFD01FFB4
 * and 0xFD01FFF0 carry state from one pass to the next. JTAG helpers (dojtag and the adon_*
 * routines) and serial MPC helpers (mpc_*) serve the message opcodes.
 */
package nxm.ice.lib;

// Firmware loop for the PIC7 card: host messages, DMA queue servicing,
// JTAG and serial (MPC) helpers.

public class IcePIC7 extends IceJVM
{
   /**
    * Set to 1 by opcode 9 with a non-negative addr, after initMC, and set to 0 by opcode 9
    * otherwise, by reset and by initAlgorithm.
    */
   public static int runMode;
   /**
    * Direction of the last transfer processDMA started; when the next one differs, the previous
    * engine is waited on (wait4dma if it was 0 or less, wait4route otherwise) and the route is
    * cleared before reprogramming.
    */
   public static int lastDir;         // last direction
   /**
    * Byte address cursor for adon_rwiob's local-buffer mode: writes to register 4 or 12 load it,
    * and reads or writes of register 0 use it and step it by 4.
    */
   public static int baddr;
   /**
    * Byte address of the next queue entry to service; reset sets it to 0xFD01FE00, processDMA adds
    * 4 on each call and run rewinds it when it finds a zero entry.
    */
   public static int dmaqp;

   public static int lastStkLoc, lastStkOff;

   /**
    * Never returns; phase counts loop passes, goes to 0xFD00FFFC on every pass and to 0x0200007C
    * on each pass that finds the queue drained.
    */
   public static void run()
   {
      int dcb, phase;

      reset();

      phase = 1;

      while(true)
      {
         // Bit 16 of this register signals a pending host message.
         dcb = arBus(0x02000048);

         if((dcb & 0x10000) != 0)
            processMsg();

         dcb = arMem(0xFD000000);
         // processMessages replaces this word with a header whose top byte is 0xAA, so a block is
         // handled only once.
         if(dcb >> 24 == 0x55)
            processMessages();

         dcb = arMem(dmaqp);
         if(dcb != 0) {
            // Queue entries are word addresses; shifting by 2 gives the byte address getObjectAt
            // expects.
            dcb = dcb << 2;
            processDMA(dcb);
         }
         else
         {
            // Example: if three entries were handled, dmaqp is 0xFD01FE0C and (0xC >> 2) = 3 is
            // written.
            awMem(0xFD01FDF4, (dmaqp - 0xFD01FE00) >> 2);   // entries serviced this pass
            dmaqp = 0xFD01FE00;                             // back to queue start
            awBus(0x0200007C, phase);
         }

         awMem(0xFD00FFFC, phase);             // indicate run count

         ++phase;
      }
   }


   /**
    * Returns 1 for addresses with a nonzero top byte other than 0xFD, and 0 otherwise; for example
    * 0x02000048 gives 1, 0xFD01FE00 gives 0 and 0x00001000 gives 0. Opcodes 1 and 2 use it to
    * choose between awBus and awMem.
    */
   public static int isBus(int addr)
   {
      addr = addr & 0xFF000000;
      if(addr == 0xFD000000)
         return 0;
      if(addr != 0)
         return 1;
      else
         return 0;
   }

   /**
    * Returns at once when bit 27 (the bit rafifo waits on) is set; otherwise spins while bit 4
    * (the bit wait4dma(0x10) waits on) is set, then writes the register back with bit 2 added.
    */
   public static void resetFifo()     // reset FIFO
   {
      int reg;

      reg = arBus(0x02000048);
      if((reg & 0x08000000) != 0)
         return;
      while((reg & 0x00000010) != 0)
          reg = arBus(0x02000048);
      reg |= 0x00000004;
      awBus(0x02000048, reg);
   }


   /**
    * Reads opcode, address, data and mode from the four consecutive registers 0x02000060 to
    * 0x0200006C. res starts as data and is written to 0x02000070 at the end; cases that return
    * early (4, block mode of 8, the -10 form of 20, 16, 23, 29) write 0x02000070 themselves before
    * their transfer, and unknown opcodes echo data.
    */
   public static void processMsg()
   {
      int op;
      int addr, waddr, data, mode, res;
      IceHW.DMAStruct dptr;

      op = arBus(0x02000060);
      addr = arBus(0x02000064);
      data = arBus(0x02000068);
      mode = arBus(0x0200006C);
      // addr is a word index, so waddr is its byte address; for example addr 0x00800003 gives
      // waddr 0x0200000C.
      waddr = addr << 2;

      res = data;
      switch(op)
      {
         case 1:

            if(isBus(waddr) != 0)
               awBus(waddr, data);
            else
               awMem(waddr, data);
            break;

         case 2:

            if(isBus(waddr) != 0)
               res = arBus(waddr);
            else
               res = arMem(waddr);
            // After the read, waits for bit 4 of 0x02000048 to clear before the result is posted.
            wait4dma(0x00000010);
            break;

         case 3:

            // Read-modify-write of local memory only, even for bus addresses: bits set in mode
            // come from data and the rest are kept; res 0x1234, mode 0xFF, data 0xAB gives 0x12AB.
            res = arMem(waddr);
            res &= ~mode;
            data &= mode;
            res |= data;
            awMem(waddr, res);
            break;

         case 4:

            // The word count is the low 16 bits of data and is posted before the FIFO loop starts;
            // mode bit 2 selects memory-to-FIFO (wfifo), otherwise FIFO-to-memory (rfifo).
            res = data & 0xFFFF;
            resetFifo();
            awBus(0x02000070, res);

            if((mode & 4) != 0)
               wfifo(waddr, res);
            else
               rfifo(waddr, res);
            return;

         case 7:

            // The low 4 bits of addr move to bits 28-31, where writemod takes the side from bits
            // 28-29; addr 1 with data 0x123 gives 0x10000123, written to 0x04400000.
            res = (addr<<28)|data;
            writemod(res);
            break;

         case 8:

            int tmode = mode;
            mode = mode & 0xFFFF0000;

            // A mode of 4 or less, negative included, is a single write to the raw (unshifted)
            // addr and posts data as the result.
            if(tmode <= 4)
            {
               awBus(addr, data);
               break;
            }

            // Otherwise the low 16 bits are a byte count and a nonzero high half is the jsel for
            // adon_wrb; without it, FIFO words are written to addr while the count drops by 4, so
            // a count of 10 writes 3 words.
            tmode = tmode & 0x0000FFFF;
            if(tmode > 4) resetFifo();
            awBus(0x02000070, 0);
            if(mode != 0)
               res = adon_wrb(addr, data, tmode, mode);
            else
               while(tmode > 0)
               {
                  awBus(addr, rafifo());
                  tmode = tmode - 4;
               }
            return;

         case 9:

            if(addr >= 0)
            {
               initMC();
               runMode = 1;
            }
            else
               runMode = 0;
            break;

         case 10:

            res = adon_tc(waddr, data, mode);
            break;

         case 11:

            res = adon_mstat(addr);
            break;

         case 12:

            res = adon_nstat(addr);
            break;

         case 13:

            // When the struct is still active, its stat is negated and hxfer is returned; an idle
            // struct gives 0.
            dptr = (IceHW.DMAStruct) getObjectAt(waddr);
            if(dptr.todo != 0)
            {
               dptr.stat = -dptr.stat;
               res = dptr.hxfer;
            }
            else
               res = 0;

            break;

         case 14:
         case 15:

            // Bits 6-7 of addr move to bits 26-27 and bits 0-5 stay, the same side mapping
            // writemod uses; addr 0x45 becomes 0x04400005.
            addr = (addr&0xC0)<<20 | 0x00400000 | (addr&0x3F);
            if(op == 14)
               awBus(addr, data);
            else
               res = arBus(addr);
            break;

         case 16:

            resetFifo();

            awBus(0x02000070, 0);
            res = adon_rwiob(addr, data, mode, false);

            return;

         case 17:

             res = adon_rwiob(addr, data, mode, true);
             break;

         case 19:

            // DMA port monitor.

            dptr = (IceHW.DMAStruct) getObjectAt(waddr);

            // Posts the host cycle and host index in two registers and returns the client offset
            // cindex - caddr, clamped to 0xFFFF, with stat shifted in from bit 16.
            awBus(0x02000078, dptr.hcycle);     // index cycle
            awBus(0x02000074, dptr.hindex);
            res = dptr.cindex - dptr.caddr;
            if(res > 0xFFFF) res = 0xFFFF;      // cindex
            res = res | (dptr.stat << 16);      // stat

            break;

         case 20:

            // The -10 form streams data words taken from the FIFO through dojtagx, which does not
            // read back.
            if(addr == -10)
            {
               resetFifo();
               awBus(0x02000070, 0);
               for(int i=0; i<data; i++)
                  dojtagx(0, rafifo(), mode|0xF);
               return;
            }

            if(addr == -11 || addr == -12)
            {
               /*
                * Shift a block of words at "data" through JTAG.
                *  -11 = shift each word out
                *  -12 = shift in/out and store the result
                *  low 16 bits of "mode" = word count
                */

               int msize, jcMask;
               msize = mode&0xFFFF;
               jcMask = mode&0xFFFF0000;
               // data is a word address, advanced by one per word, so data<<2 is the byte address
               // of the current word.
               res = arMem(data<<2);
               for(int i=0; i<msize; i++)
               {
                  if(addr == -11)
                     dojtag(0, arMem(data<<2), jcMask|0xF);
                  if(addr == -12)
                  {
                     res = dojtag(0, res, jcMask|0xF0F);
                     awMem(data<<2, res);
                     res = 0;
                  }
                  ++data;
               }
               break;
            }

            // Any other addr is passed to dojtag as the TMS word for a single shift.
            res = dojtag(addr, data, mode);
            break;

         case 22:

            res = dompio(addr, data, mode);
            break;

         case 23:

            // The result is posted first, then after a 10 ms stall addr and data are written in
            // turn to 0x80000.
            awBus(0x02000070, res);
            udelay(10000);                      // stall for 10ms
            awBus(0x80000, addr);
            awBus(0x80000, data);

            return;

         case 26:

            // The sign of mode picks the direction: negative means -mode is the count, input
            // channel 1 is loaded from data|0x1F to data+count and route bit 0x02000000 is set
            // with control 0x30; zero or positive clears the route and uses control 0x1010.
            res = mode;
            wait4dma(0x00000010);
            int ctl;
            if(mode < 0)
            {
               res = -mode;
               setupDMAi(1, (data|0x1F), data+res);
               awBus(0x01010008, 0x02000000);
               ctl = 0x30;
            }
            else
            {
               awBus(0x01010010, 0);
               ctl = 0x1010;
            }
            // The host address is split as in processDMA: addr<<6 to the low register and addr>>26
            // to the high one, and a nonzero high part adds 0x800 to the control word.
            awBus(0x02000058, addr<<6);
            addr = addr>>26;
            if(addr > 0)
               ctl = ctl|0x800;
            awBus(0x02000044, addr);
            awBus(0x0200005C, res);
            awBus(0x02000048, ctl);
            wait4dma(0x00000100);

            // For the output direction the output channel and route bit 0x00020000 are set only
            // after the host engine has finished loading (bit 8 clear).
            if(mode > 0)
            {
               setupDMAo(1, (data|0x1F), data+res);
               awBus(0x01010008, 0x00020000);
            }

            wait4dma(0x00000010);
            break;

         case 27:
         case 28:

            // Shifts out a marker word (0xA5A5 for 27, 0xD2D2 for 28), addr, 0xB4B4 and data, then
            // two -1 words; only the data shift sets ena bits 8-11, so res is the word read back
            // during it.
            res = op==27?0xA5A5:0xD2D2;

            int l5 = mode|0xF;
            dojtag(-2, res, l5);
            dojtag(-2, addr, l5);
            dojtag(-2, 0xB4B4, l5);
            res = dojtag(-2, data, mode|0xF0F); // data
            dojtag(-2, -1, l5);
            dojtag(-2, -1, 0xF);
            break;

         case 29:

            resetFifo();
            awBus(0x02000070, 0);
            res = adon_wriop(addr, data, mode);
            return;

         case 30:

            // Sets maddr to waddr and, mode times, takes two successive mdata words, the first
            // passed to aBus and the second to wBus; zero or negative mode does nothing.
            maddr = waddr;

            for(; mode>0; mode--)
            {
               aBus(mdata);
               wBus(mdata);
            }
            break;

         case 31:

            // Brackets the copy with 0 and then 1 written to bus address data; successive words
            // from waddr go to bus addresses mode, mode+4, mode+8 (minus the word read at
            // data+11), mode+16 and mode+20.
            awBus(data, 0);
            maddr = waddr;
            awBus(mode, mdata);
            mode += 4;
            res = arBus(data + 11);
            awBus(mode, mdata);
            mode += 4;
            awBus(mode, mdata - res);
            mode += 8;
            awBus(mode, mdata);
            mode += 4;
            awBus(mode, mdata);
            awBus(data, 1);
            break;

         default:
            break;
      }

      awBus(0x02000070, res);                   // result
   }


   /**
    * Handles one queue entry per call and may return at many points; each return leaves the struct
    * so the same entry is retried on a later pass. cindex, caddr and csize count client words,
    * hindex, haddr and hsize count host units, and one host unit is 16 client words (cxfer =
    * xfer<<4).
    */
   public static void processDMA(int stkloc)
   {
      /*
       * Upon entry,
       * ----------
       * stkloc points to the DMA struct on the data stack
       *
       * Variables
       * ---------
       * dptr  DMA struct pointer
       * dir   port direction
       * rData raw status word read from memory
       */

      int dir, addr, rData;

      IceHW.DMAStruct dptr;

      dptr = (IceHW.DMAStruct) getObjectAt(stkloc);
      dir  = dptr.dir;
      // The cursor advances first so that every early return still moves on to the next entry.
      dmaqp += 4;

      if(dptr.todo == 0)
      {
         if(dptr.stat > 0)
            portStop(dptr);
         return;
      }

      if(dptr.stat == 0 && (dir <= 0 || dptr.todo == -1))
         portStart(dptr);

      if(dptr.todo == -1)
      {
         // "todo" = -1: poll the address in "hind" and track
         // the host index and its cycle count.

         if(dptr.master == -1 && dptr.hind != 0)
            {
                rData = arBus(dptr.hind << 2);
                // A cycle is counted when the top byte of the polled index drops from nonzero to
                // zero; for example 0x01000000 followed by 0x00000010 increments hcycle.
                if((rData&0xFF000000) == 0 && (dptr.hindex&0xFF000000) != 0)
                   ++dptr.hcycle;
                dptr.hindex = rData;
            }
            return;
      }

      // Direction 3 reads the pointer stored at cind, all others the one at cindp; both hold word
      // addresses.
      addr = (dir==3 ? dptr.cind : dptr.cindp);
      addr = addr << 2;
      rData  = arMemSync(addr);                 // rData read from memory

      if(dir == -2)
      {
         if(rData < dptr.hindex)                // wrapped, next cycle
         {
            if(rData <= 1)
               rData = dptr.haddr;              // host location

            ++dptr.hcycle;                      // increment cycle count
            if(dptr.todo > 0)
               --dptr.todo;                     // minus cycle count
         }
         dptr.hindex = rData;
         updateHIP(dptr, rData);
         return;
      }

      /*
       * Figure out how much to do.
       * --------------------------
       * After this,
       *   xfer = common transfer size
       *   cxfer = common C transfer (xfer*16)
       */

      int xfer, cxfer, spc;
      int csize, clast, ccur;
      int hptr, cptr;
      int stop;
      int freespc, itest;

      // xfer starts as the host units left before haddr+hsize and is capped so hindex does not
      // cross a 0x04000000 boundary; hindex 0x03FFFF00 limits it to 0x100.
      stop = dptr.haddr + dptr.hsize;
      xfer = stop - dptr.hindex;
      itest = 0x04000000 - (dptr.hindex&0x03FFFFFF);    // not past 64M border
      if(xfer > itest) xfer = itest;

      // In frame mode "appp" limits each transfer
      if(dptr.frame != 0)
      {
         // A zero appp is seeded with the frame length times 8, so frame 0x0010 gives 0x80; its
         // magnitude then caps xfer.
         if(dptr.appp == 0)
            dptr.appp = (dptr.frame&0xFFFF)<<3;
         itest = dptr.appp;
         if(itest < 0) itest = -itest;
         if(xfer > itest) xfer = itest;
      }

      if(xfer > dptr.hxfer)
         xfer = dptr.hxfer;

      cxfer = xfer<<4;

      csize = dptr.csize;
      clast = dptr.caddr + csize;               // last index + 1
      // The host end position rolls back to haddr instead of wrapping by the remainder, while the
      // client end wraps by csize; caddr 0x1000, csize 0x400, cindex 0x13C0 and cxfer 0x80 give
      // cptr 0x1040.
      hptr = dptr.hindex + xfer;
      if(hptr >= stop)
         hptr = dptr.haddr;                     // roll around

      cptr = dptr.cindex + cxfer;
      if(cptr >= clast)
         cptr -= csize;                         // roll around

      // Bits 6-30 of the pointer word are shifted by 2 into word units; a reading of 0x1100 gives
      // ccur 0x440.
      ccur = (rData&0x7FFFFFC0)>>2;             // current location
      itest = ccur - dptr.cindex;
      // itest is the distance from cindex forward to ccur around the ring; equal positions count
      // as a full ring only before the port has started and completed any cycle (and never for
      // direction 3). With csize 0x400, cindex 0x300 and ccur 0x100, itest is 0x200 and freespc is
      // 0x200.
      if(itest < 0 || (itest == 0 && dptr.stat == 0 && dptr.ccycle == 0 && dir != 3))
         itest += csize;
      freespc = csize - itest;

      if(dir < 0)
      {
         // Input waits for at least one full transfer; outside frame mode a free space under a
         // quarter of the ring counts a miss.
         if(itest < cxfer)
            return;
         if(freespc < csize>>2 && dptr.frame == 0)
            ++dptr.miss;
      }

      else if(dir == 2)
      {
         ;
      }

      else if(dir == 3)
      {
         // Direction 3 starts with stat 3 so portStart leaves its route disabled; the route is
         // enabled only once half the ring has filled, and stat becomes 1. Dropping to stat 2
         // after an underrun sends the next pass back through this half-ring wait.
         if(dptr.stat != 1)                     // first time
         {
            if(dptr.stat == 0)
            {
               dptr.stat = 3;
               portStart(dptr);
            }
            if(itest < csize>>1)                // wait for half size
               return;
            awBus(0x01010008, dptr.enb);
            dptr.stat = 1;
         }

         dptr.fcny = itest;
         if(itest < cxfer)
         {
            ++dptr.miss;
            awBus(0x0101000C, dptr.enb);
            dptr.stat = 2;
         }

         // spc is how far the pointer at cindp lies ahead of cindex; the pass is skipped while
         // that gap is smaller than one transfer.
         spc = (arMemSync(dptr.cindp<<2)>>2) - dptr.cindex;
         if(spc >= 0 && spc < cxfer)
            return;
         dir = -3;                              // pointer update only
      }

      else if(dptr.todo == -17)
      {
         // While appp is 0 and the client pointer has moved, the current cindex byte address is
         // written to the word after cindp, and the port is started (stat 2) or its route
         // re-enabled; appp then takes the route bits 16-23 enabled for this port.
         if(dptr.appp == 0 && ccur != dptr.cindex)
         {
            wait4route(0x00020000);
            awMem((dptr.cindp + 1)<<2, dptr.cindex<<2);
            if(dptr.stat == 0)
            {
               dptr.stat = 2;
               portStart(dptr);
            }
            else
               awBus(0x01010008, dptr.enb);
            dptr.cind = dptr.cindex;
         }

         dptr.appp = arBus(0x01010000) & dptr.enb & 0x00FF0000;

         if((itest != 0) && (itest < (csize>>2)))
            return;

         // Stack slot number of this struct (cached)
         if(stkloc == lastStkLoc)
            addr = lastStkOff;
         else
         {
            // The slot number is the struct's offset from 0xFD01C000 divided by 48; stkloc
            // 0xFD01C060 gives slot 2, read from 0x02000082.
            addr = stkloc - 0xFD01C000;
            addr = addr&0xFFFF;
            addr = _idiv(addr, 48);
            lastStkLoc = stkloc;
            lastStkOff = addr;
         }

         dptr.hind = arBusSync(0x02000080 + addr);
         // The pass is skipped while the host index read back is less than one hxfer ahead of
         // hindex.
         spc = dptr.hind - dptr.hindex;
         if(spc >= 0 && spc < dptr.hxfer)
            return;
      }

      else if(dptr.todo == -19)
      {
        // Starts only with the whole ring free. After the first host cycle dir becomes 0, so only
        // indices advance; before that, a cptr equal to caddr is moved to caddr+csize, which makes
        // the stop address the ring end and defers the ccycle increment to the next pass.
        if(dptr.stat == 0)
           if(freespc >= csize)
              portStart(dptr);

        if(itest < cxfer)
           return;
        if(dptr.hcycle > 0)
           dir = 0;
        else
           if(cptr == dptr.caddr)
              cptr += csize;
      }

      else
      {
         // Other output directions start with half the ring free and need cxfer plus 0x100 words
         // ready; once running, free space under a quarter counts a miss.
         if(dptr.stat == 0)
            if(freespc >= csize>>1)             // half buffer lookahead
               portStart(dptr);

         if(itest < cxfer+0x100)
            return;
         if(dptr.stat != 0)
            if(freespc < csize>>2)
               ++dptr.miss;
      }


      boolean doIO = true;

      if(dptr.frame != 0)
      {
         // A positive appp counts down by xfer and reloads at zero with the frame length times (1
         // - frame>>16): frame 0x00010 reloads 0x80, frame 0x10010 reloads 0 (reseeded next pass),
         // frame 0x20010 reloads -0x80. A negative appp climbs back by xfer while client indices
         // advance without host I/O and the host index stays put.
         if(dptr.appp > 0)
         {
            dptr.appp-= (xfer);
            if(dptr.appp == 0)
               dptr.appp = ((dptr.frame&0xFFFF)<<3) * (1-(dptr.frame>>16));
         }
         else
         {
            dptr.appp += (xfer);
            hptr = dptr.hindex;                 // no change
            doIO = false;
         }
      }

      // "todo" = -14 --> no transfer, indices only
      if(dptr.todo == -14)
         doIO = false;

      int ctl, i, j;

      if(doIO)
      {
         // The start address keeps the low 5 bits of the pointer word; ctl and rData are reused
         // for the stop address and the host index.
         addr = (dptr.cindex<<2) | (rData&0x1F);       // start address

         ctl = cptr << 2;                              // stop address
         rData = dptr.hindex;                          // host address

         if(dir != lastDir)
         {
            if(lastDir <= 0)
               wait4dma(0x00000010);
            else
               wait4route(0x00020000);
            awBus(0x01010010, 0);                      // clear route
         }

         if(dir != 0)
         {
            if(dir < 0)
            {
               // align the transfer to 32 words
               if((j = xfer&0x000001F) != 0)
               {
                  i = 0x00000020 - j;
                  xfer += i;
                  rData -= i;
                  addr -= i<<6;
                  if(addr < dptr.caddr<<2)
                     addr += csize<<2;
               }
               // On a route timeout unlockDMA counts an error and the pass ends before any index
               // moves, so the same transfer is tried again later.
               if(wait4route(0x02000000) < 0)
               {
                  unlockDMA(dptr);
                  return;
               }
               setupDMAi(1, addr, ctl);
               wait4dma(0x00000010);
               awBus(0x01010008, 0x02000000);
            }
            else if(dir == 2)
               wait4dma(0x00000010);
            else
            {
               // Output and other positive directions wait for route bit 0x00020000 to drain and
               // clear the route before the host engine is loaded.
               if(wait4route(0x00020000) < 0)
               {
                  unlockDMA(dptr);
                  return;
               }
               awBus(0x01010010, 0);                   // clear route
            }
         }

         if(dir != 0)
         {
            // The host engine takes the low address as rData<<6, the high part as rData>>26 and
            // the count as xfer<<6, then starts with the struct's control word; waiting for bit 8
            // to clear makes sure it has been accepted.
            j = dptr.mcsr;                             // control word
            awBus(0x02000058, rData<<6);               // host low
            awBus(0x02000044, rData>>26);              // host high
            awBus(0x0200005C, xfer<<6);                // host count
            awBus(0x02000048, j);                      // control & start
            wait4dma(0x00000100);
         }

         if(dir == 1)
         {
            setupDMAo(1, addr, ctl);
            awBus(0x01010008, 0x00020000);
         }

         // Publishes the host index as it was before this transfer; hindex advances only in the
         // common end below.
         updateHIP(dptr, dptr.hindex);                 // update if non-zero address
         lastDir = dir;
      }


      /*
       * Common end transfer stuff.
       * -------------------------
       * ccycle and cindex advance to "cptr".
       * hcycle and hindex advance to "hptr".
       * todo advances with each hcycle.
       */

      if(cptr < dptr.cindex)
         ++dptr.ccycle;                         // increment client cycle count
      dptr.cindex = cptr;
      // hptr is below hindex only when it rolled back to haddr, which ends a host cycle.
      if(hptr < dptr.hindex)
      {
         ++dptr.hcycle;
         if(dptr.todo >= 1)
            --dptr.todo;
         if(dptr.todo == 0 && dptr.chain != 0)
         {
            i = dptr.chain<<2;                  // chain buffer address
            dptr.haddr = arMem(i);              // xfer addr
            i += 4;
            dptr.hsize = arMem(i);              // xfer size
            i += 4;
            dptr.todo = arMem(i);               // iter count
            i += 4;
            dptr.chain = arMem(i);              // next buffer
            hptr = dptr.haddr;                  // host location
         }
         int fec = readmod(dptr.mcfg);          // I/O module
         // Bit 2 of the module status marks an error; err takes bits 8-15 of it, or 0x100 when
         // those are zero, so any error leaves err nonzero.
         if((fec&0x04) != 0)
         {
            dptr.err = (fec>>8)&0xFF;
            if(dptr.err == 0)
               dptr.err = 0x100;
         }
      }
      dptr.hindex = hptr;
   }


   /**
    * Builds the mode word from the saved copy at 0xFD01FFB4 (bits 5-7 rebuilt each time), writes
    * it to 0x01010004, applies any pending module configuration from 0xFD01FFF0, records a module
    * reading at 0xFD01FFE8 and marks the struct running.
    */
   public static void portStart(IceHW.DMAStruct dptr)
   {
      int side, dir;
      int rData, reg, addr, route, gmcfg;

      int enb = dptr.enb;
      side = getside(dptr);
      dir = dptr.dir;

      route = arBus(0x01010000);
      // rData is the route as it will be with this port added; comparing it with the current route
      // finds groups that become active. For example enb 0x200 on an empty route writes 1 to
      // 0x40000000 and clears the pair at 0x40000010.
      rData = route | enb;
      reg = arMem(0xFD01FFB4);
      reg = reg & 0xFFFFFF1F;                    // clear bits 5-7

      if((dptr.feed&15) != 0)
      {
         // Start the converters whose routes become active.

         if((rData&0x40003A00) != 0 && (route&0x40003A00) == 0)
            awBus(0x40000000, 1);

         if((rData&0x8000C500) != 0 && (route&0x8000C500) == 0)
            awBus(0x80000000, 1);

         if((rData&0x00001200) != 0 && (route&0x00001200) == 0)
            awBus2z(0x40000010);

         if((rData&0x00002800) != 0 && (route&0x00002800) == 0)
            awBus2z(0x40000014);

         if((rData&0x00004100) != 0 && (route&0x00004100) == 0)
            awBus2z(0x80000010);

         if((rData&0x00008400) != 0 && (route&0x00008400) == 0)
            awBus2z(0x80000014);
      }

      // Bit 5 is set when exactly one of the two route groups is active, since the two tests are
      // compared for inequality.
      if(((rData&0x04045153) != 0) != ((rData&0x0808A8AC) != 0))
         reg = reg | 0x00000020;

      if((rData&0x00400000) == 0 || (rData&0x00800000) == 0)
         reg = reg | 0x80;

      if((dptr.mcfg&0x00200000) != 0)
      {
         reg = reg | 0x00000020;
         if((rData&0x99) != 0)
            reg = reg | 0x00000040;
      }

      if((dptr.flags&0x80000000) != 0)
      {
         // With flags bit 31, input directions set bit 25, and output directions set bit 24 and
         // enable 0x10000 unless flags bit 20 is set.
         if(dir < 0)
            reg = reg | 0x02000000;
         else if((dptr.flags&0x00100000) == 0)
         {
            reg = reg | 0x01000000;
            awBus(0x01010008, 0x10000);
         }
      }

      if(dir == 2)
         reg = reg | 0x00200000;

      if(dir == -2)
      {
         // Writes 0 (for a single cycle) or haddr to the word 16 words from cindp, found by
         // flipping bit 4 of the word address.
         addr = (dptr.cindp^0x10)<<2;
         rData = dptr.todo == 1 ? 0 : dptr.haddr;
         awMem(addr, rData);
         reg = reg | 0x00100000;
      }

      awMem(0xFD01FFB4, reg);                   // save for restore on stop
      awBus(0x01010004, reg);

      addr = (side==2 ? 0x08000004 : 0x04000004);

      gmcfg = arMem(0xFD01FFF0);
      // A nonzero pending configuration first gets 0 written to addr-3, the same address portStop
      // clears; it is applied by writemod below and then the pending word is cleared.
      if(gmcfg != 0)
         awBus(addr-3, 0);

      rData = arBusSync(addr);
      // Side 3 with mcfg bit 31 adds the second module's reading to the first.
      if(side == 3)
         if((dptr.mcfg&0x80000000) != 0)
            rData = rData + arBus(0x08000004);

      // A caller that set stat 3 first keeps its route disabled here; processDMA enables it later.
      if(dptr.stat == 0)
         awBus(0x01010008, dptr.enb);

      writemod(gmcfg);
      awMem(0xFD01FFE8, rData);
      awMem(0xFD01FFF0, 0);

      if(dptr.stat != 3)                        // keep 3 set by the caller
         dptr.stat = 1;
      if(dir < 0)
         updateHIP(dptr, 0);
      else
      {
         if(dptr.todo > 0 || dptr.todo == -17)
            dptr.alg = 1;
         if(dptr.todo == -11)
         {
            dptr.stat = -1;
            dptr.todo = 1;
         }
      }
   }


   /**
    * Stops one port and turns off only the route bits and converters no other running port still
    * needs, then restores the module configuration saved for its side.
    */
   public static void portStop(IceHW.DMAStruct dptr)
   {
      int enb, addr, index;
      int rData, tmp, side, dir;

      enb = dptr.enb;
      side = getside(dptr);
      rData = arBus(0x01010000);

      dir = dptr.dir;
      if(dir > 0)
         if(dptr.alg > 0)
            if(dptr.feed == 0)
            {
               // Output ports with alg set and no feed publish their final cindex once, then
               // return until this port's route bits clear, so the stop repeats on later passes.
               if(dptr.alg == 1)
               {
                  dptr.alg = 2;
                  awMem((dptr.cindp+1)<<2, dptr.cindex<<2);
               }
               if((enb&arBus(0x01010000)) != 0)
                  return;
            }

      if(dir > 0)
         if((enb&0xFF000000) != 0)
         {
            awBus(0x0101000C, enb&0xFF000000);
            udelay(100);
         }

      // stat is cleared before getenb so this port's bits are not counted as still in use.
      dptr.stat = 0;                            // flag as stopped

      tmp = getenb();                           // anything active now
      // Keeps only the bits where the route and the still-active set differ; with enb 0x300, route
      // 0x300 and another port using 0x100, only 0x200 is disabled.
      enb = enb & (tmp ^ rData);

      if((tmp&0x40003A00) == 0 && (rData&0x40003A00) != 0)
         awBus(0x40000000, 0);

      if((tmp&0x8000C500) == 0 && (rData&0x8000C500) != 0)
         awBus(0x80000000, 0);

      addr = (side==2 ? 0x08000001 : 0x04000001);
      awBus(addr, 0);

      awBus(0x0101000C, enb);

      // Side 3 uses the side 1 slot, so the saved configuration comes from 0xFD01FFF4 (sides 1 and
      // 3) or 0xFD01FFF8 (side 2).
      index = side==3 ? 1 : side;
      index = index<<2;
      rData = arMem(0xFD01FFF0 + index);        // saved value
      writemod(rData);
      updateHIP(dptr, 0);

      // With no port running, bits 20, 21, 24 and 25 of the saved mode word are cleared; only the
      // memory copy changes here.
      if(tmp == 0)                              // nothing running now
      {
         rData = arMem(0xFD01FFB4);
         rData = rData&0xFCCFFFFF;
         awMem(0xFD01FFB4, rData);
      }
   }


   /**
    * ORs the enb bits of every queued struct with nonzero stat, scanning from the queue start to
    * the first zero word; an empty queue gives 0.
    */
   public static int getenb()
   {
      int i, enb;
      int stkloc;
      IceHW.DMAStruct dptr;

      enb = 0;
      i = 0xFD01FE00;

      while(true)
      {
         stkloc = arMem(i);
         if(stkloc == 0)
            return enb;

         stkloc = stkloc<<2;
         dptr = (IceHW.DMAStruct) getObjectAt(stkloc);
         if(dptr.stat != 0)
            enb = enb | dptr.enb;

         i = i + 4;
      }
   }


   public static int getside(IceHW.DMAStruct dptr)
   // Upon entry,
   // ---------
   // dptr points to a dma[] element.
   {
      int side;

      // Side comes from mcfg bits 28-29 and can be 3; when they are zero, an odd port gives 1 and
      // an even port 2, so port 3 gives 1.
      side = (dptr.mcfg>>28)& 0x3;
      if(side == 0)
         side = ((dptr.port&1)!=0) ? 1 : 2;
      return side;
   }


   public static void updateHIP(IceHW.DMAStruct dptr, int val)
   // Upon entry,
   // ----------
   // dptr points to a dma[] element.
   // val = host index value
   //
   // Uses address in "hindp"
   {
      // A hindp of 0x28000 or less, including zero or negative, disables the update; otherwise it
      // is a word address.
      if(dptr.hindp <= 0x00028000)
         return;

      awBus(dptr.hindp<<2, val);
   }


   public static void unlockDMA(IceHW.DMAStruct dptr)
   {
      /*
      * Upon entry,
      * -----------
      * dptr points to a dma[] element.
      *
      * Clears the lock bit and counts an error.
      */

      int mcsr;

      mcsr = arBus(0x02000048);
      if((mcsr & 0x10) != 0)
      {
         mcsr &= ~0x10;
         awBus(0x02000048, mcsr);
      }
      // err is counted even when the bit was already clear.
      dptr.err = dptr.err+1;
   }


   /**
    * ORs the mcfg of running entries whose mcfg shares a bit with side<<28; side 1 matches bit 28,
    * side 3 either bit, and side 0 always returns 0.
    */
   public static int adon_mstat(int side)
   {
      int i, stkloc;
      int mcfg, mask;
      IceHW.DMAStruct dptr;

      mcfg = 0;
      mask = side<<28;
      i = 0xFD01FE00;

      while(true)
      {
         stkloc = arMem(i);
         if(stkloc == 0)
            return mcfg;

         stkloc = stkloc<<2;
         dptr = (IceHW.DMAStruct) getObjectAt(stkloc);
         if(dptr.stat != 0)
            if((dptr.mcfg&mask) != 0)
               mcfg = mcfg|dptr.mcfg;

         i = i + 4;
      }
   }


   public static int adon_nstat(int dmac)
   {
      /*
      * Scans the DMA queue.
      * Own entry: "dec-1" plus 0x8000 while active.
      * Entries with master == dmac set a port bit from bit 16 up.
      */

      int i, stki, stkloc;
      int stat;
      IceHW.DMAStruct dptr;

      stat = 0;
      // The struct for dmac sits at word 0x27000 plus 48 words per index; dmac 2 gives word
      // 0x27030, byte address 0x9C0C0.
      stki = 0x27000;
      stki += (dmac-1)*48;
      stki = stki<<2;
      i = 0xFD01FE00;

      while(true)
      {
         stkloc = arMem(i);
         if(stkloc == 0)
            return stat;

         stkloc = stkloc<<2;
         dptr = (IceHW.DMAStruct) getObjectAt(stkloc);
         if(stkloc == stki)
         {
            stat = stat | (dptr.dec-1);
            if(dptr.todo != 0)
               stat = stat | 0x8000;
         }
         else if(dptr.master == dmac)
         {
            // Ports 1 and 2 set bit 16, ports 3 and 4 bit 17, and so on.
            int mask = ((dptr.port-1)>>1)&15;
            stat = stat | (1 << (16+mask));
         }
         i = i + 4;
      }
   }


   /**
    * Polls up to 0xFFF0 times for the given route bits to clear, adding a 10 us delay per poll
    * after the first 4096, and returns the poll count; on timeout it clears the bits itself and
    * returns -1, which processDMA treats as failure.
    */
   public static int wait4route(int reg)
   {
      int i;

      for(int j=0; j<0xFFF0; j++)
      {
         i = arBus(0x01010000);
         if((i&reg) == 0)
            return j;                   // done
         if(j > 4096)
            udelay(10);
      }

      awBus(0x0101000C, reg);           // force clear

      return -1;
   }


   /**
    * Returns the poll count once the given bits clear, and also the count, not -1, when bit 7 is
    * set; -1 only after more than 0xFFF0 polls.
    */
   public static int wait4dma(int val)
   {
      int mcsr, json;

      json = 0;

      while(true)
      {
         mcsr = arBus(0x02000048);
         if((mcsr & val) == 0)          // bits clear, done
            return json;
         if((mcsr&0x80) != 0)           // check DMA error
            return json;
         if(json > 0xFFF0)              // timeout
            return -1;
         if(json > 4096)
            udelay(10);
         ++json;
      }
   }


   public static void initMC()
   {
      memz(0, 8191);
      resetDMA();
   }


   public static void wfifo(int addr, int data)
   // Copy "data" words from memory at "addr" to the FIFO.
   {
      int dram, j, tmp, i;
      int rmax = 64;

      // dram is positive only for addresses from 0x00100000 to 0x7FFFFFFF; 0xFD addresses give a
      // negative value and are read directly through maddr.
      dram = addr&0xFFF00000;
      maddr = dram>0 ? 0xFD01FF40 : addr;

      i = 0;
      while(i < data)
      {
         tmp = arBusSync(0x02000048);
         // A busy FIFO repeats the poll without advancing i.
         if((tmp&0x10000000) != 0)
            continue;                   // wait for fifo to accept
         if(dram > 0)
            if((i&15) == 0)
            {
               maddr = 0xFD01FF40;
               ioadr = addr;
               ioctl = 0x00010040;
               addr += rmax;
               maddr = 0xFD01FF40;
            }

         j = mdata;
         awBus(0x02000000, j);
         i++;
      }
   }


   public static int rafifo()
   // Read 1 lw directly from fifo port 0x02000000.
   {
      int stat;

      while(true)
      {
         stat = arBus(0x02000048);
         // Spins while bit 27 is set, then reads one word from the FIFO port.
         if((stat & 0x08000000) != 0)
            continue;                       // wait for fifo data
         break;
      }
      return arBus(0x02000000);
   }


   public static void rfifo(int addr, int data)
   // Copy "data" words from the FIFO to memory at "addr".
   {
      int dram, j, tmp, i;
      int rmax = 64;

      dram = addr&0xFFF00000;
      maddr = dram>0 ? 0xFD01FF40 : addr;

      i = 0;
      while(i < data)
      {
         tmp = arBusSync(0x02000048);
         if((tmp & 0x08000000) != 0)
            continue;                           // wait for fifo data
         j = arBus(0x02000000);
         mdata = j;
         i++;
         // The staging area fills 16 words at a time and each full block goes to addr through
         // ioctl; data 40 sends two full blocks this way and the last 8 words through memw.
         if(dram > 0)
            if((i&15) == 0)
            {
               maddr = 0xFD01FF40;
               ioadr = addr;
               ioctl = 0x00020040;
               addr += rmax;
               maddr = 0xFD01FF40;
            }
      }
      // A last block of fewer than 16 words is copied out with its own byte count.
      if((dram > 0) && ((i&15) != 0))
         memw(addr, 0xFD01FF40, i&15);
   }


   protected static void writemod(int iom)
   {
      int addr;

      if(iom == 0)                      // nothing to change
         return;

      // Module side in bits 28-29 selects the address.

      addr = ((iom>>28)&0x3)<<26 | 0x00400000;
      // Side 2 gives 0x08400000 and side 1 gives 0x04400000.
      awBus(addr, iom);
   }


   protected static int readmod(int iom)
   {
      int addr;

      if(iom == 0)                      // nothing to read
         return 0;

      // Module side in bits 28-29 selects the address.

      addr = ((iom>>28)&0x3)<<26 | 0x00400000;
      // processDMA tests bit 2 of this reading for an error after each host cycle.
      return arBus(addr);
   }


   public static void dojtagx(int tms, int tdi, int ena)
   // JTAG shift without reading back; waits for the
   // previous shift before loading TDI.
   {
      // Unlike dojtag, it waits for the busy bit before loading TDI and starts the shift without
      // waiting for it to end.
      awBus(0x00800000, tms);
      while((arBus(0x0080000C)&1) != 0)
         ;                               // spin
      awBus(0x00800004, tdi);
      awBus(0x00800008, ena);
   }


   public static int dojtag(int tms, int tdi, int ena)
   // JTAG shift; returns TDO if any of ena bits 8-11 are set.
   {
      awBus(0x00800000, tms);
      awBus(0x00800004, tdi);
      awBus(0x00800008, ena);
      while((arBus(0x0080000C)&1) != 0)
         ;                               // spin
      // Without ena bits 8-11 the TDI word is returned unchanged.
      return (ena&0xF00) != 0 ? arBus(0x00800000) : tdi;
   }


   public static int dompio(int addr, int data, int len)
   // Do MPC PIO in serial mode.
   // -------------------------
   //  bits 24-31   = select
   //  bits 16-23   = device addr (bit 16 ignored)
   //  bit 15       = send extra address byte
   //  bits 8-14    = extra address byte
   //  bits 0-7     = register addr
   //  len < 0 reads -len bytes, len > 0 writes len bytes
   {
      int sel, uaddr, k;

      sel = (addr>>24)&0xFF;
      // Bit 16 is cleared for the write address; the read restart sends the same address with bit
      // 0 set.
      uaddr = (addr>>16)&0xFE;          // always even
      mpc_ssa(sel, 1);
      mpc_dwr(sel, uaddr);
      if((addr&0x8000) != 0)
         mpc_dwr(sel, (addr>>8)&0x7F);
      mpc_dwr(sel, addr&0xFF);

      if(len < 0)                       // read op
      {
         data = 0;
         len = -len;
         mpc_ssa(sel, -1);
         mpc_ssa(sel, 1);               // restart
         mpc_dwr(sel, uaddr|1);         // read address
         // Bytes are packed lowest first, byte j into bits 8j, and only the last byte is read with
         // nack 1.
         for(int j=0; j<len; j++)
         {
            k = (j==len-1) ? 1 : 0;     // last byte
            data |= mpc_drd(sel, k) << (j<<3);
         }
      }
      else
         if(len > 0)                    // write op
            for(int j=0; j<len; j++)
            {
               // Writes send the low byte first; data 0x1234 with len 2 sends 0x34 then 0x12 and
               // returns 0.
               mpc_dwr(sel, data);
               data >>= 8;
            }

      mpc_ssa(sel, -1);
      return data;
   }


   public static int mpc_acc(int sel, int data, int dir)
   // MPC serial access.
   // ----------------
   // sel = select code
   // data = data out
   // dir > 0 writes, otherwise reads
   {
      // A write places sel<<4 | data at 0x0080000C; a read shifts the register right by 8+sel, so
      // mpc_drd's bit 1 is register bit 9+sel. Each access is followed by a 3 us delay.
      if(dir > 0)                   // write
          awBus(0x0080000C, (sel<<4)|data);
      else
         data = arBus(0x0080000C) >> (8+sel);

      udelay(3);
      return data;
   }


   public static void mpc_ssa(int sel, int mode)
   // mode > 0: start sequence, mode < 0: stop sequence, 0: idle
   {
      // Start drops bit 1 while bit 0 stays 1 (15 then 13); stop raises it again (13 then 15).
      if(mode > 0)
      {
         mpc_acc(sel, 15, 1);
         mpc_acc(sel, 13, 1);
      }
      else if(mode < 0)
      {
         mpc_acc(sel, 13, 1);
         mpc_acc(sel, 15, 1);
      }
      else
         mpc_acc(sel, 5, 1);
   }


   public static void mpc_dwr(int sel, int data)
   // Write 1 byte of payload [0,255], MSB first.
   {
      int msb;

      mpc_acc(sel, 12, 1);
      for(int i=0; i<8; ++i)
      {
         // Each bit goes out on bit 1 of the code while bit 0 is pulsed 0, 1, 0; data 0x80 sends
         // 0xE, 0xF, 0xE for its first bit.
         msb = (data&0x80) != 0 ? 1 : 0;
         msb = msb<<1;
         mpc_acc(sel, 0xC | msb, 1);
         mpc_acc(sel, 0xD | msb, 1);
         mpc_acc(sel, 0xC | msb, 1);
         data = data<<1;
      }
      // A ninth pulse of bit 0 with bit 1 low follows the byte; its response is not read.
      mpc_acc(sel, 4, 1);
      mpc_acc(sel, 5, 1);
      mpc_acc(sel, 12, 1);              // back to idle
   }


   public static int mpc_drd(int sel, int nack)
   // MPC 1-byte read.
   // ---------------
   // nack = 1 for last read.
   {
      int j, msb, data;

      data = 0;
      for(int i=0; i<8; ++i)
      {
         mpc_acc(sel, 4, 1);
         mpc_acc(sel, 5, 1);
         // Each bit is sampled after raising bit 0 with code 5, most significant bit first.
         j = mpc_acc(sel, 0, -1);
         j = j&2;
         if(j != 0)
            data = data | (1<<(7-i));   // i=0 is MSB
      }
      // The ninth pulse carries nack on bit 1: 0xE, 0xF, 0xE for the last byte, 0xC, 0xD, 0xC
      // otherwise.
      msb = nack != 0 ? 1 : 0;
      msb = msb<<1;                     // nack
      mpc_acc(sel, 4, 1);
      mpc_acc(sel, 0xC | msb, 1);
      mpc_acc(sel, 0xD | msb, 1);
      mpc_acc(sel, 0xC | msb, 1);
      mpc_acc(sel, 12, 1);              // back to idle

      return data;
   }


   protected static int dmaSync(int addr)
   // Reads two consecutive words at "addr" and returns first minus second.
   {
      int i;

      maddr = addr;
      i = mdata;
      i = i-mdata;

      return i;
   }


   protected static void reset()
   // Do main processor firmware reset.
   {
      // The route register is written with all ones and the route cleared; setting the first queue
      // word to zero makes the queue empty, and clearing the message word drops any pending 0x55
      // block.
      awBus(0x01010000, -1);
      awBus(0x01010010, 0);
      dmaqp = 0xFD01FE00;
      awMem(dmaqp, 0);                  // empty DMA queue
      awMem(0xFD000000, 0);             // kill any msgs
      runMode = 0;
   }


   protected static void resetDMA()
   {
      // Writes -1 to the route register twice, 20 us apart, clears the channel areas used by
      // setupDMAi, setupDMAo and setupDMAt plus the blocks at 0xFD803F80 and 0xFD803FC0, then
      // zeroes the mode word portStart writes.
      awBus(0x01010000, -1);
      udelay(20);
      awBus(0x01010000, -1);

      memz(0xFD803F00, 16);
      memz(0xFD803F40, 16);
      memz(0xFD800000, 64);
      memz(0xFD803F80, 16);
      memz(0xFD803FC0, 16);

      awBus(0x01010004, 0);
   }


   static void setupDMAo(int i, int cur_addr, int cfg_addr)
   // Setup output DMA channel i
   {
      // Channel i holds two words at base + 8*i, the current address then the stop address;
      // channel 1 output is at 0xFD803F48.
      maddr = 0xFD803F40 + (i<<3) ;
      mdata = cur_addr;
      mdata = cfg_addr;
   }


   static void setupDMAi(int i, int cur_addr, int cfg_addr)
   // Setup input DMA channel i
   {
      maddr = 0xFD803F00 + (i<<3);
      mdata = cur_addr;
      mdata = cfg_addr;
   }


   static int getDMAi(int i)
   // Get current address of input DMA channel i
   {
      maddr = 0xFD803F00 + (i<<3);
      return mdata;
   }


   static void setupDMAt(int i, int cur_addr)
   {
      maddr = 0xFD800000 + (i<<2);
      mdata = cur_addr;
   }


   static void user2jcmd(int jsel)
   // Load the user2 JTAG command on the selected chain.
   {
      // Bits 29-30 of jsel choose the shift position: 0, 4 or 8 give jcbs 22, 18 or 14, and 12
      // uses a fixed word; jsel 0x20000000 sends 0xFF0C00FF.
      int icl = (jsel>>27)&0xC;
      int jcbs = 22 - icl;
      if(icl == 12)
         dojtag(0x380000DF, 0xF03000FF, jsel|0xF);
      else
         dojtag(0x380000DF, 0x3FC3 << jcbs | 0xFF, jsel|0xF);
   }


   public static void processMessages()
   {
      /*
       * Message at 0xFD000000:
       * -----------
       * word 1 = node
       * word 2 = bits 0-5 func, bits 16-31 byte length
       * word 3 = address
       * payload at 0xFD000010
       * Reply header is 0xAA0000AA | olen << 8
       */

      int node, func;
      int addr, data, ohead, olen, size;

      maddr = 0xFD000004;
      node = mdata;             // channel (for later)
      func = mdata;             // function and I/O length
      addr = mdata;

      // olen is the byte length from bits 16-31 and size the word count; func 0x00400003 reads 16
      // memory words and replies with olen 64.
      olen = func>>16;
      func = func&0x003F;
      olen = olen&0xFFFF;
      size = olen>>2;

      data = 0xFD000010;

      switch(func)
      {
         case 1:                // bus read

            busr(addr, data, size);
            break;

         case 2:                // bus write

            busw(addr, data, size);
            // Writes reply with length 0; reads and other functions reply with the requested
            // length.
            olen = 0;
            break;

         case 3:                // memory read

            memr(addr, data, size);
            break;

         case 4:                // memory write

            memw(addr, data, size);
            olen = 0;
            break;

         case 6:                // init

            initAlgorithm();
            break;

         case 8:
         case 9:

            int port, type, route;

            port = addr&0xFFFF;
            type = addr>>16;
            // Functions 8 and 9 take the route from the fourth header word.
            route = mdata;

            if(func == 8)
               openAlgorithm(port, type, route);

            else
               closeAlgorithm(port, type, route);

            break;

         case 14:

            busrwm(addr, data, size);
            break;

         case 15:

            memi(data, size);
            olen = 0;
            break;

         default:
            break;
      }

      maddr = 0xFD000000;
      // The reply header's top byte 0xAA replaces the 0x55 marker, so run does not handle the
      // block again.
      ohead = 0xAA0000AA | (olen<<8);
      mdata = ohead;

   }


   public static void initAlgorithm()
   // Resets DMA and returns to run mode 0.
   {
      resetDMA();
      runMode = 0;
   }

   public static void openAlgorithm(int port, int type, int route)
   {
      // Sets the given route bits through 0x01010008, the register portStart uses to enable a
      // port.
      awBus(0x01010008, route);
   }

   public static void processAlgorithm()
   {
   }

   public static void closeAlgorithm(int port, int type, int route)
   // Clears the route; resets DMA when no route is left.
   {
      awBus(0x0101000C, route);
      if(arBus(0x01010000) == 0)
         resetDMA();
   }

   public static void modifyAlgorithm(int data, int size)
   {
   }


   protected static void awBus2z(int addr)
   // Clear the words at "addr" and "addr"+8.
   {
      saddr = addr;
      sdata = 0;
      saddr = addr+8;
      sdata = 0;
   }


   public static int adon_tc(int dmap, int port, int mode)
   // Writes the DMA indices and module timecode words to 0xFD01FFC0.
   // Returns the module status, 0 if no timecode is present.
   {
      int i, j, k, bus, sh;
      int txcb, tcfg;
      int ctl, tfstat;

      IceHW.DMAStruct dptr;

      k = 0;
      // dmap is a byte address of the struct.
      dptr = (IceHW.DMAStruct) getObjectAt(dmap);
      tcfg = dptr.mcfg;

      // With mcfg bit 31, the module at 0x04400000 is used when its status bit 7 is set; otherwise
      // the one at 0x08400000 is used and 0x80 is added to the count word. Without bit 31, port
      // parity picks the module.
      if((tcfg&0x80000000) != 0)
      {
         bus = 0x04400000;
         tfstat = arBus(bus);

         if((tfstat&0x80) == 0)
         {
            bus = 0x08400000;
            k = 0x80;
         }
      }
      else
         bus = 0x00400000 | ((port&1) != 0 ? 0x04000000 : 0x08000000);

      tfstat = arBus(bus);
      // Status bit 7 clear returns 0 before anything is written.
      if((tfstat&0x80) == 0)
         return 0;

      j = dptr.cindex;
      i = dptr.ccycle;
      ctl = dptr.hindex;
      txcb = dptr.hcycle;

      // Eight words follow at 0xFD01FFC0: cindex, ccycle, hcycle, four module words and finally
      // hindex.
      maddr = 0xFD01FFC0;
      mdata = j;
      mdata = i;
      mdata = txcb;

      if(mode == 7)
      {
         // Mode 7 reads from bus+0x88, or bus+0xC8 when status bit 6 is clear; the low 2 bits
         // there scale the fourth word (plus k) by 8, 4 or 2, so shift code 1 turns 0x10 into
         // 0x40.
         i = bus+0x80+8;
         if((tfstat&0x40) == 0)
            i = i+0x40;
         sh = 3&arBus(i);

         i= i+4;
         mdata = arBus(i);
         i= i+4;
         mdata = arBus(i);
         i= i+4;
         mdata = arBus(i);

         i= i+4;
         k = k + arBus(i);

         if(sh == 0)
            k = k<<3;
         else if(sh == 1)
            k = k<<2;
         else
            k = k<<1;

         mdata = k;
      }
      else
      {
         // Other modes copy four words from bus+0x20, or bus+0x30 when status bit 6 is clear.
         i = bus+0x20;
         if((tfstat&0x40) == 0)
            i = i+0x10;

         mdata = arBus(i);
         i = i+4;
         mdata = arBus(i);
         i = i+4;
         mdata = arBus(i);
         i = i+4;
         mdata = arBus(i);
      }

      mdata = ctl;

      return tfstat;
   }


   public static void user2done(int jsel)
   {
      // Shifts out all ones with TMS 0xFF and then clears the enable register, ending the sequence
      // opened by user2jcmd.
      dojtag(0xFF, -1, jsel|1);
      awBus(0x00800008, 0);
   }


   public static int adon_rwiob(int addr, int data, int len, boolean rw)
   // Read (rw) or write "len" bytes at a module I/O address.
   // Bit 28 of "addr" selects the local buffer at "baddr" instead of JTAG.
   {
      int res = rw ? 0 : data;
      int jsel = addr & 0xFFFF0000;
      addr &= 0xFFFF;

      if((jsel & 0x10000000) != 0)
      {
         // Local mode reads only register 0, stepping baddr; writes to 4 or 12 load baddr, writes
         // to 0 store and step, and other registers are ignored. When len exceeds 4 each word
         // comes from the FIFO.
         if(rw)
         {
            if(addr == 0)
            {
               res = arMem(baddr);
               baddr += 4;
            }
         }
         else
         {
            for(int i=0; i<len; i+=4)
            {
               if(len > 4)
                  data = rafifo();
               if(addr != 4 && addr != 12)
               {
                  if(addr == 0)
                  {
                     awMem(baddr, data);
                     baddr += 4;
                  }
               }
               else
                  baddr = data;
            }
         }
      }
      else
      {
         user2jcmd(jsel);
         // The register address goes in byte-swapped: addr 0x1234 with a write gives 0x02340312.
         int ja = (rw ? 0x0E000300 : 0x02000300) | addr>>8 | (addr&0xFF)<<16;
         if(rw)
         {
            dojtag(0, ja, jsel|0xF);
            int i = 0;
            // Reads assemble bytes lowest first, the last one shifted with 0x500 instead of 0xC00;
            // the do-while reads one byte even when len is 0.
            do
            {
               int j = i+1 == len ? 0x500 : 0xC00;   // last byte differs
               j = dojtag(0, j, jsel|0x303);
               res |= (j&0xFF) << (i<<3);
            }
            while(++i < len);
         }
         else
         {
            for(int i=0; i<len; i++)
            {
               // Every fourth byte resends the address command and, for len over 4, takes the next
               // word from the FIFO; bytes go out low first with 0x800 added.
               if((i&3) == 0)
               {
                  dojtag(0, ja, jsel|0xF);
                  if(len > 4)
                     data = rafifo();
               }
               int j = 0x800 | data&0xFF;
               dojtag(0, j, jsel|3);
               data >>= 8;
            }
         }
         user2done(jsel);
      }
      return res;
   }


   public static int adon_wriop(int addr, int data, int len)
   // Write "len" word pairs through JTAG; first word of each
   // pair from the FIFO, second word is "data".
   {
      int res = data;
      int jsel = addr & 0xFFFF0000;
      addr &= 0xFFFF;
      user2jcmd(jsel);
      int ja = 0x02000300 | addr>>8 | (addr&0xFF)<<16;
      // Sends 2*len bytes, four per word, alternating a FIFO word (preceded by the address
      // command) and data; len 8 sends 16 bytes as FIFO, data, FIFO, data.
      len <<= 1;
      for(int i=0; i<len; i++)
      {
         if((i&3) == 0)
         {
            if((i&4) == 0)
            {
               dojtag(0, ja, jsel|0xF);
               data = rafifo();
            }
            else
               data = res;
         }
         int j = 0x800 | data&0xFF;
         dojtag(0, j, jsel|3);
         data >>= 8;
      }
      user2done(jsel);
      return res;
   }


   public static void prep_rwdata(int jsel, int addr, boolean by4)
   {
      // Sends three command words; addr goes in from bit 4 of the second and by4 selects the
      // third. adon_wrb calls it with 4 before the address and data words and with 0 and true
      // before the key.
      int jmsk = jsel|0xF;
      dojtag(0, 0x60042, jmsk);
      dojtag(0, 0x80008 | addr<<4, jmsk);
      dojtag(0, by4 ? 0x60102 : 0x60002, jmsk);
   }


   public static int adon_rddata(int jsel)
   // Read one 32-bit word in two 16-bit halves.
   {
      int data = 0;
      for(int i=0; i<32; i+=16)
      {
         int j = 0xD000D;
         int res = dojtag(0, j, jsel|0xF0F);
         // Each half takes its low byte from bits 8-15 and its high byte from bits 24-31 of the
         // shift result; 0xAB00CD00 gives 0xABCD.
         data |= ((res>>8)&0xFF | (res>>16)&0xFF00) << i;
      }
      return data;
   }


   public static void adon_wrdata(int jsel, int data)
   // Write one 32-bit word in two 16-bit halves.
   {
      for(int i=0; i<2; i++)
      {
         // Mirrors adon_rddata: the low byte goes to bits 4-11 and the high byte to bits 20-27, so
         // half 0x1234 becomes 0x012C034C.
         int j = 0xC000C | (data&0xFF00)<<12 | (data&0xFF)<<4;
         dojtag(0, j, jsel|0xF);
         data >>= 16;
      }
   }


   public static int adon_wrb(int addr, int data, int len, int jsel)
   // Block write through JTAG; returns "len", or a negative
   // count if the acknowledge came late or not at all.
   {
      int stat = len;
      // The key carries len from bit 8, so len 16 gives 0x55001077.
      int jkey = 0x55000077 | len<<8;
      user2jcmd(jsel);
      prep_rwdata(jsel, 4, false);
      adon_wrdata(jsel, addr);
      // Up to 4 bytes send the data word; longer blocks send one FIFO word per 4 bytes, rounded
      // up.
      if(len <= 4)
         adon_wrdata(jsel, data);
      else
         for(; len > 0; len -= 4)
            adon_wrdata(jsel, rafifo());
      prep_rwdata(jsel, 0, true);
      adon_wrdata(jsel, jkey);
      // Polls up to 1000 reads for 0xAA in the low byte; after poll 100 stat tracks -i, so an ack
      // on poll 150 returns -149 and no ack returns -999.
      for(int i=0; i<1000; i++)
      {
         int j = adon_rddata(jsel);
         if((j&0xFF) == 0xAA)           // acknowledged
            break;
         if(i > 100)
            stat = -i;
      }
      user2done(jsel);
      return stat;
   }
}
