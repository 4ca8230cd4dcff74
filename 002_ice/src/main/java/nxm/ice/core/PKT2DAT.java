package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;
import nxm.ice.lib.CoreNative;

/**
 * This component handles the streaming Ethernet packet handling
 */
public class PKT2DAT extends CoreFactory
{
  public static class JVM extends CORE
  {
    public JVM()
    { 
      setFlow(CORE.FLOW);       // Configure this bypass core process to run in JVM
    }
  }

  public static class CPU extends CoreNative
  {
    public CPU()
    { 
      setFlow(CORE.FLOW);       // Configure this native core process to run on CPU      
    }

    public native long alloc(); // Return pointer to allocated native code
  }
  
  public static class VHS extends CoreNative
  {
      public VHS()
      { 
        setFlow(CORE.FLOW);       // Configure this core process to run on VHS / OpenCL device           
      }

      public native long alloc(); // Native module accessed using JNI method call         
  }

  public static class ICE extends CoreNative
  {
      public ICE()
      { 
        setFlow(CORE.FLOW);       // Configure this core process to run on ICE device
      }

      public native long alloc(); // Native module accessed using JNI method call
  }
      
  public static class CORE extends Core
  {
    public final static int FLOW = 4;

    public final static int IOCLKS = 2; // I/O use device clocks
    public final static int SELFPACE = 1;
    public final static int PIPE = 0;
    
    public final static String pktList = "Auto,None,Eth,UDP,ICE,SDDS,VRT,VRTL,VRTW,VRTX"; // Packet type strings
    final static public int PT_AUTO = -1;  // decode automatically packet type
    final static public int PT_NONE = 0;   // no UDP, copy input to output
    final static public int PT_ETH  = 1;   // Ethernet packets (any length)
    final static public int PT_UDP  = 2;   // UDP Format
    final static public int PT_ICE  = 3;   // ICE UDP Data
    final static public int PT_SDDS = 4;   // SDDS UDP Data    
    final static public int PT_VRT  = 5;   // VITA49 Format
    final static public int PT_VRTL = 6;   // VITA49 Format Little Endian
    final static public int PT_VRTW = 7;   // VITA49 Format Big Word Swap
    final static public int PT_VRTX = 8;   // VITA49 Format Intel / ATI GPU Swap       
    
    public final static int BW = 64; // bitwidths
    public final static int PIBW = 32;
    public final static int POBW = 64;
    public final static int RW = 14; // width of rbuff address

    public final static int CW = 2; // number channels for loopback mode
    
    public final static int NC = 4;  // number of multicast address;
    
    public final static int IP = 0x0008; // ip packet type (byte swapped)
    public final static int ARP = 0x0608; // arp packet type (byte swapped)
    
    public final static int ICMP = 1;  // IP protocol for pinging
    public final static int IGMP = 2;  
    public final static int TCP = 6;  // IP protocol for tcp packets
    public final static int UDP = 17; // IP protocol for UDP packets
    
    public final static int IGMP_BA = 0xe0000001; // IP all systems BA
    
    public int set(String key, Value value)
    {      
      if (isMatch(key, "S:PT")) pkty = (int)value.toItem(pktList); else
      if (isMatch(key, "L:PKTY")) pkty  = (int)value.toL(); else
      if (isMatch(key, "L:MYIP")) myip  = (int)value.toL(); else
      if (isMatch(key, "L:CHAN")) ic    = (int)value.toL(); else
      if (isMatch(key, "L:MCIP")) mcip  = (int)value.toL(); else          
      if (isMatch(key, "L:MCID")) mcid  = (int)value.toL() & 0xffff; else      
      if (isMatch(key, "L:OSEL")) osel  = (int)value.toL(); else  // output stream select for VHS
      if (isMatch(key, "L:FLAGS")) flags  = (int)value.toL(); else
      return super.set(key, value);
      return 0;
    }

    public int get(String key, Value value)
    {        
      if (isMatch(key, "L:PKTY")) value.fromL(pkty); else      
      if (isMatch(key, "L:MYIP")) value.fromL(myip); else     
      if (isMatch(key, "L:MCIP")) value.fromL(mcip); else
      if (isMatch(key, "L:MCID")) value.fromL(mcid); else          
      if (isMatch(key, "L:FLAGS")) value.fromL(flags); else      
      return super.get(key, value);
      return 0;
    }
    
