/*
 * Plots each element of a data file as a stack of logic-analyzer style traces, one horizontal band
 * per channel, where each channel is a bit field cut from the element's integer value. setFile
 * sizes a sample buffer from the file, capped at one page for large files, and starts with one
 * single-bit channel per bit of an element. setTraceConfig may later regroup those bits into named
 * multi-bit fields. getData reads the next block and widens it into an int array, which draw and
 * getReadOut both decode with each channel's offset and width.
 */
package nxm.ice.libg;

import nxm.sys.inc.PlotFile;
import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.libg.Layer;
import nxm.sys.libg.MColor;

public class LayerTV extends Layer {

  private int nx, ny, nchan;
  private int nfs, bpe;
  private double factor, delx;
  /**
   * X value where the current page began; grid ticks and readouts are measured from it, and
   * getData only moves it when the layer has been reset.
   */
  private double xframe;

  private DataFile df;
  private int select = -1;
  private int selected = -1;
  private int single = -1;

  private int lbuf[];
  /**
   * Per-channel bit width and bit offset within an element; a channel's value is (element >> offs)
   * & ((1<<bits)-1).
   */
  private int bits[], offs[];
  private boolean clear;

  private String names[];

  private java.awt.Color cgrid = new java.awt.Color(0x505050);
  private java.awt.Color cselect = null;

  /**
   * Largest number of elements held at once; a longer file is shown page by page with the buffer
   * sized to this many.
   */
  private static int MAXFRAME = 0x8000;


  public LayerTV(){ super("TV"); }

  public boolean setFile(PlotFile pf,Table tab,Args MA){
    setFile(pf);
    df = (DataFile)pf;

    nfs = (int)df.getSize();
    bpe = (int)df.getBPE();

    // For example, a file of 100000 elements is paged and gets a 32768-element buffer.
    isPaged = (nfs > MAXFRAME);
    if(isPaged)nfs = MAXFRAME;	// buffer size == 1 page

    setXAxis(pf.getXStart(),pf.getXDelta());
    xframe = xstart;
    lbuf = new int[nfs];
    // Two-byte elements give 16 channels, channel i being bit i.
    setNChan(bpe*8);
    setup();
    return true;
  }

  public void setNChan(int n){
    nchan = n;
    nx = 1;
    ny = nchan;
    bits = new int[n];
    offs = new int[n];
    names = new String[n];
    for(int i = 0 ; i < n ; i++){
      offs[i] = i;
      bits[i] = 1;
      names[i] = "Bit" + i;
    }
    setYAxis(0.,ny);
  }

  public int  getNChan(){
    return nchan;
  }

  private void redo(){
    findRange();
    MP.findRange();
    MP.useRange();
    MP.setup();
    refresh();
  }

  private void setup(){
    delx = df.getXDelta();
    setFrame(nfs);
    setSize(1);
    setData(df.getDataBuffer(nfs));
    setColor(1);
    ndata = 0;
  }

  //======================================================================
  // DYNAMIC DATA INTERFACE
  //======================================================================

  public int getData(int mode){
    int stat = 0;

    if (df == null || !df.isOpen() || data == null || isDone)return stat;
    int ndo = (int)df.avail();
    if(ndo > 0 ){
      if(ndo > nfs)ndo = nfs;
      fseek = pf.seek();
      if(isPaged){
	double s = df.getStart();
	double d = df.getDelta();
	// In paged mode, reads no further than two elements past the plot's right x edge, so a page
	// stops at what is visible.
	ndo = Math.min(ndo,(int)((MP.rx2-s)/d-fseek+2));
	setXStart(s + fseek*d);
	if(isReset)xframe = xstart;
      }
    }

    if(ndo > 0){
      ndo = df.read(data,ndo);
      // Widens the raw elements into lbuf so draw and getReadOut can shift and mask them as ints.
      if(bpe==1)for(int i = 0 ; i < ndo ; i++)lbuf[i] = data.getB(i);
      if(bpe==2)for(int i = 0 ; i < ndo ; i++)lbuf[i] = data.getI(i);
      if(bpe==4)for(int i = 0 ; i < ndo ; i++)lbuf[i] = data.getL(i);
      ndata = ndo;
      // Returns 2 after reading a page and 0 otherwise; -1 only comes from a realtime stream that
      // has stopped streaming.
      stat = isPaged ? 2 : 0 ;
      isReset = false;
    } else if(isPaged){
      df.seek(df.getSize());
      setXStart(df.getStart());
      isDone = true;
      ndata = 0;
    } else if(!realtime){
      stat = 0; // no more data -- not realtime !
    } else if(df.isStream() && !df.isStreaming()){
      stat = -1;
    }

    a1 = 0;
    a2 = ny;

    return stat;
  }


