/*
 * Runs an endless polling loop that serves two command sources in turn: requests read from bus
 * register 0x04, then a command word in memory at 0x04, and writes the heartbeat to 0xFD00FFFC
 * after each pass. Each request is dispatched on the low nibble of its opcode to a handler. Most
 * handlers build a frame at poff, start the send with a bus write whose low bits carry a length,
 * and bump a per-channel counter. The loop and every handler share one memory space through awMem
 * and arMem.
 */
package nxm.ice.lib;

public class IceNIO extends IceJVM
{

   /* Buffer dimension constants */
   public static final int poff = 0x800000;	// data offset
   public static final int IGMP_BASE = 0x200;
   public static final int IGMP_HOFF = 40; // MCSR header offset
   public static final int IGMP_POFF = 48; // MCSR payload offset
   public static final int IGMP_PAD = 16;
   public static final int IGMP_SIZE = 64;
   public static final int IGMP_SEP = 64;
   public static final int VCTL_BASE = 0x400;
   public static final int VCTL_SIZE = 120;
   public static final int VCTL_SEP = 128;

   /* Ice Dynamic Function Allocator */

   static public void run() {
      int bad=0,pass=0,pass2=0,beat;
      int mcsr,chn,op,size,arg;
      // Clears words 0x00 to 0xFC and writes each value to the heartbeat; beat leaves the loop at
      // 0x100.
      for(beat=0;beat<0x100;beat+=4) {			// Init runtags
	 awMem(beat,0);
	 awMem(0xFD00FFFC,beat);
      }
      // heartbeat keeps counting from the end of the init loop
      for(;true;beat=(beat+1)&0xFFFFFFFF) {

	 /* Check for next interrupt */
	 mcsr=arBus(0x04);
	 while((mcsr&0x30000)!=0) mcsr=rBus();

	 /* H2C Interrupt handler */

	 if((mcsr&0x40)!=0) {
	    // The channel is the low 4 bits; for example, chn 3 makes the next test check bit 0x800,
	    // and a clear bit skips the rest of the pass.
	    chn=(mcsr&0xF);
	    aBus((chn<<16)|0x8);
	    if((mcsr&(0x100<<chn))!=0) {
	       arg=rBus();
	       op=(arg>>16);
	       // Size keeps only 10 bits, so it ranges from 0 to 1023.
	       size=(arg&0x3FF);
	       // Puts pass2 in the top byte and the running request count below it.
	       awMem(0x8,(pass2<<24)|(pass++));	// HCSR ARG
	       awMem(0xC,arg);
	       // An opcode without 0x1CE in its top 12 bits is logged at 0x14 to 0x1C, and continue
	       // skips this pass's second command check and heartbeat write.
	       if((op&0xFFF0)!=0x1CE0) {
		  bad=bad+1;
		  awMem(0x14,0x1CE00000|mcsr);
		  awMem(0x18,arg);
		  awMem(0x1C,(chn<<24)|bad);
		  continue;
	       } else {
		  // This second word is passed to the ARP, ICMP, IGMP and Other handlers as myip.
		  arg=rBus();
		  if(size>0) {
		     pass2=pass2+1;
		     wBus(size);		// flush
		  }
		  // Nibbles 0 and 7 to F fall through with no action.
		  switch(op&0xF) {
		  case 0x1: processIPKT(chn); break;
		  case 0x2: processOPKT(chn); break;
		  case 0x3: processARP(arg,size,chn); break;
		  case 0x4: processICMP(arg,size,chn); break;
		  case 0x5: processIGMP(arg,size,chn); break;
		  case 0x6: processOther(arg,size,chn); break;
		  }
	       }
	    } else continue;
	 }

	 /* C2H Interrupt handler */

	 arg=arMem(0x04);
	 // chn is masked to 3 bits, so it runs from 0 to 7.
	 if((arg&0xFFF00000)==0x1CE00000) {
	    op=(arg>>16);
	    chn=(arg&0x07);
	    switch(op&0xF) {
	    case 0x1: processJoin(chn); break;
	    case 0x2: processLeave(chn); break;
	    case 0x3: processSend(arg); break;
	    case 0x4: processCtl(chn); break;
	    }
	    // OR-ing in bit 29 turns tag 0x1CE into 0x3CE, so the same word fails the check on the
	    // next pass.
	    awMem(0x04,0x20000000|arg);
	 }
	 awMem(0xFD00FFFC,beat);
      }
   }
   
   //-----------------------------------------------------
   // Count input IPKTS by +1000
   //-----------------------------------------------------

   static public void processIPKT(int chn) {
      // For example, chn 2 addresses the counter at 0x28.
      int adr=0x20+(chn<<2);
      awMem(adr,arMem(adr)+1000);
   }

   //-----------------------------------------------------
   // Count output OPKTS by +1000
   //-----------------------------------------------------