    int pkty;
    int myip;
    int mcip;           // Target IP if NULL (-1) then accept any
    int mcid;           // Target channel if 0xffff then accept any
    int flags;
    int osel;          // output stream selection default 0
    int ipkt;          // input packet (packets arrived)
    int opkt;          // output packets (packets sent)
    int ic;
    int nc;
    // per channel multicast address, id and output stream tables
    int[] mcips;
    int[] mcids;
    int[] osels;
    
    int counts;
    
    int nseq;
    int tsis;
    int tsqs;
    Dma dma;
    
    public int init()
    {
      ic = 0;
      nc = 0;
      pkty = -1; // Packet type set to auto
      return 0;
    }

    public int open()
    {                
      // allocate a port buffer
      dma = new Dma(RW, BW);

      mcips = new int[NC];
      mcids = new int[NC];
      osels = new int[NC];
      
      // Unused slots default to accept-any: address -1 and id 0xffff.
      for (int i=0; i<NC; i++)
      {
        mcips[i] = -1;
        mcids[i] = 0xffff;
        osels[i] = 0;                
      }

      // The configured address, id and output stream land in slot ic, so CHAN must be below NC (4)
      // or these stores throw.
      mcips[ic] = mcip;
      mcids[ic] = mcid;
      osels[ic] = osel;
      
      // Pass-through and accept-any modes are folded into flags here, so process only has to read
      // flag bits.
      if (pkty==PT_UDP) flags |= 0x1; // pass in/out udp
      if (pkty==PT_ETH) flags |= 0x2; // pass in/out eth
      if (mcip==-1) flags |= 0x10; // pass in/out irrespective of mcip
      if (mcid==0xffff) flags |= 0x20; // pass in/out irrespective of chan
      
      ipkt = 0; // input packets processed
      opkt = 0; // output packets produced

      nseq = 0; // expected next sequence number
      counts = 0;
      return 0;
    }
    
    public final static int RES_IPKT = 1; // input packet
    public final static int RES_OPKT = 2; // output packet
    public final static int RES_ARP  = 3; // ARP response packet
    public final static int RES_ICMP = 4; // ICMP  response packet
    public final static int RES_IGMP = 5; // IGMP  response packet
    public final static int RES_OTHER  = 6; // Other result - no response
     
