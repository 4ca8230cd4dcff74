/*
 * Supplies static helpers for signal-processing code: small mutable holders for real, complex and
 * 3-vector samples, bit-field access, fixed-point and Q15/Q31 conversions, float and double math,
 * complex arithmetic, byte swapping, shift-register steps and lookups in comma-separated option
 * lists. Complex and vector routines write into caller-supplied holder objects instead of
 * allocating. The one piece of shared state is the static cvbb buffer, which every *2bb method
 * overwrites and returns. The list helpers rely on getListBase to decide whether item numbering
 * starts at 1, 0 or -1.
 */
package nxm.ice.lib;

import nxm.sys.inc.Constants;
import nxm.sys.inc.DataTypes;
import nxm.sys.lib.Convert;

// basic Signal classes and Math functions
public class CoreCommon implements Constants, DataTypes
{
          // static Signal types
  public static final int C_FUNC=0, C_FORM=1, C_FLOW=2, C_IMPL=3, C_FLGS=4, C_SCID=5, C_MCID=6;
  public static final int ARRAY=0, STREAM=1, BUFFER=2, BUFSTR=3, PACKET=4;

          // general Signal type definitions
  public static class TypeDef {}// general type signal data object

          // Signal types for use in instantiation
  public static class SxShort { public short x;
     public static SxShort stk() { return new SxShort(); } }
  /**
   * Each instance method like this one mirrors its class's static stk() factory and returns a
   * fresh zeroed holder on every call.
   */
  public SxShort SxShort_stk() { return new SxShort(); }
  public static class SxFloat { public float x;
     public static SxFloat stk() { return new SxFloat(); } }
  public SxFloat SxFloat_stk() { return new SxFloat(); }
  public static class SxDouble { public double x;
     public static SxDouble stk() { return new SxDouble(); } }
  public SxDouble SxDouble_stk() { return new SxDouble(); }
  public static class CxByte { public byte x,y;
    public static CxByte stk() { return new CxByte(); } }
  /**
   * This is an ordinary method, not a constructor, because it declares a return type; it returns a
   * new holder on each call.
   */
  public CxByte CxByte() { return new CxByte(); }
  public static class CxShort { public short x,y;
    public static CxShort stk() { return new CxShort(); } }
  public CxShort CxShort_stk() { return new CxShort(); }
  public static class CxFloat { public float x,y;
    public static CxFloat stk() { return new CxFloat(); }
    /**
     * Copies both fields, so later changes to the source do not reach this holder.
     */
    public void set(CxFloat to) { x = to.x; y = to.y; }
    public void setxy(float _x, float _y) { x = _x; y = _y; }
    /**
     * Every slot is filled with its own object, because new CxFloat[n] alone holds nulls and
     * callers write x and y directly.
     */
    public static CxFloat[] newArray(int n) 
           { CxFloat[] cfa = new CxFloat[n];
             for(int i=0; i<n; i++) cfa[i] = new CxFloat();
             return cfa; } }
  public CxFloat CxFloat_stk() { return new CxFloat(); }
  public static class CxDouble { public double x,y;
    public static CxDouble stk() { return new CxDouble(); } }
  public CxDouble CxDouble_stk() { return new CxDouble(); }
  public static class VxShort { public short x,y,z;
    public static VxShort stk() { return new VxShort(); } }
  public VxShort VxShort_stk() { return new VxShort(); }
  public static class VxFloat { public float x,y,z;
    public static VxFloat stk() { return new VxFloat(); } }
  public VxFloat VxFloat_stk() { return new VxFloat(); }
  public static class VxDouble { public double x,y,z;
    public static VxDouble stk() { return new VxDouble(); } }
  public VxDouble VxDouble_stk() { return new VxDouble(); }

