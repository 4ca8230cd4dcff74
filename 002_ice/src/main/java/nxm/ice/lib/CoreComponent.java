/*
 * Software models of hardware building blocks: a packed data value, byte ring streams and buffers,
 * a fixed-slot queue, flat and channel-banked RAMs, a DMA copier, a delay line, shift-register tap
 * buffers, 2-D float tables and small statistics windows. Value is the common data carrier.
 * Stream, Buffer, Queue, Ram and RamRWC copy its buf in and out, and Dma moves bytes between
 * RamRWC, Buffer and Stream by reading their public arrays, offsets and lengths directly. Stream's
 * non-native reads and writes commit through update, which wraps the offsets and recomputes the
 * rok/wok flags. Several classes wrap indexes with a mask of length minus one, so their sizes are
 * meant to be powers of two. The handleArgs, handleAuto and handleMethod_ strings are constant
 * data that nothing in this code reads.
 */
package nxm.ice.lib;

import nxm.sys.lib.Convert;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;

// Class to provide Core component models.
public class CoreComponent extends CoreCommon
{
  /**
   * A packed item buffer: buf holds len bytes laid out as items of spa scalars, each bps bytes
   * wide. The typed accessors take an element index rather than a byte offset and scale it by the
   * byte width of the kind being accessed.
   */
  public static class Value
  {
    public int    spa;    // scalars per item
    public int    bps;    // bytes per scalar
    public int    bpa;    // bytes per item (spa * bps)
    public int    len;    // total length (bpa * num)
    /**
     * Format character that Data.getSPA maps to scalars per item.
     */
    public byte   mode;
    /**
     * Type code compared against 'B', 'I', 'L', 'F', 'D', 'S' and 'A'; the getters use it to
     * choose between a direct unpack and a conversion.
     */
    public byte   type;
    /**
     * Backing bytes, indexed directly by every accessor, so an index past its length throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] buf;
    /**
     * Set once from len / bps in the constructors and used to size the arrays returned by toLA,
     * toFA and toDA; setSize, setBPA and setS leave it unchanged.
     */
    private int   scalars;

    /**
     * BW is accepted and ignored; the value is built from format and size alone.
     */
    public Value(String format, int size, int BW) { this(format, size); }
    /**
     * Takes mode and type from the first two format characters and allocates len zeroed bytes. For
     * example, if getSPA gives 2 and getBPS gives 4, a size of 3 yields bpa 8, len 24 and scalars
     * 6. A format shorter than two characters throws StringIndexOutOfBoundsException.
     */
    public Value(String format, int size)
    {
      mode = (byte)format.charAt(0);
      type = (byte)format.charAt(1);
      spa  = Data.getSPA(mode);
      bps  = Data.getBPS(type);
      bpa  = spa * bps;
      len  = bpa * size;
      scalars = len / bps;
      buf  = new byte[len];
    }

    /**
     * Wraps the caller's array as buf without copying, so writes through this Value show up in
     * buf_in; len is computed from elem and is not compared with buf_in.length.
     */
    public Value(byte[] buf_in, byte mode_in, byte type_in, int elem)
    {
      buf  = buf_in;
      mode = mode_in;
      type = type_in;
      spa  = Data.getSPA(mode);
      bps  = Data.getBPS(type);
      bpa  = spa * bps;
      len  = bpa * elem;
      scalars = len / bps;
    }

    /**
     * Changes only the logical length: nothing is reallocated, and the new length is kept even
     * after the warning. The check compares against the current len, so after shrinking, growing
     * back to the allocated size also prints the warning.
     */
    public void setSize(int size)
    {
      int nlen = size * bpa;
      if (nlen > len)
        System.out.println("Value setSize=" + size + " with BPA=" + bpa +
                           " greater than allocated len=" + len);
      len = nlen;
    }

    /**
     * Replaces bytes per item without touching len, spa or bps; a larger value is still stored
     * after the warning.
     */
    public void setBPA(int bpa_in)
    {
      if (bpa_in > bpa)
        System.out.println("Value setBPA=" + bpa_in +
                           " greater than allocated BPA=" + bpa);
      bpa = bpa_in;
    }

    /**
     * The from/to shortcuts work on element 0. fromL packs four bytes at byte 0 whatever type
     * says, while toL goes through getL, so a non-'L' type is converted by getxL rather than
     * reinterpreted.
     */
    public void fromL(int value)    { setL(0, value);  }
    public void fromF(float value)  { setF(0, value);  }
    public void fromD(double value) { setD(0, value);  }
    /**
     * Replaces buf and turns this into a text value through setS.
     */
    public void fromS(String value) { setS(value);  }

    public int    toL() { return getL(0);  }
    public float  toF() { return getF(0);  }
    public double toD() { return getD(0);  }

    // Treat this as packed ASCII characters:
    public String toS()
    {
      // Bytes are signed, so any byte from 0x80 up compares as negative and is trimmed along with
      // spaces and control codes; an all-blank buffer yields the empty string.
      int alen = len;

      // Remove trailing whitespace and control characters:
      while ((alen > 0) && (buf[alen - 1] <= ' '))
        --alen;

      // Decodes with the platform default charset.
      return new String(buf, 0, alen);
    }

    public String toString()
    {
      // Text types print as trimmed text, 'D' and 'F' go through Convert.d2s, and every other type
      // goes through toL, which converts element 0 to an int.
      if ((type == 'S') || (type == 'A'))
        return toS();

      if (type == 'D')
        return Convert.d2s(toD());

      if (type == 'F')
        return Convert.d2s(toF());

      return Convert.l2s(toL());
    }

    // Convert an index value to an indexed item:
    public void fromList(String list, int index)
    {
      // The name found by getListItem replaces the contents and len becomes its character count;
      // buf is not grown, so it must already hold that many bytes.
      String s = getListItem(list, index, -2);
      len = s.length();
      Convert.packS(buf, 0, len, s);
    }

    // Convert an indexed item (from a string) into an index value:
    public int toItem(String list)
    {
      // Reads len bytes as the item name and looks it up with findListItem; only results below -1
      // print the message, and the result is returned either way.
      String sitem = Convert.unpackS(buf, 0, len);
      int item = findListItem(list, sitem, -2);
      if (item < -1)
        System.out.println("Item=" + sitem + " not found in list=" + list);

      return item;
    }

    // Convert an list of indexed items (from a string) into a mask:
    public int toMask(String list)
    {
      // "None" and "All" match case-insensitively and return 0 and -1 (all 32 bits). Otherwise up
      // to 32 names are taken from the text in turn until getListItem returns "Undefined". Each
      // name found at position k in list sets bit k, and names not found are reported and skipped.
      // If two names map to positions 0 and 3, the mask is 9.
      int mask = 0;
      String sitem = Convert.unpackS(buf, 0, len);
      if (sitem.equalsIgnoreCase("None"))    return 0;
      if (sitem.equalsIgnoreCase("All"))     return -1;

      for (int i=0; i<32; i++)
      {
        String s = getListItem(sitem, i, 0);
        // len is overwritten with each name's length, so after the call it holds the length of the
        // last name taken; the loop itself works on the text already unpacked above.
        len = s.length();
        if (s.equals("Undefined")) break;
        int bit = findListItem(list, s, 0);
        if (bit < 0)
          System.out.println("Item=" + s + " not found in list=" + list);
        else
          mask |= (1 << bit);
      }

      return mask;
    }

    public int[] toLA()
    {
      // Converts scalars elements from the stored type to int with Convert.bb2ja; the count comes
      // from construction time, not from the current len.
      int[] ia = new int[scalars];
      Convert.bb2ja(buf, 0, type, ia, 0, (byte)'I', scalars);
      return ia;
    }

    public float[] toFA()
    {
      float[] fa = new float[scalars];
      Convert.bb2ja(buf, 0, type, fa, 0, (byte)'F', scalars);
      return fa;
    }

    public double[] toDA()
    {
      double[] da = new double[scalars];
      Convert.bb2ja(buf, 0, type, da, 0, (byte)'D', scalars);
      return da;
    }

    /**
     * Converts element off to double by calling the getter of the stored type, which unpacks
     * directly because the type matches; a type outside B, I, L, F, D returns 0. For type 'F',
     * getD(2) lands here and reads bytes 8 to 11 as a float.
     */
    public double getxD(int off)
    {
      switch (type)
      {
        case 'B': return getB(off);
        case 'I': return getI(off);
        case 'L': return getL(off);
        case 'F': return getF(off);
        case 'D': return getD(off);
      }

      return 0;
    }

    /**
     * Same dispatch producing an int. 'F' and 'D' values are truncated toward zero by the casts,
     * so 2.9 becomes 2 and -2.9 becomes -2; other types return 0.
     */
    public int getxL(int off)
    {
      switch (type)
      {
        case 'B': return getB(off);
        case 'I': return getI(off);
        case 'L': return getL(off);
        case 'F': return (int)getF(off);
        case 'D': return (int)getD(off);
      }

      return 0;
    }

    /**
     * Turns the value into one-byte text: buf is replaced by the string's bytes in the platform
     * default charset and len by their count, while mode and scalars keep their old values.
     */
    public void setS(String s)
    {
      type = 'S';
      bps  = 1;
      spa  = 1;
      bpa  = 1;
      buf  = s.getBytes();
      len  = buf.length;
    }

    /**
     * off is used as a byte index directly.
     */
    public void setB(int off, byte value) { buf[off]  = value;                 }

    public void setI(int off, short value)
    {
      // Element index to byte offset: a short is two bytes, so setI(3, v) writes bytes 6 and 7.
      // setL and setF shift by two (4 bytes per element) and setD by three (8 bytes).
      off <<= 1;
      Convert.packI(buf, off, value);
    }

    public void setL(int off, int value)
    {
      off <<= 2;
      Convert.packL(buf, off, value);
    }

    public void setF(int off, float value)
    {
      off <<= 2;
      Convert.packF(buf, off, value);
    }

    public void setD(int off, double value)
    {
      off <<= 3;
      Convert.packD(buf, off, value);
    }

    /**
     * A complex float element is 8 bytes: element 2 puts x at bytes 16 to 19 and y at bytes 20 to
     * 23.
     */
    public void setCF(int off, CoreCommon.CxFloat value)
    {
      off <<= 3;
      Convert.packF(buf, off, value.x);
      Convert.packF(buf, off + 4, value.y);
    }

    public void setCFxy(int off, float x, float y)
    {
      off <<= 3;
      Convert.packF(buf, off, x);
      Convert.packF(buf, off + 4, y);
    }

    /**
     * Packs a 4-byte complex short element, scaling each part by 32768 and rounding with Math.rint
     * (halves to even), so 0.5 becomes 16384. Parts in [-1, 1) fit a short; 1.0 gives 32768, which
     * the cast wraps to -32768.
     */
    public void setCFIxy(int off, float x, float y)
    {
      off <<= 2;
      Convert.packI(buf, off, (short)(int)Math.rint(x * 32768));
      Convert.packI(buf, off + 2, (short)(int)Math.rint(y * 32768));
    }