    public int process(Buffer bi, Stream sip, Stream so, Stream sop)
    {       
      if (!sip.rok) return 0;
    
      // Read globals from parm state
      boolean asis   = getBit(flags, 0); // pass all data in and out
      boolean doclip = getBit(flags, 2);                // output packet clipped if larger than stream length
      boolean anymc  = getBit(flags, 4); // any mcip // ignore dest ip address check      
      boolean anyid  = getBit(flags, 5); // any mcid // ignore id check
      boolean anyip  = getBit(flags, 6); // any ip pkt send to TCP and UDP processor
      boolean othpkt = getBit(flags, 7); // pass all other packets to output
      boolean prpkt  = getBit(flags, 8); // pass ARP/ICMP/IGMP pkt(s)?
            
      // Set packet type decode flags depending on user selection
      boolean alleth = pkty==PT_ETH; // Pass through mode
      boolean alludp = pkty==PT_UDP; // Pass through mode      
      boolean okICE  = pkty==PT_AUTO || pkty==PT_ICE;
      boolean okSDDS = pkty==PT_AUTO || pkty==PT_SDDS;
      boolean okVRT  = pkty==PT_AUTO || pkty>=PT_VRT;    
     
      int dmaflg = 0;
      
      // Response buffer length and type
      int reslen = 0;
      int restyp = 0;
      
      long by  = 0;  // Local variable for getX
      
      int ihdr = 0; // Packet header size (IP + UDP Header size)
      int ioff = 0; // Input data offset (after probed header)
      
      int length = 0; // used by output logic
     
      int sid= 0; // input stream id 
      int seq= 0; // input sequence id
      
      boolean isID;
      
      boolean isICE  = false; // 
      boolean isSDDS = false; // 
      boolean isVRT  = false; // ICE/SDDS/VRT decision
      boolean isNone = false; // no output data        
      
      // Length of packet to follow is here
      int pktlen = sip.rdL();           
      
      ipkt++; // Increment input packets processed
      // Only the low 12 bits of ipkt are kept in counts, so this view wraps every 4096 packets.
      counts = setBits(counts,11,0, ipkt);
      
      // MAC ADDRS ARE 48 BITS AND PACKET TYPE IS [16 BITS]
      by = bi.getX(0x10);
      // Bits 31..16 hold the Ethernet type in byte-swapped form, which is why IP is 0x0008 and ARP
      // is 0x0608.
      boolean isARP  = getBits(by,31,16)==ARP; // ARP packet            
      boolean isIP   = getBits(by,31,16)==IP; // IP ethernet packet
      
      by = bi.getX(0x18);
           
      // The IP protocol byte is tested only when the frame is IP, so a non-IP frame never counts
      // as UDP, ICMP or IGMP.
      boolean isUDP  = isIP && getBits(by,47,40)==UDP; // valid UDP ethernet type      
      boolean isICMP = isIP && getBits(by,47,40)==ICMP;
      boolean isIGMP = isIP && getBits(by,47,40)==IGMP;            
      
      by = bi.getX(0x20);
      // IP source and destination are stored network order; bswap4 turns them into host order so
      // they compare directly with myip, mcip and IGMP_BA.
      int src = (int)bswap4((int)getBits(by,31,0));
      int dest = (int)bswap4((int)getBits(by,63,32));
      
      boolean isme = dest == myip;     
      boolean ismc = dest == mcip;
      boolean isba = dest == IGMP_BA;
          
      // search the multicast table for a matching address
      for (ic=0; ic<nc; ic++)
      {
        mcip = mcips[ic];
        ismc = dest==mcip;
        if (ismc) break;
      }     

      // For stub tester device start up synchronous with the data in
      // ignore first entries if they come with null data 
      while (!sip.rok) {}            
                
      // The length word is read a second time here, after the header fields were already probed
      // from bi, so the value used for output and for bi.rnxt is this second one.
      pktlen = sip.rdL();
      seq = nseq; // default increment seqnum as expected
        
      if (alleth)
      {
        // Simple Ethernet Pass-through case
        int dlen = BW<<getBits(flags,10,8); // log2 scaled framing length in bytes
        
        // Force the data length to a fixed amount
        length = doclip ? dlen : pktlen;                

      } else
      
      // Complex packet type decoding case
      if (isUDP && ((anymc||ismc))) // ethernet, UDP packet destined for correct MCIP (or any)
      {      
          // Decode UDP packet and decode inner header immediately        
          by = bi.getX(0x28);
          int udplen = (int)bswap2((int)getBits(by,47,32));
         
          // Pass whole UDP packet header + data back to ICE chip                      
          ihdr = 0x30;
          
          by = bi.getX(ihdr);          
          
          // Second stage packet processing - Check ICE/SDDS page headers and payloads                  
          int ooff = 8;                    
          ioff = 0;

          // Identify the ICE Data Packet (Legacy mode)
          isICE = okICE && getBits(by,31,0)==0x676665;
          // Identify the SDDS Data Packets (Legacy mode)
          isSDDS = okSDDS && udplen==1088;
          // Identify the VRT Data Packets (Legacy mode)          
          isVRT = okVRT && ((getBits(by,7,0)==0x1c) ||
                            (getBits(by,7,0)==0x08) ||
                            (getBits(by,7,0)==0x14));
          
          // With a multicast table in use, the expected stream id comes from the matched (or last
          // searched) slot.
          if (nc>0) mcid=mcids[ic];
          if (alludp) // UDP mode enables outstream selection          
          { 
            ioff = 0;                      
          } else
          if (isICE)
          {
            ioff = 0x40; // header/payload only
            seq = getBits(by,39,32); // get next field data
            by = bi.getX(ihdr+8);
            sid = (int)getBits(by,63,48);
          } else 
          if (isSDDS)
          { 
            // SDDS data starts 8 bytes before the 0x40 offset used for ICE.
            ioff = 0x40-8; // header/payload only
            seq = getBits(by,31,24); // get next field data
            boolean isNB = getBit(by,1);          
            by = bi.getX(ihdr+48);
            sid = (int)getBits(by,63,48);        
            dmaflg = setBit(dmaflg,0,isNB);
          } else
          // VITA Header
          if (isVRT)
          {  
                
            if (getBit(by,2)) ooff = 12; // include ecnt
            boolean hasouid = getBit(by,3);
            boolean hassid = getBit(by,4);             
            
            seq = (int)getBits(by,11,8); // VRT/IP counter in LSW        
            // The VRT counter is only 4 bits wide, so the expected sequence is cut to 4 bits
            // before it is compared.
            nseq = nseq & 0xf; // allow for skipped packets
            
            // Header length grows by 4 bytes per optional field: 0x14 bare, 0x18 with one optional
            // field present, 0x1c with both.
            ioff = (!hasouid) ? 0x14 : (!hassid) ? 0x18 : 0x1c;
            
            sid = (int)bswap2(getBits(by,63,48));

            by = bi.getX(ihdr+0x8);
     
            tsis = (int)bswap4(getBits(by,63,32)); // save latest stream/stream id times

            if (!hassid) sid = (int)bswap2(getBits(by,15,0)); // pre ext byte 2 if no class id
            
            by = bi.getX(ihdr+0x10);     
            tsqs = (int)bswap4(getBits(by,39,8)); // save latest stream/stream id times
            
            // With no optional field the payload is taken as big-endian with bps 15, which sets
            // all three swap flags below.
            boolean isBE = (!hasouid) ? true : (hassid) ? getBit(by,54) : getBit(by,22);
            int bps = (!hasouid) ? 15 : (hassid) ? (int)getBits(by,59,56) : (int)getBits(by,27,24);

            dmaflg = setBit(dmaflg,0,(bps==15) && isBE);
            dmaflg = setBit(dmaflg,1,(bps>7) && isBE);
            dmaflg = setBit(dmaflg,2,(bps==11) && isBE);
          } else
          {
            isNone = true; // no payload data
          }         
          
          // asis drops all header stripping and swap flags, so the whole UDP payload after the
          // 8-byte header is sent.
          if (asis) // allow all data out
          {
            ioff = 0; ooff = 8; dmaflg = 0;            
          }    
          
          // For example an SDDS packet with udplen 1088, ioff 0x38 and ooff 8 gives 1088-56-8 =
          // 1024 payload bytes.
          int ulen = udplen-ioff-ooff; // payload length after the info header(s)
          
          isID = (sid == mcid); // Match stream id
          
          // Output length stays 0 unless the stream id matches or any id is allowed, so nothing is
          // written for other streams.
          if ((isID || anyid) && !isNone)
          {            
            length = ulen;
          }
                   
      } else
      if (isICMP && isme|anyip) // ethernet, ICMP packet destined for MIP
      {
        System.out.printf("Got ICMP pktlen=%d\n", pktlen);         
        
        restyp = RES_ICMP; // Copy as is response case (use as resp)
        reslen = pktlen;
        
        counts = setBits(counts,19,16,getBits(counts,19,16)+1);
      } else
      if (isIGMP && isme|anyip|ismc|isba) // ethernet, IGMP packet destined for MIP
      {
        System.out.printf("Got IGMP pktlen=%d\n", pktlen);                 
        
        restyp = RES_IGMP;; // Copy as is response case (use as resp)
        reslen = pktlen;
        
        counts = setBits(counts,23,20,getBits(counts,23,20)+1);
      } else
      if (isARP) // ethernet, ARP packet
      { 
        System.out.printf("Got ARP pktlen=%d\n", pktlen);         
        
        restyp = RES_ARP;; // Copy as is response case (use as resp)
        reslen = pktlen;
        
        counts = setBits(counts,27,24,getBits(counts,27,24)+1);
      } else
      if (othpkt) // other packet
      {
        restyp = RES_OTHER;; // Copy as is response case (use as resp)
        reslen = pktlen;
        
        counts = setBits(counts,31,28,getBits(counts,31,28)+1);                                    
      } 
         
      // Send output on the appropriate out chan
      dma.setFlags(dmaflg);
      
      if (nc>0) osel=osels[ic];
      
      if (length>0 && so.wok)
      {            
        so.setC(osel); // set the current output stream from message ic or user selected osel value                        
        dma.b2s(bi, ihdr+ioff, so, 0, length); // send the payload
        dma.sync();
        opkt++;
        // A sequence gap bumps the 4-bit counter in counts bits 15..12, which wraps after 16 gaps.
        if (seq!=nseq)
        {
          counts = setBits(counts,15,12,getBits(counts,15,12)+1);
        }
        // nseq is set only after a packet is actually written, so dropped packets do not move the
        // expected sequence.
        nseq = seq+1;   
      }

      // Send back a response
      by = setBits(by,63,32,bswap4(myip)); // my IP goes in dest addr
      by = setBits(by,31,20,0x1ce); // set the packet type            
                                                            
      if (reslen>0 && sop.wok)
      {
        by = setBits(by,19,16,restyp); // Response type                      
        by = setBits(by,15,0,reslen); // length of response data
        sop.wrX(by);
        dma.b2s(bi, 0, sop, 0, reslen); // flowthru
        dma.sync();                        
      }     
      
      // The input buffer always advances by pktlen, whether or not anything was output or
      // answered.
      bi.rnxt(pktlen);
      
      return 0;
    }

    public int close()
    {
      return 0;
    }
  }
}