  // data functions
  public static boolean getBit(int val, int i) { return ((val>>i)&1)==0 ? false : true; }
  public static boolean getBit(long val, int i) { return ((val>>i)&1)==(long)0 ? false : true; }
  /**
   * The mask holds high-low+1 ones, e.g. getBits(0xB4,5,2): mask=(2<<3)-1=15, 0xB4>>2=0x2D,
   * 0x2D&15=13.
   */
  public static int getBits(int val, int high, int low)
     { int mask = (2<<(high-low))-1; return (val>>low)&mask; }
  /**
   * The mask is an int and the shifted value is cast to int before masking, so the result never
   * holds more than 32 bits.
   */
  public static int getBits(long val, int high, int low)
     { int mask = (2<<(high-low))-1; return (int)(val>>low)&mask; }
  /**
   * Collects n bits taken at start, start+inc, start+2*inc and so on, placing the first in bit 0,
   * e.g. gatherBits(0b1010,1,2,2) reads bits 1 and 3 and returns 3.
   */
  public static int gatherBits(int val, int start, int inc, int n)
    { int mask = 0;
      for(int i=0; i<n; i++) { mask |= ((val>>start)&1)<<i;
                               start += inc; } return mask; }
  public static int setBit(int val, int i, boolean valb) 
     { int mask = 1<<i; return valb==true ? val|mask : val&~mask; }
  public static long setBit(long val, int i, boolean valb) 
     { long mask = 1L<<i; return valb==true ? val|mask : val&~mask; }
  /**
   * Clears the field from low to high, then ORs in valb cut to the field width, e.g. for the int
   * overload setBits(0xFF,3,0,5): 0xFF&~15=0xF0, OR 5 gives 0xF5.
   */
  public static byte setBits(byte val, int high, int low, int valb)
     { int mask = (2<<(high-low))-1;
       return (byte)(val&(~(mask<<low))|(valb&mask)<<low); }
  public static short setBits(short val, int high, int low, int valb)
     { int mask = (2<<(high-low))-1;
       return (short)(val&(~(mask<<low))|(valb&mask)<<low); }
  public static int setBits(int val, int high, int low, int valb)
     { int mask = (2<<(high-low))-1;
       return val&(~(mask<<low))|(valb&mask)<<low; }
  public static long setBits(long val, int high, int low, long valb)
     { long mask = (2L<<(high-low))-1;
       return val&(~(mask<<low))|(valb&mask)<<low; }

  // time functions
  public static double cpuTime() { return (double)(0.001*System.currentTimeMillis()); }
  /**
   * The duration is truncated to whole milliseconds, e.g. 0.0015 s sleeps 1 ms, and an interrupt
   * simply ends the sleep early.
   */
  public static void cpuWait(double sec) 
     { try { Thread.sleep((long)(sec*1000)); } catch(InterruptedException ie) { } }

  // general Math functions