  public void findRange(){
    x1 = xstart;
    x2 = xstart + (nfs-2)*xdelta;
    y1 = 0;
    y2 = ny;
  }

  public void findFullRange(){
    findFullRange(pf);
  }

  public void findFullRange(PlotFile pf){
    fx1 = x1;
    fx2 = x2;
    fy1 = y1;
    fy2 = y2;
    if(pf != null && !realtime){
      fx1 = pf.getXStart();
      fx2 = fx1 + pf.getXDelta() * pf.getSize();
    }
  }


  @Override
  public void draw(int flag){
    needRefresh = false;
    if(!MP.is2D)return;
    java.awt.Color cfill = MP.getOption(8) ? java.awt.Color.black : MP.theme.cbg;
    double dx = MP.mxx*xdelta;

    // CLEAR BACKGROUND
    if(flag!=2 || clear){
      MP.gc.setColor(cfill);
      MP.gc.fillRect(MP.ix1,MP.iy1,MP.ix21,MP.iy21);
      MP.setColor(cgrid);

      int ix1 = MP.ix1;
      int ix2 = MP.ix2;
      for(int i = 0 ; i <= ny ; i++){
	int iy = (int)(MP.myy*i+MP.myb);
	if(iy > MP.iy1 && iy < MP.iy2)MP.gc.drawLine(MP.ix1,iy,MP.ix2,iy);
	if(dx > 5) for(int j = 0 ; j < nfs ; j++){
	  int ix = (int)(MP.mxx*(xframe + xdelta*j)+MP.mxb);
	  if(ix > MP.ix1 && ix < MP.ix2)MP.gc.drawLine(ix,iy+2,ix,iy-2);
	}
      }
      clear = false;
    }
    if(ndata <= 0 )return;

    // PLOT TRACES
    for(int ichan = 0 ; ichan < nchan ; ichan++){
      int ix,iy, ud, i;
      int ibits = bits[ichan];
      int ioff  = offs[ichan];
      int imask = (1<<ibits)-1;
      ix = 0;
      iy = ichan;
      // Picks the channel edge that maps to the smaller pixel row as iy1, so for either sign of
      // the y scale iy1+3 and iy2-3 inset the band by 3 pixels.
      if(MP.myy > 0){
	i = iy;
      } else {
	i = iy+1;
      }
      int iy1 = (int)(MP.myy*i+MP.myb)+3;

      if(MP.myy > 0){
	i = iy+1;
      } else {
	i = iy;
      }
      int iy2 = (int)(MP.myy*i+MP.myb)-3;
      if(iy1>MP.iy2 || iy2<MP.iy1)continue;

      int  raw1 = 0, raw2 = imask;
      // Maps field values 0..imask onto the band so 0 lands at iy2 and imask at iy1; with 4 bits
      // imask is 15 and each step is (iy1-iy2)/15 pixels. Results are then clamped one pixel
      // further inside.
      double myy = (iy1 - iy2) / (double)(raw2 - raw1);
      double myb = iy2 - raw1 * myy;
      int iymin = iy1+1;
      int iymax = iy2-1;

      int[] pax = MP.pix.x, pay = MP.pix.y;
      int nmax = pax.length;
      int j = 0;
      for ( i = 0; i < ndata; i++, j++ ) {
	// Flushes the shared pixel arrays whenever they fill, then refills them from the start.
	if (j==nmax){
	  MP.drawPixels(pax,pay,nmax,line);
	  j = 0;
	}
	ix = (int)(MP.mxx*(xstart+xdelta*i)+MP.mxb);
	ud  = lbuf[i];
	ud  = (ud>>ioff)&imask;
	iy = (int)(myy*ud+myb);
	if(iy < iymin){
	  iy = iymin;
	} else if (iy > iymax){
	  iy = iymax;
	}
	pax[j] = ix;
	pay[j] = iy;
      }
      MP.drawPixels(pax,pay,j,line);
    }
  }

