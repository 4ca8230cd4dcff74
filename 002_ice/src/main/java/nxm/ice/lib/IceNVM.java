package nxm.ice.lib;

public class IceNVM extends IceJVM
{

   /* Ice NMVe Function Allocator */

   static public void dma_cxh(int cadr,int uadr,int hadr,int size,int dir) {
      // Bit 0x10 is set in both directions. 0x20 is added only when dir is positive.
      int mcsr=(dir>0)?0x30:0x10;
      awBus(0x02000048,mcsr&~0x10);
      awBus(0x01008010,0); // mhi
      if(dir>0) awBus(0x01008008,0x02000000);// mui
      awBus(0x02000058,hadr);
      awBus(0x02000044,uadr);
      awBus(0x0200005C,size);
      awBus(0x02000048,mcsr|0x10);
      if(dir<0) awBus(0x01008008,0x00020000);// clr done
   }

   static public void dma_c2m(int cadr,int madr,int size) {	// C2M is easy..
      // The size is in bytes, and the call takes a word count, so 64 bytes means 16 words.
      memr(cadr,madr,size>>2);
   }
   static public void dma_m2c(int madr,int cadr,int size) {	// M2C is easy..
      memw(cadr,madr,size>>2);
   }
   static public void dma_m2s(int madr,int sadr,int size) {

      maddr=madr;
      for(int i=0;i<size;i+=4) {
	 saddr=sadr+i;	sdata=mdata;
      }
   }
   
   static public int form_adm_resp(int madri,int madro) {


      int op,cid,rsp;

      rsp=0;
      // The first word holds cid in its upper 16 bits and the opcode in its low byte.
      maddr=madri; op=mdata; cid=op>>16; op=op&0xFF;
      maddr=madri+0x28; int nsid=mdata; int data=mdata;
      switch(op) {
      case 0x09: rsp=data; break; // we support SVC ID identify
      case 0x06:       // we support SC ID controller identify
	 break;
      // A zero return tells processNVM to send no completion.
      default:  // unsupported commands return NULL
	 op=0;
		 
      }

      maddr=madro;
      // Writes four response words. The last one carries cid with bit 16 set.
      mdata=rsp; mdata=0; mdata=0; mdata=(1<<16)|cid;
      return op;
   }

   // Process NVME
   
   static public void processNVM() {
      int cc,csts,footer,admx,chn,qadr,uadr,op;

      cc=arBus(0x02008014);
      csts=arBus(0x0200801C);
      // Each enable or ready transition returns at once. Commands are served only once cc.en and
      // csts.rdy are both set.
      if((cc&0x01)==0) {
	 if((csts&0x1)==1) awBus(0x0200801C,0);	// clear ready on !cc.en
	 return;
      }
      if((csts&0x01)==0) {			// cc.en==1 and !csts.rdy
	 awBus(0x0200801C,0x1);			// set csts.rdy
	 awBus(0x0200805C,0);			// clr admx==0
	 return;
      }
      
      chn=arBus(0x02009000);
      footer=arBus(0x02009004);
      admx=arBus(0x0200805C);		// get admx data
      
      // admx only advances after a good response. An unsupported command leaves admx unchanged, so
      // the same entry is read again on the next call.
      if(chn>admx) {
	 qadr=arBus(0x02008028);
	 uadr=arBus(0x0200802C);

	 // Submission entries are 64 bytes, so an admx of 3 adds 0xC0.
	 qadr=qadr+(admx<<6);
	 
	 dma_cxh(0x108000,uadr,qadr,256,-1);	// get data
	 dma_c2m(0x108000,0xFD01F800,64);
	 dma_m2s(0xFD01F800,0x02008100,64);
	 op=form_adm_resp(0xFD01F800,0xFD01F900);
	 if(op>0) {	// form good response
	    
	    qadr=arBus(0x02008030);
	    uadr=arBus(0x02008034);
	    // Completion entries are 16 bytes, so an admx of 3 adds 0x30.
	    qadr=qadr+(admx<<4);
	    
	    dma_m2s(0xFD01F900,0x02008200,32);

	    dma_m2c(0xFD01F900,0x109000,16);
	    dma_cxh(0x109000,uadr,qadr,256,+1);	// push completion

	    dma_cxh(0x10A000,uadr,qadr,256,-1);	// get external writes
	    dma_c2m(0x10A000,0xFD01FF40,64);
	    dma_m2s(0xFD01FF40,0x02008220,32);
	    
	    awBus(0x0200805C,admx+1);
	 }
      }
   }


} /* IceNVM */