  // conversion function
  public static short i2s(int i) { return (short)i; }
  public static float i2f(int i) { return (float)i; }
  public static float d2f(double d) { return (float)d; }
  public static int d2i(double d) { return (int)d; }
  public static long d2l(double d) { return (long)d; }
  public static int f2i(float f) { return (int)f; }
  public static int l2i(long l) { return (int)l; }
  public static double f2d(float f) { return (double)f; }
  public static double i2d(int i) { return (double)i; }
  /**
   * Uses 16.16 fixed point, e.g. 1.5 gives 98304, and truncates toward zero.
   */
  public static int f2x(float f) { return (int)(f*65536.0f); }
  /**
   * Uses 32.32 fixed point: d2wi takes the upper word and d2fi the lower, e.g. 2.25 gives
   * 0x240000000, so d2wi=2 and d2fi=0x40000000.
   */
  public static long d2x(double f) { return (long)(f*4.294967296e9); }
  public static int d2fi(double f) { return (int)(d2x(f)&0xffffffffL); }
  public static int d2wi(double f) { return (int)(d2x(f)>>32); }
  /**
   * The int is divided as a signed value, so results lie in [-0.5,0.5); 0x40000000 gives 0.25.
   */
  public static double fi2d(int f) { return (double)f/4.294967296e9; }
  public static float i2fp(int i) { return (float)i/65536.0f; }
  public static int fp2i(float f) { return (int)(f*65536.0f); }
  public static int f2fptx(float f) { return (int)(f*65536.0f); }
  public static float fptx2f(int x) { return (float)x/65536.0f; }
  public static long d2dptx(double d) { return (long)(d*4.294967296e9); }
  public static double dptx2d(long x) { return (double)x/4.294967296e9; }
  /**
   * Q15 scaling, e.g. 0.5 gives 16384; the input should be in [-1,1), because 1.0 gives 32768,
   * which the short cast wraps to -32768.
   */
  public static short F2I(float f) { return (short)(f*32768.0f); }
  public static float I2F(short s) { return (float)s/32768.0f; }
  public static float L2F(int i) { return (float)i/2147483648.0f; }
  /**
   * Puts y in the upper 16 bits and x in the lower; masking x keeps a negative x from
   * sign-extending over y, e.g. x=-1, y=1 gives 0x0001FFFF.
   */
  public static int CI2L(short ix, short iy) { return (iy<<16)|(ix&0xffff); }
  public static int CF2L(float fx, float fy) { return CI2L(F2I(fx),F2I(fy)); }
  public static void CF2CI(CxFloat cf, CxShort ci)
  { ci.x = ((short)(cf.x*32768.0f)); ci.y = ((short)(cf.y*32768.0f)); }
  public static void CI2CF(CxShort ci, CxFloat cf)
  { cf.x = ((float)(ci.x)/32768.0f); cf.y = ((float)(ci.y)/32768.0f); }
  /**
   * Shifting the x half to the top lets the Q31 scale return x's Q15 value, and L2Fy clears the x
   * half instead; for 0x0001FFFF, L2Fx gives -1/32768 and L2Fy gives 1/32768.
   */
  public static float L2Fx(int i) { i<<=16; return (float)i/2147483648.0f; }
  public static float L2Fy(int i) { i&=(~0xffff); return (float)i/2147483648.0f; }
  /**
   * Packs the top bit of each of the low four nibbles (bits 3, 7, 11, 15) into bits 0 to 3, the
   * same as gatherBits(i,3,4,4); LN2P does the same for all eight nibbles.
   */
  public static int IN2P(int i) { return (i>>3)&1|(i>>6)&2|(i>>9)&4|(i>>12)&8; }
  public static int LN2P(int i) { return (i>>3)&1|(i>>6)&2|(i>>9)&4|(i>>12)&8
                    |(i>>15)&16|(i>>18)&32|(i>>21)&0x40|(i>>24)&0x80; }
  /**
   * Packs every third bit starting at bit 2 (bits 2, 5, 8, 11, 14) into bits 0 to 4; LO2P extends
   * this to ten bits, ending at bit 29.
   */
  public static int IO2P(int i) { return (i>>2)&1|(i>>4)&2|(i>>6)&4|(i>>8)&8|(i>>10)&0x10; }
  public static int LO2P(int i) { return (i>>2)&1|(i>>4)&2|(i>>6)&4|(i>>8)&8|(i>>10)&0x10
                    |(i>>12)&0x20|(i>>14)&0x40|(i>>16)&0x80|(i>>18)&0x100|(i>>20)&0x200; }
  /**
   * This single shared buffer is returned by all four *2bb methods, so a caller must copy the
   * bytes out before the next such call from any thread.
   */
  public static byte[] cvbb = new byte[8];
  public static byte[] s2bb(short v) { Convert.packI(cvbb,0,v); return cvbb; }
  public static byte[] i2bb(int v) { Convert.packL(cvbb,0,v); return cvbb; }
  public static byte[] f2bb(float v) { Convert.packF(cvbb,0,v); return cvbb; }
  /**
   * Packs x at byte offset 0 and y at offset 4.
   */
  public static byte[] CF2bb(CxFloat v) 
    { Convert.packF(cvbb,0,v.x); Convert.packF(cvbb,4,v.y); return cvbb; }