    /**
     * Same packing as setCFIxy, with the parts taken from a CxFloat.
     */
    public void setCFI(int off, CoreCommon.CxFloat value)
    {
      off <<= 2;
      Convert.packI(buf, off, (short)(int)Math.rint(value.x * 32768));
      Convert.packI(buf, off + 2, (short)(int)Math.rint(value.y * 32768));
    }

    /**
     * Packs two complex shorts into bytes 0 to 7, with no element index. shf moves the scale by
     * powers of two: -1 gives 16384, 0 gives 32768 and 2 gives 131072. A negative shf is turned
     * into a right shift because Java would otherwise use only the low five bits of the count.
     */
    public void setCFIS2(int shf, CoreCommon.CxFloat value1,
                                  CoreCommon.CxFloat value2)
    {
      int scl = (shf < 0) ? 32768 >> -shf : 32768 << shf;
      Convert.packI(buf, 0, (short)(int)Math.rint(value1.x * scl));
      Convert.packI(buf, 2, (short)(int)Math.rint(value1.y * scl));
      Convert.packI(buf, 4, (short)(int)Math.rint(value2.x * scl));
      Convert.packI(buf, 6, (short)(int)Math.rint(value2.y * scl));
    }

    /**
     * Each getter unpacks directly when type matches its own kind and otherwise converts through
     * getxL or getxD. In that case off is an element index for the stored type, not for the
     * requested one.
     */
    public byte  getB(int off) { return (type == 'B') ? buf[off]               : (byte)getxL(off);  }
    public short getI(int off) { return (type == 'I') ? Convert.unpackI(buf, off << 1) : (short)getxL(off);  }
    public int   getL(int off) { return (type == 'L') ? Convert.unpackL(buf, off << 2) : getxL(off);  }
    public float getF(int off) { return (type == 'F') ? Convert.unpackF(buf, off << 2) : (float)getxD(off);  }
    public double getD(int off) { return (type == 'D') ? Convert.unpackD(buf, off << 3) : getxD(off);  }

    /**
     * Reads the 8-byte complex float element at index off into value.
     */
    public void getCF(int off, CoreCommon.CxFloat value)
    {
      off <<= 3;
      value.x = Convert.unpackF(buf, off);
      value.y = Convert.unpackF(buf, off + 4);
    }
    public float getCFx(int off) { off <<= 3; return Convert.unpackF(buf, off);  }
    public float getCFy(int off) { off <<= 3; return Convert.unpackF(buf, off+4);  }

    /**
     * Inverse of setCFI: each short is divided by 32768, so -32768 reads as -1.0 and 16384 as 0.5.
     */
    public void getCIF(int off, CoreCommon.CxFloat value)
    {
      off <<= 2;
      value.x = (float)Convert.unpackI(buf, off)     / (float)32768;
      value.y = (float)Convert.unpackI(buf, off + 2) / (float)32768;
    }

    public float getCIFx(int off) { off <<= 2; return (float)Convert.unpackI(buf, off)     / (float)32768;  }
    public float getCIFy(int off) { off <<= 2; return (float)Convert.unpackI(buf, off + 2) / (float)32768;  }

    public char charAt(int off) { return (char)buf[off];                 }

    // Handle declarations:
    public static final String handleArgs     = "i:wen,i:8:woff,i:BPW:wbus,i:ren,i:8:roff,o:BPW:rbus";
    public static final String handleAuto     = "getB=i,getI=i,getL=i,getF=i,getCF=io,getCIF=io,getCIFx=i,getCIFy=i,setB=ii,setI=ii,setL=ii,setF=ii,setCF=ii,setCFxy=iii,setCFI=ii,setCFIS2=iii";
    public static final String handleMethod_getB   = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
    public static final String handleMethod_getI   = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
    public static final String handleMethod_getL   = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
    public static final String handleMethod_getF   = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
    public static final String handleMethod_getCF  = "$ren=T,$roff=%1,x=1,%2=$rbus,o=1";
    public static final String handleMethod_getCIF = "$ren=T,$roff=%1,x=1,%2=CI2CF($rbus),o=1";
    public static final String handleMethod_setB = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
    public static final String handleMethod_setI = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
    public static final String handleMethod_setL = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
    public static final String handleMethod_setF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
    public static final String handleMethod_setCF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
    public static final String handleMethod_setCFxy = "$wen=T,$woff=%1,$wbus=muxf(%2,%3),x=0,o=1";
    public static final String handleMethod_setCFI = "$wen=T,$woff=%1,$wbus=CF2CI(%2),x=0,o=1";
    public static final String handleMethod_setCFIS2 = "$wen=T,$woff=0,$wbus=CF2CIS2(%1,%2,%3),x=0,o=1";
  }

  /**
   * Each shortcut reads element 0, converted to the requested kind by the Value getters.
   */
  public short V2s(Value v) { return v.getI(0); }
  public int   V2i(Value v) { return v.getL(0); }
  public float V2f(Value v) { return v.getF(0); }
  public double V2d(Value v) { return v.getD(0); }

  // Model a simple stream buffer
  public static class Stream
  {
    /**
     * Ring size in bytes, which is also the array length when not native.
     */
    public  int     len;
    /**
     * Bytes currently held. update adds writes and subtracts reads, and rok and wok are derived
     * from it.
     */
    public  int     bib;
    /**
     * Next byte to write and next byte to read, both kept in 0..len-1 by update.
     */
    public  int     woff;
    public  int     roff;
    /**
     * Bit positions 0 to 7 inside the current write and read bytes, used by wrBits and rdBits.
     */
    public  int     wboff;
    public  int     rboff;
    /**
     * Element sizes in bytes: rbpe from the input width, wbpe from the output width; Buffer.setBPE
     * sets both.
     */
    public  int     wbpe;
    public  int     rbpe;
    /**
     * Flag thresholds: rok needs at least rper bytes held, and wok needs at least wper bytes free.
     */
    public  int     wper;
    public  int     rper;
    /**
     * Largest single load, half the ring.
     */
    public  int     mtl;
    /**
     * len - 1, used by xgetL and Buffer's offset accessors to wrap indexes, which only works for a
     * power-of-two len.
     */
    public  int     mask;
    public  int     chn;
    public  boolean wok;
    public  boolean rok;
    public  byte[]  b;
    /**
     * Set from CoreNative.newStream when useNative is on; b stays null in that case.
     */
    public  long    handle;
    /**
     * Scratch complex value, created on first use by rdCIFx or wrCFIx and reused afterwards.
     */
    public  CxFloat cxt;

    /**
     * dbgmod is the trace period in bytes read (0 turns tracing off); dbgcnt is the running byte
     * count.
     */
    private int     dbgmod;
    private int     dbgcnt;
    public  boolean useNative;

    /**
     * Defaults to a 1024-byte ring with 32-bit input and output widths.
     */
    public Stream()                                 { this(1024);          }
    public Stream(int size)                         { this(size, 32, 32);  }
    public Stream(int size, int IBW, int OBW)       { this(size, IBW, OBW, false);  }

    /**
     * Widths are in bits, so 32 gives 4-byte rper/rbpe and wper/wbpe. The ring starts empty, so
     * wok is true and rok false until data arrives.
     */
    public Stream(int size, int IBW, int OBW, boolean useNative_in)
    {
      len      = size;
      mtl      = len / 2;
      mask     = len - 1;
      wok      = true;
      rper     = rbpe = IBW / 8;
      wper     = wbpe = OBW / 8;
      useNative = useNative_in;
      if (useNative)
        handle = CoreNative.newStream(size, IBW, OBW);
      else
        b = new byte[len];
    }

    /**
     * Fills from a file into the free span after woff without wrapping: the gap up to roff when
     * the reader is ahead, otherwise up to the array end, capped at mtl. With len 1024, roff 100
     * and woff 1000, 900 bytes are held and only 24 are offered; once woff wraps, the next call
     * can fill up to roff. A full ring with roff equal to woff offers 0 bytes, and only a positive
     * count advances the ring.
     */
    public int load(DataFile df)
    {
      int avail = roff - woff;
      if ((avail < 0) || (bib == 0)) avail = len - woff;
      if (avail > mtl) avail = mtl;

      int n = df.read(b, woff, avail);

      if (n > 0) update(n);
      return n;
    }

    /**
     * Drains the held span after roff without wrapping: up to woff when the writer is ahead,
     * otherwise to the array end. With woff 100 and roff 900 in a 1024-byte ring, 124 bytes go out
     * now and the wrapped 100 on the next call; an empty ring offers 0.
     */
    public int unload(DataFile df)
    {
      int avail = woff - roff;
      if ((avail < 0) || (bib == len)) avail = len - roff;

      int n = df.write(b, roff, avail);

      if (n > 0) update(-n);
      return n;
    }

    /**
     * A positive xfer commits bytes written, a negative one commits bytes read, and 0 only
     * recomputes the flags. The single subtraction wraps correctly for any step up to len: woff
     * 1020 plus 8 in a 1024-byte ring gives 4.
     */
    public void update(int xfer)
    {
      bib += xfer;
      if (xfer > 0)
      {
        woff += xfer;
        if (woff >= len) woff -= len;
      }
      else
      {
        // Prints the 32-bit word at roff before roff moves, whenever the byte count so far is a
        // multiple of dbgmod. With dbgmod 16 and 4-byte reads, every fourth word is shown.
        if (dbgmod != 0)
        {
          if ((dbgcnt % dbgmod) == 0)
            System.out.printf("Stream cnt=%x value=%x\n", dbgcnt,
                              Convert.unpackL(b, roff));
          dbgcnt -= xfer;
        }

        roff += -xfer;
        if (roff >= len) roff -= len;
      }

      // Because the flags follow bib, after any update rok means at least rper bytes can be read
      // and wok means at least wper bytes can be written.
      rok = (bib >= rper);
      wok = (len - bib >= wper);
    }

    /**
     * Copies val.len bytes from roff in one block. The block is not wrapped, so it must end within
     * b.
     */
    public void   rd(Value val)
    {
      System.arraycopy(b, roff, val.buf, 0, val.len);
      update(-val.len);
    }

    /**
     * Moves n items of val's layout: with spa 2 and bps 4, n = 3 copies 24 bytes.
     */
    public void   rdx(Value val, int n)
    {
      int bpe = n * val.bps * val.spa;
      System.arraycopy(b, roff, val.buf, 0, bpe);
      update(-bpe);
    }

    /**
     * Reads a 4-byte float at roff and consumes it. Nothing here tests bib, so checking rok is
     * left to the caller.
     */
    public float  rdF()
    {
      float x = Convert.unpackF(b, roff);
      update(-4);
      return x;
    }

