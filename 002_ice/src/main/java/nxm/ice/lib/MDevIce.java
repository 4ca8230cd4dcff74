package nxm.ice.lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nxm.sys.lib.Args;
import nxm.sys.lib.Convert;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;

/**
 * The project's card driver class: resolves a device alias into a config string and drives the
 * natives of DevIce (library "DevIce", loaded here since nothing else loads it).
 */
public class MDevIce extends DevIce {

   private String alias;

   /** Device handle without alias (open it with open(devn,chan)). */
   public MDevIce() { tryLoad(); }

   /** Device for an alias value (e.g. "ICEPIC8,DEVNO=0,OPORT=MODULE1" or "PIC1AUTO"). */
   public MDevIce(Args MA, String alias) { this.alias=alias; tryLoad(); }

   /** Device for a config string (e.g. "ICERAM,DEVNO=0,IOM=NONE,PM=NONE"). */
   public MDevIce(Midas M, String alias) { this.alias=alias; tryLoad(); }

   /**
    * Catching Throwable also covers a missing native library (UnsatisfiedLinkError); false then
    * means no natives.
    */
   private static boolean tryLoad() {
      try { return load(); } catch (Throwable e) { return false; }
   }

   /**
    * Expands an alias into a config string: "PIC<n>[type]" gives "ICEPIC<type|AUTO>,DEVNO=<n-1>"
    * (so the default "PIC1AUTO" is card 1); other names are kept. Fields after the first comma
    * are kept as given.
    */
   public static String getConfig(Args MA, String alias) {
      if (alias == null) return "";
      alias=alias.trim();
      int i=alias.indexOf(',');
      String head=(i<0)? alias : alias.substring(0,i), rest=(i<0)? "" : alias.substring(i);
      String h=head.toUpperCase();
      // j starts after "PIC" and stops at the first non-digit.
      int j=3;
      while (j < h.length() && Character.isDigit(h.charAt(j))) j++;
      // At least one digit is needed, e.g. "pic2,OPORT=A" gives "ICEPICAUTO,DEVNO=1,OPORT=A";
      // "PICX" is not expanded.
      if (h.startsWith("PIC") && j > 3) {
         String type=h.substring(j);
         return "ICEPIC"+(type.length()==0? "AUTO" : type)+",DEVNO="+(Integer.parseInt(h.substring(3,j))-1)+rest;
      }
      // The head is returned upper-cased; the fields after the comma keep their case.
      return h+rest;
   }

   /** Resolves the alias and opens the device; >0 on success, <=0 on failure. */
   public int open() {
      return open(getConfig(null,alias),0);
   }

   /** Native open, after loading the library; -1 when the library is absent. */
   public int open(String devn, int chan) {
      // The library load is retried here, so a device made before it was available can still open.
      if (!tryLoad()) return -1;
      return super.open(devn,chan);
   }

   /** Native close; -1 when the library is absent. */
   public int close() {
      return useNative? super.close() : -1;
   }

   /** Sets a time key (9 = TC offset) from whole and fractional seconds. */
   public int setKeyD(int chan, int key, double wsec, double fsec) {
      return setKeyD(chan,key,wsec,fsec,0.0);
   }

   /** Same, plus the sample position where the time applies. */
   public int setKeyD(int chan, int key, double wsec, double fsec, double pos) {
      // Three little-endian doubles: whole seconds, fractional seconds, sample position.
      ByteBuffer b=ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
      b.putDouble(wsec).putDouble(fsec).putDouble(pos);
      return setKey(chan,key,b.array(),24);
   }

   /** Applies a key table "{KEY=val,...}" to a channel (names through name2key); returns the table. */
   public Object setKeyTable(int chan, String table) {
      Table t=new Table(table);
      for (Table.Iterator ti=t.iterator(); ti.getNext();) {
         int key=name2key(ti.key);
         // Names that name2key does not know (key <= 0) are skipped.
         if (key <= 0) continue;
         if (getKeyType(key) == 'D') setKeyD(chan,key,Convert.o2d(ti.value));
         else setKeyL(chan,key,Convert.o2l(ti.value));
      }
      return t;
   }

   /**
    * Maps the data of a file (size*dbpe bytes): a RamDisk-backed file gives a copy of its map,
    * any other file a DMA buffer of that size. Null on failure.
    */
   public DmaMap mapFile(DataFile df) {
      // Byte count from elements * bytes per element, as a long.
      long bytes=(long)(df.getSize()*df.dbpe);
      if (df.io instanceof RamDiskResource) {
         DmaMap rm=((RamDiskResource)df.io).map;
         if (rm == null) return null;
         DmaMap map=getMap();
         // A copy, so changing bytes and vbytes here leaves the RAM disk's own map unchanged.
         rm.copyTo(map);
         map.devn=rm.devn;
         map.paged=rm.paged;
         // Never more than the RAM disk holds.
         map.bytes=Math.min(bytes,rm.bytes);
         map.vbytes=0;
         return map;
      }
      if (!tryLoad()) return null;
      DmaMap map=mapMem(long2phys(bytes));
      if (map != null) map.bytes=bytes;
      return map;
   }
}