    public static int imin(int x, int y)
    {
     return x<y? x : y;
    }
    
    public static int imax(int x, int y)
    {
     return x>y? x : y;
    }
    
    /**
     * If either argument is NaN, the comparison fails and y is returned, e.g. fminf(NaN,1) gives 1
     * while fminf(1,NaN) gives NaN; the same holds for the other min and max helpers.
     */
    public static float fminf(float x, float y)
    {
     return x<y? x : y;
    }
    
    public static float fmaxf(float x, float y)
    {
     return x>y? x : y;
    }
    
    public static double fmin(double x, double y)
    {
     return x<y? x : y;
    }
    
    public static double fmax(double x, double y)
    {
     return x>y? x : y;
    }
    
    public static float sinf(double x)
    {
     return (float)Math.sin(x);
    }
    
    public static float cosf(double x)
    {
     return (float)Math.cos(x);
    }
    
    public static float tanf(double x)
    {
     return (float)Math.tan(x);
    }
    
    /**
     * The first argument is passed as Math.atan2's ordinate, so atan2f(x,y) returns the angle of
     * the point whose vertical coordinate is x.
     */
    public static float atan2f(float x, float y)
    {
     return (float)Math.atan2(x,y);
    }
    
    /**
     * The argument is in cycles rather than radians, e.g. sincf(0.25) = sin(pi/2) = 1.
     */
    public static float sincf(double x)
    {
     return (float)Math.sin(2.0*Math.PI*x);
    }
    
    public static float coscf(double x)
    {
     return (float)Math.cos(2.0*Math.PI*x);
    }
    
    public static float tancf(double x)
    {
     return (float)Math.tan(2.0*Math.PI*x);
    }
    
    /**
     * Returns the angle in cycles, in the range [-0.5,0.5].
     */
    public static float atan2cf(float x, float y)
    {
     return (float)(Math.atan2(x,y)/(2.0*Math.PI));
    }
    
    public static float fabsf(float x)
    {
     return Math.abs(x);
    }
    public static float invf(float x) { return 1f/x; }
    public static float invfi(int x) { return 1f/x; }
    public static float sqrtf(float x) { return (float)Math.sqrt(x); }
    public static float log10f(float x) { return (float)Math.log10(x); }
    /**
     * Math.round rounds halves upward, so -2.5 gives -2.
     */
    public static float roundf(float x) { return (float)Math.round(x); }
    public static float floorf(float x) { return (float)Math.floor(x); }
    /**
     * Based on floor, so the result is always in [0,1), e.g. fracf(-1.25) = 0.75; wrapf shifts
     * this to [-0.5,0.5), e.g. wrapf(0.75) = 1.25-1-0.5 = -0.25.
     */
    public static float fracf(float x) { return x - (float)Math.floor(x); }
    public static float wrapf(float x) { return fracf(x+0.5f)-0.5f; }
    public static float ceilf(float x) { return (float)Math.ceil(x); }
    /**
     * Java % keeps the sign of x, e.g. fmodf(-1.25f,1f) = -0.25, unlike fracf.
     */
    public static float fmodf(float x, float y) { return x % y; }
    public static float powf(float x, float y) { return (float)Math.pow(x,y); }
    public static int fintf(float x) { return (int)x; }
    
    public static double sin(double x)
    {
     return Math.sin(x);
    }
    
    public static double cos(double x)
    {
     return Math.cos(x);
    }

    public static double sinc(double x)
    {
     return Math.sin(2.0*Math.PI*x);
    }
    
    public static double cosc(double x)
    {
     return Math.cos(2.0*Math.PI*x);
    }
    
    public static double tan(double x)
    {
     return Math.tan(x);
    }
    
    public static double atan2(double x, double y)
    {
     return Math.atan2(x,y);
    }
    