    public int    rdL()
    {
      int x = Convert.unpackL(b, roff);
      update(-4);
      return x;
    }

    /**
     * The short is sign-extended into the returned int, so 0xFFFF reads as -1.
     */
    public int    rdI()
    {
      short x = Convert.unpackI(b, roff);
      update(-2);
      return x;
    }

    public byte   rdB()
    {
      byte x = b[roff];
      update(-1);
      return x;
    }

    /**
     * Bits come out LSB first, starting at rboff in the current byte, and bit i of the result is
     * the i-th bit read. A byte is consumed only after its eighth bit, so from rboff 6, rdBits(4)
     * takes bits 6 and 7, advances one byte, then takes bits 0 and 1 of the next, leaving rboff at
     * 2.
     */
    public int    rdBits(int n)
    {
      int x = 0;
      for (int i=0; i<n; i++)
      {
        if ((b[roff] & (1 << rboff)) != 0)
          x |= (1 << i);

        if (++rboff == 8)
        {
          update(-1);
          rboff = 0;
        }
      }

      return x;
    }

    /**
     * Complex short, x then y, consuming 4 bytes.
     */
    public void rdCI(CoreCommon.CxShort val)
    {
      val.x = Convert.unpackI(b, roff +  0);
      val.y = Convert.unpackI(b, roff +  2);
      update(-4);
    }

    /**
     * Complex float, x then y, consuming 8 bytes.
     */
    public void rdCF(CoreCommon.CxFloat val)
    {
      val.x = Convert.unpackF(b, roff +  0);
      val.y = Convert.unpackF(b, roff +  4);
      update(-8);
    }

    /**
     * Reads a complex short, scales both parts by 1/32768 into val, and consumes 4 bytes.
     */
    public void rdCIF(CoreCommon.CxFloat val)
    {
      val.x = Convert.unpackI(b, roff + 0) / (float)32768;
      val.y = Convert.unpackI(b, roff + 2) / (float)32768;
      update(-4);
    }

    /**
     * Fills n existing CxFloat objects in order, so each val[i] must be non-null.
     */
    public void rdCIFA(CoreCommon.CxFloat[] val, int n)
    {
      for (int i=0; i<n; i++)
        rdCIF(val[i]);
    }

    /**
     * Reads n complex shorts and stores them as complex float elements 0 to n-1 of val, so val.buf
     * needs 8n bytes; reusing cxt avoids an allocation per element.
     */
    public void rdCIFx(Value val, int n)
    {
      if (cxt == null) cxt = new CoreCommon.CxFloat();
      for (int i=0; i<n; i++)
      {
        rdCIF(cxt);
        val.setCF(i, cxt);
      }
    }

    /**
     * Copies val.len bytes in at woff as one unwrapped block, then commits them.
     */
    public void wr(Value val)
    {
      System.arraycopy(val.buf, 0, b, woff, val.len);
      update(val.len);
    }

    /**
     * With zero items the method returns before update, so the flags keep their old values.
     */
    public void   wrx(Value val, int n)
    {
      if (n == 0) return;
      int bpe = n * val.bps * val.spa;
      System.arraycopy(val.buf, 0, b, woff, bpe);
      update(bpe);
    }

    /**
     * Each fixed-size writer packs at woff and then commits its size: 8 bytes for wrX, 4 for wrF
     * and wrL, 2 for wrI and 1 for wrB.
     */
    public void wrX(long x) { Convert.packX(b, woff, x); update(8); }
    public void wrF(float x) { Convert.packF(b, woff, x); update(4); }
    public void wrL(int x)   { Convert.packL(b, woff, x); update(4); }
    public void wrI(short x) { Convert.packI(b, woff, x); update(2); }
    public void wrB(byte x)  { b[woff] = x;               update(1); }

    /**
     * Writes the low n bits of x LSB first from wboff, setting or clearing one bit at a time so
     * the other bits of the byte keep their values. A byte is committed only after its eighth bit
     * is written, so a partial byte is not counted in bib.
     */
    public void wrBits(int n, int x)
    {
      for (int i=0; i<n; i++)
      {
        if ((x & 1) == 0)
          b[woff] &= ~(1 << wboff);
        else
          b[woff] |= (1 << wboff);

        if (++wboff == 8)
        {
          update(1);
          wboff = 0;
        }

        x >>= 1;
      }
    }

    /**
     * Complex short, x then y, committing 4 bytes.
     */
    public void  wrCI(CoreCommon.CxShort val)
    {
      Convert.packI(b, woff +  0, val.x);
      Convert.packI(b, woff +  2, val.y);
      update(4);
    }

    /**
     * Complex float, x then y, committing 8 bytes.
     */
    public void  wrCF(CoreCommon.CxFloat val)
    {
      Convert.packF(b, woff +  0, val.x);
      Convert.packF(b, woff +  4, val.y);
      update(8);
    }

    /**
     * n acts as an enable: n <= 0 writes nothing, and any positive n writes the single element val
     * as 8 bytes.
     */
    public void wrCFx(CoreCommon.CxFloat val, int n)
    {
      if (n <= 0) return;
      Convert.packF(b, woff +  0, val.x);
      Convert.packF(b, woff +  4, val.y);
      update(8);
    }

    /**
     * Scales each part by 32768 and rounds with Math.round (halves up) before the short cast, so
     * 0.25 becomes 8192; each item takes 4 bytes.
     */
    public void wrCFI(CoreCommon.CxFloat val)
    {
      Convert.packI(b, woff +  0, (short)Math.round(val.x * 32768));
      Convert.packI(b, woff +  2, (short)Math.round(val.y * 32768));
      update(4);
    }

    /**
     * Writes n complex values in order through wrCFI.
     */
    public void wrCFIA(CoreCommon.CxFloat[] val, int n)
    {
      for (int i=0; i<n; i++)
        wrCFI(val[i]);
    }

    /**
     * Reads complex float elements 0 to n-1 from val and writes each one as a complex short.
     */
    public void wrCFIx(Value val, int n)
    {
      if (cxt == null) cxt = new CoreCommon.CxFloat();
      for (int i=0; i<n; i++)
      {
        val.getCF(i, cxt);
        wrCFI(cxt);
      }
    }

    /**
     * The scale is 32768 shifted left by shf, so shf 1 gives 65536 and 0.25 is written as 16384.
     * Unlike setCFIS2, there is no branch for a negative shf.
     */
    public void wrCFIS(CoreCommon.CxFloat val, int shf)
    {
      int scl = 32768 << shf;
      Convert.packI(b, woff +  0, (short)Math.round(val.x * scl));
      Convert.packI(b, woff +  2, (short)Math.round(val.y * scl));
      update(4);
    }

    /**
     * Writes n values in order through wrCFIS, all with the same shift.
     */
    public void wrCFISA(CoreCommon.CxFloat[] val, int shf, int n)
    {
      for (int i=0; i<n; i++)
        wrCFIS(val[i], shf);
    }

    /**
     * 8-bit parts scaled by 128, so 0.5 becomes 64; each item takes two bytes.
     */
    public void wrCFB(CoreCommon.CxFloat val)
    {
      Convert.packB(b, woff +  0, (byte)Math.round(val.x * 128));
      Convert.packB(b, woff +  1, (byte)Math.round(val.y * 128));
      update(2);
    }

    public void wrCFBA(CoreCommon.CxFloat[] val, int n)
    {
      for (int i=0; i<n; i++)
        wrCFB(val[i]);
    }

    /**
     * Writes x and y as two floats, committing 8 bytes.
     */
    public void wrCFxy(float x, float y)
    {
      Convert.packF(b, woff +  0, x);
      Convert.packF(b, woff +  4, y);
      update(8);
    }

    public void setC(int chn_in) { chn = chn_in; }
    public void setrBPE(int chn_in) { }
    /**
     * Reads the 32-bit word ioff bytes past the write offset, wrapped with mask, without moving
     * any offset. On the native path CoreNative is asked instead.
     */
    public int  xgetL(int ioff)
    {
      if (useNative) 
        return CoreNative.xgetL(handle, ioff);
      else 
        return Convert.unpackL(b,(woff + ioff) & mask);
    }
    /**
     * On a native stream the word goes to CoreNative; otherwise this is an ordinary wrL.
     */
    public void xwrL(int x)
    {
      if (useNative) 
        CoreNative.xwrL(handle, x);
      else
        wrL(x);
    }

    /**
     * Turns tracing on every cnt bytes read and restarts the count; 0 turns it off.
     */
    public void setDebug(int cnt) { dbgmod = cnt; dbgcnt = 0; }

    // Handle declaration:
    public static final String handleArgs     = "b:wok,b:wen,b:BWP:wsel,b:BW:wbus,b:rok,b:ren,b:BWP:rsel,b:BW:rbus";
    public static final String handleMethod_rd    = "$ren=T,x=2,%1_wen==xn,%1_wbus==$rbus,o=2";
    public static final String handleMethod_wr    = "x=0,$wen=T,%1_ren==$wen,$wbus==%1_rbus";

    @Override
    public String toString()
    {
      return "Stream len=" + len + " woff=" + woff + " wok=" + wok +
             " roff=" + roff + " rok=" + rok;
    }
  }

  // Model a buffer
  public static class Buffer extends Stream
  {
    /**
     * Same ring as Stream. The added methods read and write at offsets relative to roff and woff
     * without moving them, and rnxt/wnxt then commit the bytes consumed or produced.
     */
    public Buffer(int size, int IBW, int OBW, boolean useNative_in) 
    {
      super(size, IBW, OBW, useNative_in);
    }

    /**
     * Sets both element sizes, then update(0) recomputes rok and wok from the unchanged rper and
     * wper.
     */
    public void setBPE(int n_in)
    {
      rbpe = n_in; wbpe = n_in; update(0);
    }

    /**
     * Copies val.len bytes starting ioff past roff. Neither the offsets nor the count change, and
     * the block is not wrapped.
     */
    public void   rd(int ioff, Value val)
    {
      System.arraycopy(b, roff + ioff, val.buf, 0, val.len);
    }

    /**
     * Mirror of rd: writes val.len bytes starting ioff past woff, without wrapping or committing.
     */
    public void   wr(int ioff, Value val)
    {
      System.arraycopy(val.buf, 0, b, woff + ioff, val.len);
    }

