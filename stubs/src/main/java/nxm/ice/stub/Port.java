package nxm.ice.stub;

// Stands in for the port fields of nxm.ice.lib.IceJVM (saddr/sdata bus, maddr/mdata memory,
// ioadr/ioctl block mover) and IceJVM.getObjectAt with the struct fields behind it. CardLoader
// turns each access of them in a firmware image into a call here; each CardLoader defines its own
// Port, whose card is that loader's Card.

public class Port {
	public static Card card;

	public static int getsaddr() { return card.saddr(); }
	public static void setsaddr(int v) { card.saddr(v); }
	public static int getsdata() { return card.sdata(); }
	public static void setsdata(int v) { card.sdata(v); }
	public static int getmaddr() { return card.maddr(); }
	public static void setmaddr(int v) { card.maddr(v); }
	public static int getmdata() { return card.mdata(); }
	public static void setmdata(int v) { card.mdata(v); }
	public static int getioadr() { return card.ioadr(); }
	public static void setioadr(int v) { card.ioadr(v); }
	public static int getioctl() { return card.ioctl(); }
	public static void setioctl(int v) { card.ioctl(v); }

	/** getObjectAt(addr) followed by a cast to c. */
	public static Object obj(int addr, Class<?> c) { return card.struct(addr, c); }
	/** Read of the int field at byte offset off of a struct. */
	public static int gf(Object o, int off) { return card.field(o, off); }
	/** Write of the int field at byte offset off of a struct. */
	public static void pf(Object o, int v, int off) { card.field(o, v, off); }
}