    public static double fabs(double x)
    {
     return Math.abs(x);
    }
    public static double inv(double x) { return 1.0/x; }
    public static double sqrt(double x) { return Math.sqrt(x); }
    public static double log10(double x) { return Math.log10(x); }
    public static double round(double x) { return Math.round(x); }
    public static double floor(double x) { return Math.floor(x); }
    public static double ceil(double x) { return Math.ceil(x); }
    public static double frac(double x) { return x - Math.floor(x); }
    public static double wrap(double x) { return frac(x+0.5)-0.5; }
    public static double fmod(double x, double y) { return x % y; }
    public static double pow(double x, double y) { return Math.pow(x,y); }
    public static double divdi(double x, int y) { return x/y; }
    /**
     * The scale factor 1<<y is an int, so only y from 0 to 30 gives a positive power of two, e.g.
     * divp2(12,2) = 3.
     */
    public static double divp2(double x, int y) { return x/(1<<y); }
    public static double mulp2(double x, int y) { return x*(1<<y); }
    public static float divfi(float x, int y) { return x/y; }
    public static float divfp2(float x, int y) { return x/(1<<y); }
    public static float mulfp2(float x, int y) { return x*(1<<y); }
    public static double muldf(double x, float y) { return x*y; }
    public static double muldi(double x, int y) { return x*y; }
    public static float mulfi(float x, int y) { return x*y; }
    public static float mulff(float x, float y) { return x*y; }
    /**
     * The product is computed in float and truncated toward zero, e.g. mulif(3,0.9f) = 2.
     */
    public static int mulif(int x, float y) { return (int)(x*y); }
    public static int fint(double x) { return (int)x; }

    public static void muxf(float x, float y, CxFloat cx)
    {
     cx.x = x;
     cx.y = y;
    }
    
    public static float phaseditherf()
    {
     return 0.0f;
    }
    
    /**
     * The lower bound is tested first, and a NaN x fails both tests and is returned unchanged.
     */
    public static double clip(double x, double min, double max)
    {
     return x<min? min : x>max? max : x;
    }
    
    public static float clipf(float x, float min, float max)
    {
     return x<min? min : x>max? max : x;
    }
    
    public static int clipl(int x, int min, int max)
    {
     return x<min? min : x>max? max : x;
    }
    
    public static double sclip(double x, double mm)
    {
     return x<-mm? -mm : x>mm? mm : x;
    }
    
    public static float sclipf(float x, float mm)
    {
     return x<-mm? -mm : x>mm? mm : x;
    }
    
    public static int sclipl(int x, int mm)
    {
     return x<-mm? -mm : x>mm? mm : x;
    }
    