    /**
     * Offsets wrap through mask, so in a 1024-byte buffer with roff 1020, getB(8) reads byte 4.
     * Only the start index is wrapped, so a multi-byte item must start at least its size before
     * the end of b.
     */
    public byte    getB(int ioff) { return Convert.unpackB(b,(roff + ioff) & mask);    }
    public void    setB(int ioff, byte val) {        Convert.packB(b,(woff + ioff) & mask, val); }
    public int    getL(int ioff)              { return Convert.unpackL(b,(roff + ioff) & mask);      }
    public void   setL(int ioff, int val) {        Convert.packL(b,(woff + ioff) & mask, val);                 }
    public float   getF(int ioff)              { return Convert.unpackF(b,(roff + ioff) & mask);      }
    public void   setF(int ioff, float val) {        Convert.packF(b,(woff + ioff) & mask, val);         }
    public long   getX(int ioff)              { return Convert.unpackX(b,(roff + ioff) & mask);      }
    public void   setX(int ioff, long val) {        Convert.packX(b,(woff + ioff) & mask, val);         }
    /**
     * rokLen and wokLen set the byte thresholds behind rok and wok; the flags change at the next
     * update.
     */
    public void   rokLen(int len_in) {        rper = len_in;  }
    public void   wokLen(int len_in)              {        wper = len_in;  }

    /**
     * Commits n bytes consumed or produced after random-access work, moving roff or woff and
     * adjusting bib.
     */
    public void   rnxt(int n) { update(-n); }
    public void   wnxt(int n) { update(n); }

    @Override
    public String toString()
    {
      return "Buffer len=" + len + " woff=" + woff + " wok=" + wok +
             " roff=" + roff + " rok=" + rok;
    }
  }

  // Model a simple stream buffer
  public static class Queue
  {
    /**
     * Slots of bpe bytes each. Every read or write moves exactly one slot, whatever the size of
     * the value.
     */
    public  int     len;
    public  int     roff;
    public  int     woff;
    /**
     * shft is the log2 of bpe rounded up, used to turn byte distances into slot counts.
     */
    public  int     bpe;
    public  int     shft;
    public  int     mask;
    /**
     * Thresholds in slots: writes are allowed while the count is at most afull, and reads are
     * allowed once it exceeds aempty.
     */
    public  int     afull;
    public  int     aempty;
    public  boolean wok;
    public  boolean rok;
    public  byte[]  b;

    /**
     * bw is in bits. With bw 64 and size 16: bpe 8, len 128, mask 127 and shft 3. The mask wraps
     * correctly only when len is a power of two. The queue starts empty, with rok false and wok
     * true.
     */
    public Queue(int size, int bw, int AFULL, int AEMPTY)
    {
      bpe   = bw / 8;
      len   = size * bpe;
      mask  = len - 1;
      // The loop finds the smallest shft with 1 << shft >= bpe, so bpe 4 gives 2 and bpe 8 gives
      // 3.
      shft  = 0;
      while ((1 << shft) < (bpe)) ++shft;
      roff  = 0;
      woff  = 0;
      rok   = false;
      wok   = true;
      afull = AFULL;
      aempty = AEMPTY;
      b     = new byte[len];
    }

    /**
     * A positive rw advances woff by one slot, a negative one advances roff, and 0 only recomputes
     * the flags. The slot count is the masked byte distance shifted down, so woff 24 and roff 8
     * with bpe 8 give 2. When woff meets roff the count reads 0, whether the queue is empty or has
     * wrapped all the way round.
     */
    public void update(int rw)
    {
      if (rw > 0) woff = (woff + bpe) & mask;
      if (rw < 0) roff = (roff + bpe) & mask;
      int nin = (((woff - roff) & mask) >> shft);
      wok = (nin <= afull);
      rok = (nin >  aempty);
    }

    public boolean rok()
    {
      return rok;
    }

    public boolean wok()
    {
      return wok;
    }

    /**
     * Copies exactly bpe bytes from v.buf, regardless of v.len.
     */
    public void wr(Value v)
    {
      System.arraycopy(v.buf, 0, b, woff, bpe);
      update(+1);
    }

    /**
     * A 2-byte short fills the first two bytes of its slot; the rest of the slot keeps whatever
     * was there before.
     */
    public void wrI(short v)
    {
      Convert.packI(b, woff, v);
      update(+1);
    }

    public void wrL(int v)
    {
      Convert.packL(b, woff, v);
      update(+1);
    }

    public void wrF(float v)
    {
      Convert.packF(b, woff, v);
      update(+1);
    }

    public void wrD(double v)
    {
      Convert.packD(b, woff, v);
      update(+1);
    }

    /**
     * The two floats take 8 bytes, so bpe must be at least 8 for them to stay within one slot.
     */
    public void wrCF(CxFloat v)
    {
      Convert.packF(b, woff, v.x);
      Convert.packF(b, woff+4, v.y);
      update(+1);
    }

    /**
     * Copies one slot into v.buf, which must hold bpe bytes.
     */
    public void rd(Value v)
    {
      System.arraycopy(b, roff, v.buf, 0, bpe);
      update(-1);
    }

    public short rdI()
    {
      short v = Convert.unpackI(b, roff);
      update(-1);
      return v;
    }

    public int rdL()
    {
      int v = Convert.unpackL(b, roff);
      update(-1);
      return v;
    }

    public float rdF()
    {
      float v = Convert.unpackF(b, roff);
      update(-1);
      return v;
    }

    public double rdD()
    {
      double v = Convert.unpackD(b, roff);
      update(-1);
      return v;
    }

    public void rdCF(CxFloat v)
    {
      v.x = Convert.unpackF(b, roff);
      v.y = Convert.unpackF(b, roff+4);
      update(-1);
    }

    // Handle declaration:
    public static final String handleArgs          = "o:wok,i:wen,i:BPW:wbus,o:rok,i:ren,o:BPW:rbus";
    public static final String handleAuto          = "rd=o,rdI,rdL,rdF,rdD,rdCF=o,rok,wr=i,wrI=i,wrL=i,wrF=i,wrD=i,wrCF=i,wok";
    public static final String handleMethod_wr     = "x=0,$wen==T,$wbus==%1_rbus";
    public static final String handleMethod_wrI    = "x=0,$wen==T,$wbus==%1";
    public static final String handleMethod_wrL    = "x=0,$wen==T,$wbus==%1";
    public static final String handleMethod_wrF    = "x=0,$wen==T,$wbus==%1";
    public static final String handleMethod_wrD    = "x=0,$wen==T,$wbus==%1";
    public static final String handleMethod_wrCF   = "x=0,$wen==T,$wbus==%1";
    public static final String handleMethod_rd     = "$ren==T,x=0,%1_wen=T,%1_wbus==$rbus,o=0";
    public static final String handleMethod_rdI    = "$ren==T,x=0,%0==$rbus,o=0";
    public static final String handleMethod_rdL    = "$ren==T,x=0,%0==$rbus,o=0";
    public static final String handleMethod_rdF    = "$ren==T,x=0,%0==$rbus,o=0";
    public static final String handleMethod_rdD    = "$ren==T,x=0,%0==$rbus,o=0";
    public static final String handleMethod_rdCF   = "$ren==T,x=0,%1==$rbus,o=0";
    public static final String handleMethod_wok    = "x=0,%0==$wok,o=0";
    public static final String handleMethod_rok    = "x=0,%0==$rok,o=0";

    @Override
    public String toString()
    {
      return "Queue len=" + len + " woff=" + woff + " wok=" + wok +
             " roff=" + roff + " rok=" + rok;
    }
  }

  // Class to provide a simple RAM model, byte array.
  // Read-write port A, read-only port B
  public static class Ram
  {
    /**
     * Flat byte array of 2^OL bytes. WA and WB are the port widths shown by toString and take no
     * part in addressing.
     */
    public byte[] b;
    public int    WA;
    public int    WB;
    public int    OL; // order length
    private int   AL; // address length
    private int   ML; // mask length
    private int   len;

    /**
     * An orderLength of 10 gives a 1024-byte array and address mask 1023.
     */
    public Ram(int orderLength, int widthA, int widthB)
    {
      OL = orderLength;
      AL = 1 << OL;
      ML = AL - 1;
      WA = widthA;
      WB = widthB;
      len = 1 << OL;
      b = new byte[len];
    }

    /**
     * These block copies use off as given, unmasked and unwrapped, unlike the typed accessors
     * below.
     */
    public void rd(int off, Value val) { System.arraycopy(b, off, val.buf, 0, val.len); }
    public void wr(int off, Value val) { System.arraycopy(val.buf, 0, b, off, val.len); }

    /**
     * Addresses wrap through the mask, so with OL 10, rdB(1030) reads byte 6. Only the start is
     * wrapped, so a multi-byte item must start at least its size before the end of the array.
     */
    public byte  rdB(int off)          { off &= ML; return b[off];                }
    public short rdI(int off)          { off &= ML; return Convert.unpackI(b, off);  }
    public int   rdL(int off)          { off &= ML; return Convert.unpackL(b, off);  }
    public float rdF(int off)          { off &= ML; return Convert.unpackF(b, off);  }

    /**
     * Only the low 8 bits of val are stored.
     */
    public void  wrB(int off, int val) { off &= ML; b[off] = (byte)val;           }
    public void  wrI(int off, short val){ off &= ML; Convert.packI(b, off, val);    }
    public void  wrL(int off, int val) { off &= ML; Convert.packL(b, off, val);    }
    public void  wrF(int off, float val) { off &= ML; Convert.packF(b, off, val);    }

    // Handle declarations:
    public static final String handleArgs      = "i:wr,c:32:wdma,i:#1:wadr,i:#2:wbus,NL2,i:rd,d:32:rdma,i:#1:radr,o:#3:rbus,o:8:rbusb";
    public static final String handleAuto      = "rd=io,wr=ii,rdB=i,wrB=ii,rdI=i,wrI=ii,rdL=i,wrL=ii,rdF=i,wrF=ii,wrX=ii";
    public static final String handleMethod_wr = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rd = "$rd=T,$radr=%1,x=2,%2=$rbus,o=3";

    public static final String handleMethod_wrB = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rdB = "$rd=T,$radr=%1,x=2,%0=$rbusb,o=3";

    public static final String handleMethod_wrI = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rdI = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";

    public static final String handleMethod_wrL = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rdL = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";

    public static final String handleMethod_wrF = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rdF = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";

    public static final String handleMethod_wrX = "$wr=T,$wadr=%1,$wbus=%2,x=1,$wr=T,$wadr=%1+4,$wbus=%2>>32";

    @Override
    public String toString()
    {
      return "Ram len=" + (1 << OL) + " widthA=" + WA + " widthB=" + WB;
    }
  }

  // Class to provide a chanellized RAM model, byte array.
  // Read-write port A, read-only port B
  public static class RamRWC
  {
    /**
     * 2^OC banks of 2^OL bytes in one array. The current channel picks the bank, and the byte
     * index is (chn << OL) | off.
     */
    public byte[] b;
    public int    WA;
    public int    WB;
    public int    OL; // order length
    public int    OC; // order channel
    private int   AL; // address length
    private int   AC; // address channel
    private int   ML; // mask length
    private int   MC; // mask channel
    private int   chn;
    private int   len;