   static public void processOPKT(int chn) {
      int adr=0x40+(chn<<2);
      awMem(adr,arMem(adr)+1000);
   }

   // Count all other error slow-path packets by +1

   static public void processCounts(int chn) {
      int adr=0x60+(chn<<2);
      awMem(adr,arMem(adr)+1);
   }

   // Respond to ARP packets

   static public void processARP(int myip,int size,int chn) {
      // Returns without counting when the word at poff+0x2C differs from myip.
      int destip=arMem(poff+0x2C);
      if(destip!=myip) return;
      int srcel=arMem(poff+0x1C);
      int srceu=arMem(poff+0x20);
      int srcip=arMem(poff+0x24);
      // Input fields sit across 16-bit halves of words, so each value is pieced together from two
      // words; >>> keeps sign bits out of the low half.
      srcip=srcip<<16|srceu>>>16;
      awMem(poff+4,srcel<<16);
      awMem(poff+8,srceu<<16|srcel>>>16);
      awMem(poff+12,myip<<16|0xE01C);
      awMem(poff+16,0x06080000|myip>>>16);
      awMem(poff+20,0x00080100);
      awMem(poff+24,0x02000406);
      awMem(poff+28,myip<<16|0xE01C);	// wrap data
      awMem(poff+32,myip<<16|myip>>>16);
      awMem(poff+36,srcel<<16|myip>>>16);
      awMem(poff+40,srceu<<16|srcel>>>16);
      awMem(poff+44,srcip);
      awMem(0x18,size);
      wBus(0x8004003E);
      processCounts(chn);
   }

   // Respond to ICMP packts

   static public void processICMP(int myip,int size,int chn) {
      swapETH(myip);
      // The top byte of the word at poff+20, plus 16, becomes the send length.
      int ipsz=(arMem(poff+20)>>24)+16;
      int hdr=arMem(poff+40);
      // The subtraction wraps in 32 bits, so it equals adding 0x0007FFF8.
      awMem(poff+40,hdr-0xFFF80008);
      wBus(0x80040000|ipsz);
      processCounts(chn);
   }

   // Process IGMP mcast control messages

   static public void processIGMP(int myip,int size,int chn) {
      processJoin(chn);
   }

   // Discard any unknown packets

   static public void processOther(int myip,int size,int chn) {
   }

   // Move data from PCIe server to network channel

   static public void processM2M(int addri,int addro,int size) {
      // The byte count is rounded up to whole words; for example, size 6 copies 8 bytes.
      for(int i=0;i<size;i+=4)
	 awMem(addro+i,arMem(addri+i));
   }
   
   // Send outbound packet

   static public void processSend(int arg) {
      // The low byte is the length and the remaining bits are the source address.
      int size=arg&0xFF;
      int addr=arg>>8;
      processM2M(addr,poff,size);
      wBus(0x80000000|size);
   }

   // Send join messsage

   static public void processJoin(int chn) {
      // Each channel has a 64-byte slot; for example, chn 2 starts at 0x280.
      int addr=IGMP_BASE+chn*IGMP_SEP;
      aBus(chn<<16);
      processM2M(addr,poff,IGMP_SIZE);
      awMem(poff+IGMP_HOFF+8,0);
      // The low bits 0x40 equal IGMP_SIZE.
      wBus(0x80000040);
      processCounts(chn);
   }

   // Send leave messsage

   static public void processLeave(int chn) {
      int addr=IGMP_BASE+chn*IGMP_SEP;
      aBus(chn<<16);
      processM2M(addr,poff,IGMP_SIZE);
      // Unlike join, this copies the slot's word at offset 48 over poff+40.
      processM2M(addr+IGMP_POFF,poff+IGMP_HOFF,4);
      awMem(poff+IGMP_HOFF+8,0);
      wBus(0x80000040);
      processCounts(chn);
   }

   // Send control message

   static public void processCtl(int chn) {
      int addr=VCTL_BASE+chn*VCTL_SEP;
      aBus(chn<<16);
      processM2M(addr,poff,VCTL_SIZE);
      // The low bits 0x78 equal VCTL_SIZE, 120.
      wBus(0x80000078);
      processCounts(chn);
   }

   // Send back swapped ETH header ethernet

   static public void swapETH(int myip) {
      // All three words are read before any writes, so the overlapping words keep their original
      // values.
      int srcel=arMem(poff+12);
      int srceu=arMem(poff+16);
      int srcip=arMem(poff+32);
      awMem(poff+4,srcel<<16);
      awMem(poff+8,srceu<<16|srcel>>>16);
      awMem(poff+12,myip<<16|0xE01C);
      awMem(poff+16,(srceu&0xFFFF0000)|myip>>>16);
      awMem(poff+32,myip);
      awMem(poff+36,srcip);
   }

} /* IceNIO */