    /**
     * Swaps the two low bytes, e.g. 0x1234 becomes 0x3412; the short cast drops the rest.
     */
    public static short bswap2(int x)
    { return (short)((x>>8)&0x00ff|x<<8); }
    public static short bswap2(short x)
    { return (short)((x>>8)&0x00ff|x<<8); }
    /**
     * Swaps the bytes within each 16-bit half, e.g. 0x11223344 becomes 0x22114433.
     */
    public static int bswap2s(int x) { return (x>>8)&0x000000ff|(x<<8)&0x0000ff00
             |(x>>8)&0x00ff0000|(x<<8)&0xff000000; }
    /**
     * Reverses all four bytes; the first term is masked because >> sign-extends, e.g. 0x11223344
     * becomes 0x44332211.
     */
    public static int bswap4(int x) { return (x>>24)&0x000000ff|(x>>8)&0x0000ff00
             |(x<<8)&0x00ff0000|x<<24; }
    /**
     * Shifts left by one and feeds back the XOR of bits 0, 1, 5 and 25, dropping bit 31, e.g.
     * lrs=1 gives 2|1 = 3.
     */
    public static int iLRS(int lrs)
         { return (lrs<<1)|(lrs&1)^(lrs>>1&1)^(lrs>>5&1)^(lrs>>25&1); }
    /**
     * The feedback bit is 1 when lrs&lrsp has an even number of set bits, e.g. lrs=3, lrsp=1: one
     * set bit, (1+1)&1 = 0, result 6.
     */
    public static int iLRSP(int lrs, int lrsp)
         { return (lrs<<1)|(ones(lrs&lrsp,32)+1&1); }
    /**
     * Counts set bits among the low n bits of x.
     */
    public static int ones(int x, int n)
         { int ones = 0;
           for(int i=0; i<n; i++) { ones += x&1; x >>= 1; }
           return ones; }
    /**
     * Multiplies a by i to the power quad, so case 1 maps (x,y) to (-y,x); quad&3 folds 5 to 1 and
     * -1 to 3. For cases 1 and 3, b must be a different object from a, since b.x is written before
     * a.x is read.
     */
    public static void flipcc(CxFloat a, int quad, CxFloat b)
    {
    switch(quad&3) { case 0: b.x = a.x; b.y = a.y; break;
                     case 1: b.x = -a.y; b.y = a.x; break;
                     case 2: b.x = -a.x; b.y = -a.y; break;
                     case 3: b.x = a.y; b.y = -a.x; }
    }
    public static void dupcc(CxFloat a, CxFloat b)
    {
    b.x = a.x;
    b.y = a.y;
    }
    /**
     * pf is in cycles; x receives the cosine and y the sine, e.g. pf=0.25 gives about (0,1).
     */
    public static void sincoscf(float pf, CxFloat sc)
    {
    double p = 2.0*Math.PI*pf;
    sc.x = (float)Math.cos(p);
    sc.y = (float)Math.sin(p);
    }
    public static void pol2recf(float amp, float pf, CxFloat sc)
    {
    double p = 2.0*Math.PI*pf;
    sc.x = amp*(float)Math.cos(p);
    sc.y = amp*(float)Math.sin(p);
    }
    public static void addcc(CxFloat a, CxFloat b, CxFloat c)
    {
    c.x = a.x+b.x;
    c.y = a.y+b.y;
    }
    /**
     * c must not be the same object as a or b, because c.x is overwritten before it is read again
     * for c.y.
     */
    public static void mulcc(CxFloat a, CxFloat b, CxFloat c)
    {
    c.x = a.x*b.x-a.y*b.y;
    c.y = a.x*b.y+a.y*b.x;
    }
    public static void mulfc(float a, CxFloat b, CxFloat c)
    {
    c.x = a*b.x;
    c.y = a*b.y;
    }
    public static void mulcf(CxFloat a, float b, CxFloat c)
    {
    c.x = a.x*b;
    c.y = a.y*b;
    }
    /**
     * Saturates the product to [-1,1], e.g. 0.8*1.5 = 1.2 gives 1.
     */
    public static float mulffrnc(float x, float y)
    { float z = x*y;
      if(z>1f) z = 1f; else if(z<-1f) z = -1f;  /* saturate*/
      return z;  }
    public static void mulfcrnc(float a, CxFloat b, CxFloat c)
    {
    c.x = mulffrnc(a,b.x);
    c.y = mulffrnc(a,b.y);
    }
    public static void mulcfrnc(CxFloat a, float b, CxFloat c)
    {
    c.x = mulffrnc(a.x,b);
    c.y = mulffrnc(a.y,b);
    }
    public static float mag2f(CxFloat a)
    {
    return a.x*a.x+a.y*a.y;
    }
    /**
     * Applies mulcc element-wise to the first n entries, so every entry must already exist, and
     * c[i] must not be the same object as an input it is computed from.
     */
    public static void mulccA(CxFloat a, CxFloat[] b, CxFloat[] c, int n)
    { for(int i=0; i<n; i++) mulcc(a,b[i],c[i]); }
    public static void mulcAc(CxFloat[] a, CxFloat b, CxFloat[] c, int n)
    { for(int i=0; i<n; i++) mulcc(a[i],b,c[i]); }
    public static void mulcAcA(CxFloat[] a, CxFloat[] b, CxFloat[] c, int n)
    { for(int i=0; i<n; i++) mulcc(a[i],b[i],c[i]); }
    