    public RamRWC(int orderLength, int widthA, int widthB, int orderChannel)
    {
      WA = widthA;
      WB = widthB;
      OL = orderLength;
      AL = 1 << OL;
      ML = AL - 1;
      OC = orderChannel;
      AC = 1 << OC;
      MC = AC - 1;
      // With OL 8 and OC 2 the array is 1024 bytes, and channel 3, offset 5 is byte 773.
      len = 1 << (OL + OC);
      b = new byte[len];
      chn = 0;
    }

    /**
     * chn is stored as given, not masked with MC, so it must stay below 2^OC to index inside b.
     */
    public void setC(int chn_in) { chn = chn_in; }
    /**
     * off is used unmasked here. It must be below 2^OL, or its high bits merge into the channel
     * bits of the index.
     */
    public void rd(int off, Value val) { System.arraycopy(b, (chn << OL) | off, val.buf, 0, val.len); }
    public void wr(int off, Value val) { System.arraycopy(val.buf, 0, b, (chn << OL) | off, val.len); }

    /**
     * off is masked to the bank size first, so these accessors wrap within the current bank.
     */
    public byte  rdB(int off)          { off &= ML; return b[(chn << OL) | off];                }
    public float rdF(int off)          { off &= ML; return Convert.unpackF(b, (chn << OL) | off);  }

    public void  wrB(int off, int val) { off &= ML; b[(chn << OL) | off] = (byte)val;           }
    public void  wrF(int off, float val) { off &= ML; Convert.packF(b, (chn << OL) | off, val);    }

    // Handle declarations:
    public static final String handleArgs      = "i:wr,c:32:wdma,i:#4:wchn,i:#1:wadr,i:#2:wbus,NL2,i:rd,d:32:rdma,i:#4:rchn,i:#1:radr,o:#3:rbus,o:8:rbusb";
    public static final String handleAuto      = "rd=io,wr=ii,rdB=i,wrF=ii,rdB=i,wrF=ii,setC=i";
    public static final String handleMethod_setC   = "x=0,$rchn=%1,$wchn=%1";
    public static final String handleMethod_wr = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rd = "$rd=T,$radr=%1,x=2,%2=$rbus,o=3";

    public static final String handleMethod_wrB = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rdB = "$rd=T,$radr=%1,x=2,%0=$rbusb,o=3";

    public static final String handleMethod_wrF = "x=0,$wr=T,$wadr=%1,$wbus=%2";
    public static final String handleMethod_rdF = "$rd=T,$radr=%1,x=2,%0=$rbus,o=3";

    @Override
    public String toString()
    {
      // Reports the bank size and the number of banks.
      return "Ram len=" + (1 << OL) + " chn=" + (1 << OC);
    }
  }

  // Class to provide a simple DMA model, byte array.
  public static class Dma
  {
    /**
     * Flag bits for setFlags. ba2bs tests them in the order SWP2, C16T12, C12T16 and applies only
     * the first one that is set.
     */
    public static int SWP2    = 1;
    public static int SWP4    = 2;
    public static int C12T16  = 4;
    public static int C16T12  = 8;
    public int        flags;
    /**
     * The widths are accepted and ignored.
     */
    public Dma(int AW, int BW) {  }

    public void setFlags(int flags_in) { flags = flags_in; }

    public static void sync() {  }

    public static void addReader(Object o) { }

    // Swapping a two-byte alignment is assumed:
    private void ba2ba(byte[] bi, int offi, int leni,
                       byte[] bo, int offo, int leno, int len)
    {
      // Copies len bytes between two rings, splitting wherever either side would run past its end
      // and masking both offsets on each pass, so both lengths must be powers of two. With leni
      // 16, offi 12, leno 32, offo 30 and len 8, the passes copy 2, 2 and 4 bytes. No offsets or
      // counts on either side are updated here.
      int maski = leni - 1;
      int masko = leno - 1;
      boolean swap = (flags & SWP2) != 0;

      while (len > 0)
      {
        int ido = len;

        offi &= maski;
        offo &= masko;
        if (offi + ido > leni) ido = leni - offi;
        if (offo + ido > leno) ido = leno - offo;

        System.arraycopy(bi, offi, bo, offo, ido);
        // Each chunk's byte pairs are swapped right after it is copied, ido >> 1 pairs per chunk.
        if (swap) Convert.swap2(bo, offo, ido>>1);

        offi += ido;
        offo += ido;
        len  -= ido;
      }
    }

    // Swapping a two-byte alignment is assumed:
    private void ba2bs(byte[] bi, int offi, int leni,
                       byte[] bo, int offo, int leno, int len, Stream so)
    {
      int maski = leni - 1;
      int masko = leno - 1;
      // Offsets are masked at the start and after each step. Within one pair or group the later
      // bytes are indexed without masking, so a group must not straddle a ring end.
      offi &= maski;
      offo &= masko;

      // 2-char swapping:
      if ((flags & SWP2) != 0)
      {
        // Each output pair receives the input pair in reverse order.
        for (int i=0; i<len; i+=2)
        {
          bo[offo+0] = bi[offi+1];
          bo[offo+1] = bi[offi+0];
          offi += 2; offi &= maski;
          offo += 2; offo &= masko;
        }
      }

      // Convert 16-bit buffer to 12-bit buffer:
      else if ((flags & C16T12) != 0)
      {
        byte b0, b1, b2;
        // Each 4 input bytes become 3 output bytes. out0 puts the low nibble of b1 above the high
        // nibble of b0, out1 puts the high nibble of b2 above the high nibble of b1, and out2
        // copies the fourth byte. Input 3A 5C 7E 11 gives C3 75 11, and the low nibbles of b0 and
        // b2 are dropped. The masks remove the sign extension from the byte shifts.
        for (int i=0; i<len; i+=4)
        {
          b0 = bi[offi + 0];
          b1 = bi[offi + 1];
          b2 = bi[offi + 2];

          bo[offo++] = (byte)(((b1 <<  4) & 0xF0) | ((b0 >>  4) & 0x0F)); offo &= masko;
          bo[offo++] = (byte)((b2 & 0xF0) | ((b1 >>  4) & 0x0F));         offo &= masko;
          bo[offo++] = bi[offi + 3];                                     offo &= masko;

          offi += 4; offi &= maski;
        }

        // len becomes the output byte count that update commits, so 8 input bytes give 6.
        len = (len / 4) * 3;
      }

      // Convert 12-bit buffer to 16-bit buffer:
      else if ((flags & C12T16) != 0)
      {
        byte b0, b1, b2;
        // Each 3 input bytes become 4: b0 shifted up a nibble, then the low nibble of b1 above the
        // high nibble of b0, then the high nibble of b1, then b2 unchanged. Input 3A 5C 7E gives
        // A0 C3 50 7E. offo is masked only after all four bytes, so an output group must not cross
        // the end.
        for (int i=0; i<len; i+=3)
        {
          b0 = bi[offi]; offi++; offi &= maski;
          b1 = bi[offi]; offi++; offi &= maski;
          b2 = bi[offi]; offi++; offi &= maski;
          bo[offo] = (byte)(b0 << 4);                                             offo++;
          bo[offo] = (byte)(((b1 << 4)  & 0xF0) | ((b0 >>  4) & 0x0F));          offo++;
          bo[offo] = (byte)(b1 & 0xF0);                                          offo++;
          bo[offo] = b2;                                                         offo++;
          offo &= masko;
        }

        // 12 input bytes commit 16.
        len = (len / 3) * 4;
      }

      // Simple transfer:
      else
      {
        // Plain byte copy that wraps both offsets after every byte.
        for (int i=0; i<len; i++)
        {
          bo[offo++] = bi[offi++];
          offi &= maski;
          offo &= masko;
        }
      }

      // Commits len bytes to the stream's write side; the swap and plain modes keep len unchanged.
      so.update(len);
    }

    /**
     * Copies len bytes from ri's current bank, wrapping within the bank: with AL 256, off 250 and
     * len 10, 6 bytes come from 250 to 255 and 4 from the bank start. The Buffer is written at
     * woff plus boff without wrapping, and its offsets and count do not move.
     */
    public void r2b(RamRWC ri, int off, Buffer bo, int boff, int len)
    {
      off &= ri.ML;
      int xlen = (off + len) - ri.AL;
      if (xlen > 0) len -= xlen; else xlen = 0;
      System.arraycopy(ri.b, (ri.chn << ri.OL) | off, bo.b, bo.woff + boff, len);
      if (xlen > 0)
        System.arraycopy(ri.b, ri.chn << ri.OL, bo.b, bo.woff + boff + len, xlen);
    }

    /**
     * Mirror of r2b: reads the Buffer at roff plus boff and writes into ro's current bank with the
     * same wrap.
     */
    public void b2r(Buffer bi, int boff, RamRWC ro, int off, int len)
    {
      off &= ro.ML;
      int xlen = (off + len) - ro.AL;
      if (xlen > 0) len -= xlen; else xlen = 0;
      System.arraycopy(bi.b, bi.roff + boff, ro.b, (ro.chn << ro.OL) | off, len);
      if (xlen > 0)
        System.arraycopy(bi.b, bi.roff + boff + len, ro.b, ro.chn << ro.OL, xlen);
    }

    /**
     * Uses the whole array length as the ring, so wrapping runs across banks rather than inside
     * one; offi and offo are not masked before joining the channel bits.
     */
    public void r2r(RamRWC ri, int offi, RamRWC ro, int offo, int len)
    {
      ba2ba(ri.b, (ri.chn << ri.OL) | offi, ri.len, ro.b, (ro.chn << ro.OL) | offo, ro.len, len);
    }

    /**
     * Reads from bi's roff and writes at bo's woff, with both treated as rings; no offsets are
     * committed.
     */
    public void b2b(Buffer bi, int boffi, Buffer bo, int boffo, int len)
    {
      ba2ba(bi.b, bi.roff + boffi, bi.len, bo.b, bo.woff + boffo, bo.len, len);
    }

    /**
     * The copy that applies the 12/16-bit conversions and commits the bytes to the stream through
     * update. Writing starts at so.woff.
     */
    public void b2s(Buffer bi, int boffi, Stream so, int soffo, int len)
    {
      ba2bs(bi.b, bi.roff + boffi, bi.len, so.b, so.woff, so.len, len, so);
    }

    /**
     * Goes through ba2ba, so SWP2 is the only flag with an effect, and the stream's woff and bib
     * keep their values.
     */
    public void r2s(RamRWC ri, int offi, Stream so, int soffo, int len)
    {
      ba2ba(ri.b, (ri.chn << ri.OL) | offi, ri.len, so.b, so.woff, so.len, len);
    }