  public void setTraceConfig(String cfg){
    int ib, ic;
    String name;
    if(cfg.equals("NONE"))return;
    if(cfg.startsWith("{")) cfg = cfg.substring(1,cfg.length()-1);
    Parser p = new Parser(cfg);
    setNChan(p.elements());	// bits=1;
    int tbits = 0;
    for(int i = 0 ; i < nchan ; i++){
      // Elements are read from last to first, so the last name becomes channel 0 at bit offset 0.
      // A name ending in [hi:lo] spans hi-lo+1 bits; for example {A[3:0],B} gives B at offset 0
      // with 1 bit and A at offset 1 with 4 bits, 5 bits in all.
      name = p.get(nchan-i);	// MSB first
      names[i] = name;
      bits[i] = 1;
      offs[i] = tbits;
      if(name.endsWith("]")){
	ib = name.indexOf("[");
	ic = name.indexOf(":");
	// Requires at least one character before the bracket; otherwise the field keeps 1 bit.
	if(ib > 0 && ic > 0){
	  bits[i] = Convert.s2l(name.substring(ib+1,ic)) -
	    Convert.s2l(name.substring(ic+1,name.length()-1))+1;
	}
      }
      tbits += bits[i];
    }
    System.out.println("TraceConfig {"+cfg+"} nchan="+nchan+" Bits="+tbits);
  }

  private int getChan(Position pos){
    int iy = (int)pos.y;
    // Truncates the y position to a channel index; positions outside 0..ny-1 give -1.
    if(iy >= 0 && iy < ny){
      select = iy;
    }else {
      select = -1;
    }
    return select;
  }
  public void select(Position pos){select = getChan(pos);}
  public int  select(){return select;}
  public int  getSelect(){return select;}
  public void setSelect(int chan){ selected = chan;}

  public void setSelectColor(String cstr){
    cselect = MColor.getColor(cstr);
  }

  public void single(int channel){ single = channel; }
  public int  single(){return single;}

  public String getReadOut(Position mp){
    int iy = (int) mp.y;
    // Sample index is counted from xframe; a position outside the channels or the buffer reports 0
    // under the default Bit name.
    int ix = (int) ((mp.x-xframe)/xdelta);
    int ioff = iy, ibits=1, imask=1, val=0;
    String name = "Bit"+iy;
    if(iy >= 0 && iy < nchan && ix >= 0 && ix < nfs){
      name = names[iy];
      ibits = bits[iy];
      ioff  = offs[iy];
      imask = (1<<ibits)-1;
      val = (lbuf[ix]>>ioff)&imask;
    }
    String sval = ""+val;
    // Bracketed field names show their value in hex with leading zeros after 0x removed, e.g.
    // 0x00A becomes 0xA; the length check keeps 0x0 for a zero value.
    if(name.indexOf('[')>0){
      sval = Convert.l2x(val);
      while(sval.length() > 3 && sval.indexOf("0x0")==0){
	  sval = sval.replace("0x0","0x");
      }
    }
    String tmp =" TV ("+name+"="+sval+")";
    return tmp;
  }

}