    /**
     * Returns the smallest p with 2^p >= num, e.g. 5 gives 3, and any num <= 1 gives 0; num must
     * not exceed 2^30.
     */
    public static int pow2ge(int num)
    {
     int pow;
     for(pow=0; (1<<pow)<num; pow++);
     return pow;
    }
    
    /**
     * For example, 5 gives 8 and 8 gives 8.
     */
    public static int power2ge(int num) // power of 2 just ge num
    {
     int pow;
     for(pow=0; (1<<pow)<num; pow++);
     return 1<<pow;
    }
    
    /**
     * The sum is reset first, so c only ever holds the dot product of the first n pairs.
     */
    public static void msumf(float[] a, float[] b, SxFloat c, int n)
    {
     c.x = 0.0f;
     for(int i=0; i<n; i++) c.x += a[i]*b[i];    
    }
    
    public static void msumcsf(float[] ax, float[] ay, float[] b, CxFloat c, int n)
    {
     c.x = 0.0f;
     c.y = 0.0f;
     for(int i=0; i<n; i++)
     {
      c.x += ax[i]*b[i];
      c.y += ay[i]*b[i];
     }
    }
    
    /**
     * A complex dot product of split real and imaginary arrays with no conjugation; each term is
     * ax*bx-ay*by plus i times (ax*by+ay*bx).
     */
    public static void msumccf(float[] ax, float[] ay, float[] bx, float[] by, CxFloat c, int n)
    {
     c.x = 0.0f;
     c.y = 0.0f;
     for(int i=0; i<n; i++)
     {    
      c.x += ax[i]*bx[i]-ay[i]*by[i];
      c.y += ax[i]*by[i]+ay[i]*bx[i];
     }
    }
    
    // List support
    public static int getListBase(String sa)
    { int bi = 1;
      // The prefix test is case-sensitive, which is why both list readers uppercase the string
      // first; for example "OFF,ON" numbers OFF 0 and ON 1.
      if(sa.startsWith("NONE,") || sa.startsWith("OFF,")) bi = 0;
      else if(sa.startsWith("AUTO,") || sa.startsWith("ALL,")) bi = -1;
      return bi; }
    /**
     * Splits sa on commas and returns the number of the first item that begins with sb, compared
     * without case, or -2 if none does. For example, ("NONE,FAST,SLOW","fa",-2) uses base 0 and
     * returns 1, while an empty sb matches the first item.
     */
    public static int findListItem(String sa, String sb, int offset)
    { int index = -2; int j = 0; int k = 1;
      int la = sa.length(); int lb = sb.length();
      sa = sa.toUpperCase(); sb = sb.toUpperCase();
      // An offset of -2 means the base comes from the list prefix; any other value is the number
      // given to the first item.
      k = offset==-2&&index<=0? getListBase(sa) : offset;
      for(int i=0; i<=la; i++)
      { if(i==la || sa.charAt(i)==',')
         { if(i>=j+lb && sb.equals(sa.substring(j,j+lb))) { index = k; break; }
            j = i+1; k++; } }
      return index; }
   /**
    * Items are separated by ',' or '|' here, and the match is returned uppercased, e.g.
    * ("off,on",1,-2) gives "ON"; an unmatched index gives "Undefined".
    */
   public static String getListItem(String sa, int index, int offset)
    { int j = 0; int k = 1;
      int la = sa.length();
      sa = sa.toUpperCase();
      k = offset==-2? getListBase(sa) : offset;
      for(int i=0; i<=la; i++)
      { if(i==la || sa.charAt(i)==','|| sa.charAt(i)=='|')
         { if(k==index) return sa.substring(j,i);
           j = i+1; k++; } }
      return "Undefined"; }

}