    // Handle declaration:
    public static final String handleArgs          = "i:start,i:#1:cnt,s:8:flags,o:shrd,o:busy,NL2,i:rok,i:#1:radr,i:#2:rbus,d:32:rdma,NL2,i:wok,i:#1:wadr,o:#2:wbus,o:32:wdma";
    public static final String handleAuto          = "r2r=iioii,r2b=iioii,b2r=iioii,b2b=iioii,b2s=iioii,r2s=iioii,addReader=i,sync=,setFlags=i";
    public static final String handleMethod_r2r    = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_rdma==$rdma,$rbus=%1_rbus,$wok=%3_wok,%3_wdma=$wdma,%3_wbus=$wbus,a=$busy";
    public static final String handleMethod_r2b    = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_rdma==$rdma,$rbus=%1_rbus,$wok=%3_wok,%3_dma=$wdma,%3_bus=$wbus,a=$busy";
    public static final String handleMethod_b2r    = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_dma==$rdma,$rbus=%1_bus,$wok=%3_wok,%3_wdma=$wdma,%3_wbus=$wbus,a=$busy";
    public static final String handleMethod_b2b    = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_dma==$rdma,$rbus=%1_bus,$wok=%3_wok,%3_dma=$wdma,%3_bus=$wbus,a=$busy";
    public static final String handleMethod_b2s    = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_dma==$rdma,$rbus=%1_bus,$wok=%3_wok,%3_wen=$wdma[31],%3_wbus=$wbus,a=$busy";
    public static final String handleMethod_r2s    = "$start=T,$radr=%2,$wadr=%4,$cnt=%5,x=0,$rok=%1_rok,%1_rdma==$rdma,$rbus=%1_rbus,$wok=%3_wok,%3_wen=$wdma[31],%3_wbus=$wbus,a=$busy";
    public static final String handleMethod_addReader    = "$shrd==%1_rd";
    public static final String handleMethod_sync   = "s=1,a=$busy";
    public static final String handleMethod_setFlags = "$flags=%1";
  }

  // Provide a delay line of fixed size.
  public static class DelayLine
  {
    /**
     * n + 1 slots, with data[n] the newest and data[0] the value returned.
     */
    double[] data;
    int      n;

    public DelayLine(int size)
    {
      n    = size;
      data = new double[n+1];
      System.out.println("New DelayLine size=" + n);
    }

    /**
     * Shifts every slot down by one and stores d last, so the result is the input from n calls
     * earlier, or 0.0 before that. With size 2, loading a, b, c returns 0, 0 and a; size 0 returns
     * d at once. Each call makes n moves.
     */
    public double load(double d)
    {
      for (int i=0; i<n; i++)
        data[i] = data[i+1];
      data[n] = d;
      return data[0];
    }
  }

  // Model a Viterbi decoder
  public static class Viterbi
  {
    // Placeholder decode: returns the input with bit 3 set:
    public int process(int bi, int pflg, int vflg) { return 8 | bi; }

    // Handle declaration:
    public static final String handleArgs          = "noinit,i:load,i:uint8:bi,i:uint4:pflg,i:uint8:vflg,o:uint4:bo";
    public static final String handleAuto          = "process=iii";
    public static final String handleMethod_process= "$load==T,$bi==%1,$pflg==%2,$vflg==%3,x=0,%0=$bo,o=1";
  }

  // Input buffer interface:
  public static interface BufferI
  {
    // Handle declaration:
    public static final String handleArgs = "o:rok,i:rd,d:32:dma,i:nxt,i:AW:adr,o:AW:len,o:BW:bus,o:8:busb";
    /**
     * Holds only string constants, so implementing it adds no methods or behaviour.
     */
    public static final String handleAuto = "rd=io,rnxt=i,getX=i,getF=i,getL=i,getB=i,setC=i,rptr=i,setBPE=i,rokLen=i";

    public static final String handleMethod_rd = "$rd=T,$adr=%1,x=2,%2.bus=$bus,o=3";
    public static final String handleMethod_rnxt = "$nxt=T,$adr=%1";

    public static final String handleMethod_getX = "$rd=T,$adr=%1,x=2,%0=$bus,o=3";
    public static final String handleMethod_getL = "$rd=T,$adr=%1,x=2,%0=$bus,o=3";
    public static final String handleMethod_getF = "$rd=T,$adr=%1,x=2,%0=$bus,o=3";

    public static final String handleMethod_getB = "$rd=T,$adr=%1,x=2,%0=$busb,o=3";

    public static final String handleMethod_setC = "x=0,$sel=%1";

    public static final String handleMethod_setBPE = "$nxt=F,$adr=%1";
    public static final String handleMethod_rokLen = "$len=%1";
  }

  // Output buffer interface:
  public static interface BufferO
  {
    // Handle declaration:
    public static final String handleArgs = "o:wok,i:wr,c:32:dma,i:nxt,i:AW:adr,o:AW:len,i:BW:bus";
    /**
     * Output counterpart of BufferI, likewise constants only.
     */
    public static final String handleAuto = "wr=ii,wnxt=i,setX=ii,setF=ii,setL=ii,setB=ii,setC=i,wptr=i,setBPE=i,wokLen=i";
    public static final String handleMethod_wr = "x=0,$wr=T,$adr=%1,$bus=%2.bus";
    public static final String handleMethod_wnxt = "$nxt=T,$adr=%1";

    public static final String handleMethod_setX = "x=0,$wr=T,$adr=%1,$bus=%2";
    public static final String handleMethod_setF = "x=0,$wr=T,$adr=%1,$bus=%2";
    public static final String handleMethod_setL = "x=0,$wr=T,$adr=%1,$bus=%2";
    public static final String handleMethod_setB = "x=0,$wr=T,$adr=%1,$bus=%2";

    public static final String handleMethod_setC = "x=0,$sel=%1";

    public static final String handleMethod_setBPE = "$nxt=F,$adr=%1";
    public static final String  handleMethod_wokLen = "$len=%1";
  }

  // Input streaming interface:
  public static interface ValueI
  {
    // Handle declaration:
    public static final String handleAuto = "getCF=io";

    public static final String handleMethod_getCF = "$ren=T,$roff=%1,x=1,%0=$rbus,o=1";
  }

  // Output streaming interface:
  public static interface ValueO
  {
    // Handle declaration:
    public static final String handleAuto = "setCF=ii,setCFxy=iii";

    public static final String handleMethod_setCF = "$wen=T,$woff=%1,$wbus=%2,x=0,o=1";
    public static final String handleMethod_setCFxy = "$wen=T,$woff=%1,$wbus=muxf(%2,%3),x=0,o=1";
  }

  // Input/Output streaming interface:
  public static interface ValueIF
  {
    // Handle declaration:
    public static final String handleMethod_getCF = "$.ren=T,$.roff=%1,x=1,%0=$.rbus,o=1";
    public static final String handleMethod_setCF = "$.wen=T,$.woff=%1,$.wbus=%2,x=0,o=1";
    public static final String handleMethod_setCFxy = "$.wen=T,$.woff=%1,$.wbus=muxf(%2,%3),x=0,o=1";
  }

  // Input streaming interface:
  public static interface StreamI
  {
    // Handle declaration:
    public static final String handleArgs = "o:rok,i:ren,o:BWP:rsel,o:BW:rbus";
    public static final String handleAuto = "rd=o,rdx=oi,rdCI=o,rdCF=o,rdCIF=o,rdCIFA=oi,rdCIFx=oi,rdBits=i,rdB=,rdL=,rdF=,getC=";
    public static final String handleMethod_rd = "$ren=T,x=2,%1_wen==xn,%1_wbus==$rbus,o=2";
    public static final String handleMethod_rdx = "$ren=T,x=2,%1_wen==xn,%1_wbus==$rbus,o=2";

    public static final String handleMethod_rdCI = "$ren=T,x=2,%1=$rbus,o=3";
    public static final String handleMethod_rdCF = "$ren=T,x=2,%1=$rbus,o=3";
    public static final String handleMethod_rdCIF = "$ren=T,x=2,%1=CI2CF($rbus),o=3";
    public static final String handleMethod_rdCIFA = "$ren=T,x=2,t=CIB2CFA_task(%2)($rbus,%1),o=3";
    public static final String handleMethod_rdCIFx = "$ren=T,x=2,t=CIB2CFx_task(%2)($rbus,%1_wbus),o=3";

    public static final String handleMethod_rdBits = "$ren=T,$bits=%1,x=2,%0=$rbus,o=3";

    public static final String handleMethod_rdB = "$ren=T,x=2,%0=$rbus,o=3";
    public static final String handleMethod_rdI = "$ren=T,x=2,%0=$rbus,o=3";
    public static final String handleMethod_rdL = "$ren=T,x=2,%0=$rbus,o=3";
    public static final String handleMethod_rdF = "$ren=T,x=2,%0=$rbus,o=3";

    public static final String handleMethod_getC = "x=0,%0=$rsel";
  }

  // Output streaming interface:
  public static interface StreamO
  {
    // Handle declaration:
    public static final String handleArgs = "o:wok,i:wen,i:BWP:wsel,i:BW:wbus";
    public static final String handleAuto = "wr=i,wrx=ii,wrCI=i,wrCF=i,wrCFx=ii,wrCFxy=ii,wrCFB=i,wrCFBA=ii,wrCFI=i,wrCFIA=ii,wrCFIAX=iii,wrCFIx=ii,wrCFIS=ii,wrCFISA=iii,wrBits=ii,wrB=i,wrL=i,wrX=i,wrF=i,setC=i";
    public static final String handleMethod_wr     = "x=0,$wen=T,%1_ren==$wen,$wbus==%1_rbus";
    public static final String handleMethod_wrx = "x=0,$wen=%2,%1_ren==$wen,$wbus==%1_rbus";
    public static final String handleMethod_wrCI   = "x=0,$wen=T,$wbus=%1";
    public static final String handleMethod_wrCF   = "x=0,$wen=T,$wbus=%1";
    public static final String handleMethod_wrCFx = "x=0,$wen=%2,$wbus=%1";
    public static final String handleMethod_wrCFB  = "x=0,$wen=T,$wbus=CF2CB(%1)";
    public static final String handleMethod_wrCFBA = "x=0,$wen=T,t=CFA2CBB_task(%2)(%1,$wbus)";
    public static final String handleMethod_wrCFI  = "x=0,$wen=T,$wbus=CF2CI(%1)";
    public static final String handleMethod_wrCFIA = "x=0,$wen=T,t=CFA2CIB_task(%2)(%1,$wbus)";
    public static final String handleMethod_wrCFIAX = "x=0,$wen=T,t=CFA2CIB_task(%2,%3)(%1,$wbus)";
    public static final String handleMethod_wrCFIx = "x=0,$wen=T,t=CFx2CIB_task(%2)(%1_rbus,$wbus)";
    public static final String handleMethod_wrCFIS = "x=0,$wen=T,$wbus=CF2CIS(%1,%2)";
    public static final String handleMethod_wrCFISA= "x=0,$wen=T,t=CFA2CIBS_task(%3)(%1,%2,$wbus)";
    public static final String handleMethod_wrCFxy = "x=0,$wen=T,$wbus=muxf(%1,%2)";
    public static final String handleMethod_wrBits = "x=0,$wen=T,$bits=%1,$wbus=%2";
    public static final String handleMethod_wrB    = "x=0,$wen=T,$wbus=%1";
    public static final String handleMethod_wrI    = "x=0,$wen=T,$wbus=%1";
    public static final String handleMethod_wrL    = "x=0,$wen=T,$wbus=%1";
    public static final String handleMethod_wrF    = "x=0,$wen=T,$wbus=%1";
    public static final String handleMethod_wrX    = "x=0,$wen=T,$wbus=%1";
    public static final String handleMethod_setC   = "x=0,$wsel=%1";
  }

  // Complex tap buffer variant with multiple input buses:
  public static class CxTapBuf_XP extends CxTapBuf
  {
    /**
     * nps is accepted and dropped. The behaviour is CxTapBuf's; only handleArgs differs.
     */
    public CxTapBuf_XP(int ord, int iw, int ow, int dly, int nps) { super(ord, iw, ow, dly); }

    // Handle declaration:
    public static final String handleArgs = "noinit,i:4:stride,i:load,i:CxFptx:wbus[#5],i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3]";
  }

  // Signed Long (int) data vector containing N elements, 2^ord:
  public static class VectorSL
  {
    /**
     * N is the capacity 2^ord, n the active window length and m the index read by getMid.
     */
    int    N;
    int    n;
    int    m;
    public int    data[];

    /**
     * n starts at full capacity, but m stays 0 until setLength is called, so until then getMid
     * returns the newest sample.
     */
    public VectorSL(int ord)
    {
      N     = 1 << ord;
      n     = N;
      data  = new int[N];
    }

    /**
     * n takes imin(len, N) and m is half of n rounded down, so n 5 gives m 2. The message prints
     * only when len exceeds N.
     */
    public void setLength(int len)
    {
      n = imin(len, N);
      m = n >> 1;
      if (len > N)  System.out.println("Vector limited from " + len + " to " + n + " taps");
    }

    /**
     * Shifts the first n entries up one, dropping data[n-1], and puts v at data[0], newest first.
     * Entries from n upward are left alone, and with n 0 or 1 only data[0] changes.
     */
    public void load(int v)
    {
      for (int i=n-1; i>0; i--) data[i] = data[i-1];
      data[0]  = v;
    }

    /**
     * Scans the first n entries starting from data[0], so with n 0 it returns data[0].
     */
    public int getMin()
    {
      int v = data[0];
      for (int i=1; i<n; i++)
        if (data[i] < v) v = data[i];
      return v;
    }

    public int getMax()
    {
      int v = data[0];
      for (int i=1; i<n; i++)
        if (data[i] > v) v = data[i];
      return v;
    }

    /**
     * Returns the sample at the window's middle position, loaded m calls before the newest; it is
     * not a median of the values.
     */
    public int getMid()
    {
      return data[m];
    }

    public String toString()
    {
      return "VectorSL N=" + N;
    }

    // Handle declaration:
    public static final String handleArgs = "noinit,i:load,i:int32:vbus,i:domin,o:int32:omin,i:domax,o:int32:omax,i:domid,o:int32:omid";
    public static final String handleAuto = "load=i,getMin=,getMax=,getMid=";
    public static final String handleMethod_load   = "$load==T,$vbus==%1";
    public static final String handleMethod_min    = "domin==T,x=0,%0=$omin,o=3";
    public static final String handleMethod_max    = "domax==T,x=0,%0=$omax,o=3";
    public static final String handleMethod_mid    = "domid==T,x=0,%0=$omid,o=3";
  }

  // Float real 2-dimensional data ROM of N x M entries, 2^oN x 2^oM:
  public static class RomF2D
  {
    /**
     * N by M table in one array, with n varying fastest.
     */
    int    N;
    int    M;
    public float[] data;

    public RomF2D(int oN, int oM, int ow)
    {
      N    = 1 << oN;
      M    = 1 << oM;
      // Two spare entries beyond N * M.
      data = new float[N*M + 2];
    }

    /**
     * The index is n + m * N, checked only by the array bounds: with N 8, set(3, 2, d) fills entry
     * 19.
     */
    public void set(int n, int m, float d)
    {
      data[n + m * N] = d;
    }

    /**
     * Same indexing as set.
     */
    public float get(int n, int m)
    {
      return data[n + m * N];
    }

    public String toString()
    {
      return "RomF2D N=" + N + " M=" + M;
    }

    // Handle declaration:
    public static final String handleArgs = "sets,noinit,i:ren,i:#1:rN,i:#2:rM[#3],o:fptx:rbus[#3]";
    public static final String handleAuto = "get=ii,set=iii";
    public static final String handleMethod_get    = "$ren==T,$rN==%1,$rM[IX]==%2,x=0,%0==$rbus[IX],o=1";
  }

  // Float real 2-dimensional data ROM of N x M entries, 2^oN x 2^oM, interpolate in N.
  public static class RomF2Di
  {
    int    N;
    int    M;
    /**
     * N * M - 1, used to wrap the table index in getrN; this works as a wrap because N and M are
     * powers of two.
     */
    int    mask;
    public float[] data;

    public RomF2Di(int oN, int oM, int ow)
    {
      N    = 1 << oN;
      M    = 1 << oM;
      mask = N * M - 1;
      // The two spare entries let getrN read mn + 1 when mn is the last masked index.
      data = new float[N*M + 2];
    }

    public void set(int n, int m, float d)
    {
      data[n + m * N] = d;
    }

    /**
     * n is a fraction of the row length: nN = n * N, its integer part picks the entry in row m,
     * and the fraction weights the next entry. With N 8, n 0.3 and m 1: nN 2.4, n0 2, mn 10, p
     * 0.4, giving d0 + 0.4 * (d1 - d0). At n0 = N - 1 the next entry is the first of row m + 1,
     * not a wrap inside row m.
     */
    public float getrN(float n, int m)
    {
      float nN = n * N;
      int   n0 = (int)nN;
      int   mn = (n0 + m * N) & mask;
      float p  = nN - n0;
      float d0 = data[mn],
            d1 = data[mn + 1];

      return d0 + (d1 - d0) * p;
    }

    public String toString()
    {
      return "RomF2Di N=" + N + " M=" + M;
    }

    // Handle declaration:
    public static final String handleArgs = "sets,noinit,i:renr,i:fptx:rNr,i:#1:rN,i:#2:rM[#3],o:fptx:rbus[#3]";
    public static final String handleAuto = "getrN=ii,getrN_NP=iii,set=iii";
    public static final String handleMethod_getrN  = "$renr==T,$rNr==%1,$rM[IX]==%2,x=1,%0==$rbus[IX],o=2";
    public static final String handleMethod_getrN_NP= "$renr==T,$rNr[%3]==%1,$rM[IX]==%2,x=1,%0==$rbus[%3][IX],o=2";
  }

  // Interpolating ROM variant with multiple read ports:
  public static class RomF2Di_NP extends RomF2Di
  {
    /**
     * nps and nla are dropped; only handleArgs differs from RomF2Di.
     */
    public RomF2Di_NP(int oN, int oM, int ow, int nps, int nla) { super(oN, oM, ow); }

    // Handle declaration:
    public static final String handleArgs = "sets,noinit,i:renr,i:fptx:rNr[#4],i:#1:rN,i:#2:rM[#3],o:fptx:rbus[#4][#3]";
  }

  // Float real data shift register taps, size 2^ord, initially 2^ord taps:
  public static class TapBuf
  {
    /**
     * N is the capacity 2^ord and n the number of taps in use; data[0] holds the newest value.
     */
    int    N;
    int    n;
    public float[] data;

    /**
     * The size comes from ord alone, and the window starts at full length.
     */
    public TapBuf(int ord, int iw, int ow, int dly)
    {
      N    = 1 << ord;
      n    = N;
      data = new float[N];
    }

    /**
     * n takes imin(len, N); the message prints when len exceeds N.
     */
    public void setLength(int len)
    {
      n = imin(len, N);
      if (len > N)  System.out.println("TapBuffer limited from " + len + " to " + n + " taps");
    }

    /**
     * Shifts the n active taps one place toward the end, dropping the oldest, and stores v at
     * index 0.
     */
    public void load(float v)
    {
      for (int i=n-1; i>0; i--) data[i] = data[i-1];
      data[0]  = v;
    }

    // Shift in nv values at once:
    public void loadA(float[] v, int nv)
    {
      // Shifts the window by nv, then places v[0] at nv - 1 and v[nv - 1] at 0, the same result as
      // calling load for each value in order. With data a b c d and v x y, the result is y x a b.
      // This holds for nv up to n; the second loop writes indexes up to nv - 1 even past n.
      for (int i=n-1; i>=nv; i--) data[i] = data[i-nv];
      for (int i=nv-1, j=0; i>=0; i--, j++) data[i] = v[j];
    }

    /**
     * Any index below N can be read, including taps beyond the active window.
     */
    public float get(int i)
    {
      return data[i];
    }

    public String toString()
    {
      return "TapBufSF N=" + N;
    }

    // Handle declaration:
    public static final String handleArgs = "noinit,i:load,i:fptx:wbus,i:ren[#3],i:#1:radr[#3],o:fptx:rbus[#3]";
    public static final String handleAuto = "load=i,loadA=ii,get=i";
    public static final String handleMethod_load  = "$load==T,$wbus==%1";
    public static final String handleMethod_loadA = "$load==T,$wbus==%1";
    public static final String handleMethod_get   = "$ren[IX]==T,$radr[IX]==%1,x=0,%0=$rbus[IX],o=1";
  }

  // Complex float data shift register taps, size 2^ord, initially 2^ord taps:
  public static class CxTapBuf
  {
    /**
     * Complex taps held as separate real and imaginary arrays that shift together; index 0 is the
     * newest.
     */
    int    N;
    int    n;
    public float[] datax;
    public float[] datay;

    public CxTapBuf(int ord, int iw, int ow, int dly)
    {
      N    = 1 << ord;
      n    = N;
      datax = new float[N];
      datay = new float[N];
    }

    /**
     * n takes imin(len, N); the message prints when len exceeds N.
     */
    public void setLength(int len)
    {
      n = imin(len, N);
      if (len > N)  System.out.println("CxTapBuffer limited from " + len + " to " + n + " taps");
    }

    public void setStride(int len)
    {
      if (len > N)  System.out.println("CxTapBuffer stride limited from " + len + " to " + N + " taps");
    }

    /**
     * Same shift as TapBuf.load, applied to both arrays.
     */
    public void load(CxFloat v)
    {
      for (int i=n-1; i>0; i--)
      {
        datax[i] = datax[i-1];
        datay[i] = datay[i-1];
      }

      datax[0]  = v.x;
      datay[0]  = v.y;
    }

    // Shift in nv values at once:
    public void loadA(CxFloat[] v, int nv)
    {
      // Same ordering as TapBuf.loadA: the last array entry becomes tap 0.
      for (int i=n-1; i>=nv; i--)
      {
        datax[i] = datax[i-nv];
        datay[i] = datay[i-nv];
      }

      for (int i=nv-1, j=0; i>=0; i--, j++)
      {
        datax[i] = v[j].x;
        datay[i] = v[j].y;
      }
    }

    /**
     * Copies tap i into cf; the index is checked only by the array bounds.
     */
    public void get(int i, CxFloat cf) { cf.x = datax[i]; cf.y = datay[i]; }

    // Read a tap offset by the integer part of ifps:
    public void getrN(float ifps, int i, CxFloat cf)
    {
      // Index 0 always reads the newest tap, and any other index is moved back by the truncated
      // ifps. With ifps 2.7 and i 5, tap 3 is read. A nonzero i must be at least the offset, or
      // the index goes negative and the read throws.
      int off = (int)ifps;
      if (i > 0) i -= off;
      cf.x = datax[i];
      cf.y = datay[i];
    }

    public void set(int i, CxFloat cf) { datax[i]   = cf.x;    datay[i]   = cf.y;   }
    public void setxy(int i, float x, float y) { datax[i]   = x;    datay[i]   = y;   }

    /**
     * Prints the first n taps and their real and imaginary sums on one line.
     */
    public void print()
    {
      float sumx=0, sumy=0;

      System.out.print("Taps ");
      for (int i=0; i<n; i++)
      {
        System.out.printf("(%7.3f,%6.3f) ", datax[i], datay[i]);
        sumx += datax[i];
        sumy += datay[i];
      }

      System.out.printf(" [%d] (%7.3f,%6.3f)\n", n, sumx, sumy);
    }

    /**
     * Sums the first n taps into v, real and imaginary parts separately, in float.
     */
    public void getSum(CxFloat v)
    {
      float sumx=0, sumy=0;
      for (int i=0; i<n; i++)
      {
        sumx += datax[i];
        sumy += datay[i];
      }
      v.x = sumx;
      v.y = sumy;
    }

    public String toString()
    {
      return "TapBufCF N=" + N;
    }

    // Handle declaration:
    public static final String handleArgs = "noinit,i:4:stride,i:load,i:CxFptx:wbus,i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3]";
    public static final String handleAuto = "load=i,loadA=ii,get=io,get_vs=ioi,getrN_NPO=iioi,set=ii,setxy=iii";

    public static final String handleMethod_load  = "$load==T,$wbus==%1";
    public static final String handleMethod_loadA = "$load==T,$wbus==%1";
    public static final String handleMethod_get   = "$stride==#2,$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";
    public static final String handleMethod_get_vs= "$stride==%3,$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";

    public static final String handleMethod_getrN_NPO = "$ren[%4][IX]==T,$radr[%4][IX]==%2,$fps[%4]==%1,x=0,%3=$rbus[%4][IX],o=1";
  }

  // Complex tap buffer variant with multiple input buses:
  public static class CxTapBuf_NP extends CxTapBuf
  {
    /**
     * nps is accepted and dropped; only handleArgs differs.
     */
    public CxTapBuf_NP(int ord, int iw, int ow, int dly, int nps) { super(ord, iw, ow, dly); }

    // Handle declaration:
    public static final String handleArgs = "noinit,i:4:stride,i:load,i:CxFptx:wbus[#5],i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3]";
  }

  // Complex tap buffer variant with multiple offset read ports:
  public static class CxTapBuf_NPO extends CxTapBuf
  {
    /**
     * nps is accepted and dropped; only handleArgs differs.
     */
    public CxTapBuf_NPO(int ord, int iw, int ow, int dly, int nps) { super(ord, iw, ow, dly); }

    // Handle declaration:
    public static final String handleArgs = "noinit,i:load,i:CxFptx:wbus,i:fptx:fps[#5],i:ren[#5][#3],i:#1:radr[#5][#3],o:CxFptx:rbus[#5][#3]";
  }

  // Float real data buffer of N samples, 2^ord
  public static class StatBuf
  {
    /**
     * Float counterpart of VectorSL with the same window rules, so m stays 0 until setLength is
     * called.
     */
    int    N;
    int    n;
    int    m;
    public float[] data;

    public StatBuf(int ord)
    {
      N     = 1 << ord;
      n     = N;
      data  = new float[N];
    }

    public void setLength(int len)
    {
      // n takes imin(len, N) and m is n >> 1, so n 5 gives m 2.
      n = imin(len, N);
      m = n >> 1;
      if (len > N)  System.out.println("Vector limited from " + len + " to " + n + " taps");
    }

    /**
     * Shifts the first n entries up one and puts v at index 0, newest first.
     */
    public void load(float v)
    {
      for (int i=n-1; i>0; i--) data[i] = data[i-1];
      data[0]  = v;
    }

    /**
     * The sample at the middle position of the window, not a median.
     */
    public float getMid()
    {
      return data[m];
    }

    /**
     * Scans the first n entries starting from data[0], so with n 0 it returns data[0].
     */
    public float getMin()
    {
      float v = data[0];
      for (int i=1; i<n; i++)
        if (data[i] < v) v = data[i];
      return v;
    }

    public float getMax()
    {
      float v = data[0];
      for (int i=1; i<n; i++)
        if (data[i] > v) v = data[i];
      return v;
    }

    public String toString()
    {
      return "StatBuf N=" + N;
    }

    // Handle declaration:
    public static final String handleArgs    = "sets,noinit,i:load,i:fptx:vbus,i:domid,o:fptx:omid,i:domin,o:fptx:omin,i:domax,o:fptx:omax";
    public static final String handleAuto = "load=i,getMid=,getMin=,getMax=";
    public static final String handleMethod_load   = "$load==T,$vbus==%1,o=1";
    public static final String handleMethod_getMid = "$domid==T,x=0,%0=$omid,o=1";
    public static final String handleMethod_getMin = "$domin==T,x=0,%0=$omin,o=4";
    public static final String handleMethod_getMax = "$domax==T,x=0,%0=$omax,o=4";
  }

  // Float real data buffer of N samples, 2^ord
  public static class RamBuf
  {
    /**
     * N is the capacity 2^ord; n starts at 0 and is set only by setLength.
     */
    int     N;
    int     n;
    boolean rdOnly;
    public float[] data;

    public RamBuf(int ord, int iw, int ow)
    {
      N    = 1 << ord;
      data = new float[N];
    }

    public void setLength(int len)
    {
      n = imin(len, N);
      if (len > N)  System.out.println("RamBuffer limited from " + len + " to " + n + " taps");
    }

    public void setRdOnly(boolean ro) { rdOnly = ro; }
    /**
     * Direct indexing with no masking or window check.
     */
    public void set(int i, float x) { data[i] = x; }
    public float get(int i) { return data[i]; }

    public String toString()
    {
      return "RamBuf N=" + N;
    }

    // Handle declaration:
    public static final String handleArgs    = "sets,noinit,i:wen[#3],i:#1:wadr[#3],i:fptx:wbus[#2],i:ren[#3],i:#1:radr[#3],o:fptx:rbus[#3],i:rdonly";
    public static final String handleAuto = "set=ii,get=i";
    public static final String handleMethod_set    = "$wen[IX]==T,$wadr[IX]==%1,wbus[IX]==%2";
    public static final String handleMethod_get   = "$ren[IX]==T,$radr[IX]==%1,x=0,%0=$rbus[IX],o=1";

    public static final String handleMethod_setRdOnly = "x=0,$rdonly=%1";
  }

  // Complex float data buffer of N samples, 2^ord
  public static class CxRamBuf
  {
    /**
     * df is opened by the first dump and reused by later ones.
     */
    int     N;
    int     n;
    boolean rdOnly;
    DataFile df;
    public float[] datax;
    public float[] datay;

    /**
     * n starts at 0, so print, getSum and dump cover no samples until setLength is called.
     */
    public CxRamBuf(int ord, int iw, int ow)
    {
      N     = 1 << ord;
      datax = new float[N];
      datay = new float[N];
    }

    public void setLength(int len)
    {
      n = imin(len, N);
      if (len > N)  System.out.println("RamBuffer limited from " + len + " to " + n + " taps");
    }

    public void setRdOnly(boolean ro) { rdOnly = ro; }

    public void get(int i, CxFloat cf) { cf.x = datax[i]; cf.y = datay[i]; }
    public void set(int i, CxFloat cf) { datax[i]   = cf.x;    datay[i]   = cf.y;   }
    public void setxy(int i, float x, float y) { datax[i]   = x;    datay[i]   = y;   }

    public void print()
    {
      float sumx=0, sumy=0;

      System.out.print("Taps ");
      for (int i=0; i<n; i++)
      {
        System.out.printf("(%7.3f,%6.3f) ", datax[i], datay[i]);
        sumx += datax[i];
        sumy += datay[i];
      }

      System.out.printf(" [%d] (%7.3f,%6.3f)\n", n, sumx, sumy);
    }

    public void getSum(CxFloat v)
    {
      float sumx=0, sumy=0;
      for (int i=0; i<n; i++)
      {
        sumx += datax[i];
        sumy += datay[i];
      }
      v.x = sumx;
      v.y = sumy;
    }

    /**
     * The output file is created and opened only on the first call, using the n of that moment as
     * frame size; fname matters only then. Every call appends the first n samples as 8-byte
     * complex floats, x then y, and flushes.
     */
    public void dump(String fname)
    {
      if (df == null)
      {
        df = new DataFile(null, fname, "1000", "CF", 0, 128.0, null);
        df.setFS(n);
        df.setXUnits(1);
        df.setYUnits(1);
        df.open(2);
      }

      // Holds one sample for each write call.
      byte[] buffer = new byte[8];
      for (int i=0; i<n; i++)
      {
        Convert.packF(buffer, 0, datax[i]);
        Convert.packF(buffer, 4, datay[i]);
        df.write(buffer, 0, 8);
      }

      df.flush();
    }

    public String toString()
    {
      return "RamBufCF N=" + N;
    }

    // Handle declaration:
    public static final String handleArgs    = "sets,noinit,i:wen[#3],i:#1:wadr[#3],i:CxFptx:wbus[#2],i:ren[#3],i:#1:radr[#3],o:CxFptx:rbus[#3],i:rdonly";
    public static final String handleAuto = "set=ii,get=io,setxy=iii,setRdOnly=i,setLength=i";
    public static final String handleMethod_set    = "$wen[IX]==T,$wadr[IX]==%1,$wbus[IX]==%2";
    public static final String handleMethod_get   = "$ren[IX]==T,$radr[IX]==%1,x=0,%2=$rbus[IX],o=1";

    public static final String handleMethod_setRdOnly = "x=0,$rdonly==%1";
  }

  // Default processing hook; returns -1:
  public int process(Stream si, Stream so)
  {
    return -1;
  }
}
