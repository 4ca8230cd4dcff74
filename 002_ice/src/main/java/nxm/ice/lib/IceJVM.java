/*
 * Low-level access helpers that subclasses share through six static fields: an access first stores
 * an address in saddr or maddr, then reads or writes sdata or mdata, and block transfers load
 * ioadr and then set ioctl. Within each helper the address must be written before the data is
 * touched, since that write selects the word moved. The class also has a busy-wait delay, a
 * software signed division and the native getObjectAt, which returns the structure object at a
 * fixed address.
 */
package nxm.ice.lib;

public class IceJVM implements IceHW
{
    public static  int saddr, sdata;
    public static  int maddr, mdata;
    public static  int ioadr, ioctl;

    static              void run(){}

    // busy-wait delay
    protected static void udelay(int len)
    {
	for(int i = 0; i < len; i++)
	{
	    for(int j = 0; j < 16; j++) {}
	}
    }

    static final int rmax = 64;
    static final int wmax = 64;

    static void main()
    {
	run();
    }

    /**
     * Shift-subtract division on the magnitudes, truncating toward zero; e.g. -7/2: num 7 gives
     * i=4, the bits 0,1,1,1 build quot 3, and the sign flips it to -3. With num 0 the first loop
     * leaves i at 0, so 0 is returned.
     */
    static int _idiv(int num, int denom)
    {
	boolean neg = num < 0;
	
	if(num < 0) num = -num;
	if(denom < 0)
	{
	    denom= -denom;
	    neg = !neg;
	}
    
	int acc = num;
	int quot = 0;
	int i = 0;
	
	while(acc != 0)
	{
	    acc >>= 4;
	    i += 4;
	}
	
	while((i--) > 0)
	{
	    acc <<= 1;
	    acc += (num & (1 << i)) >> i;
	    quot <<= 1;
	    if(acc >= denom)
	    {
		acc -= denom;
		quot++ ;
	    }
	}
    
	return neg ? -quot : quot;
    }

    static void stubs()
    {
	int num = 0;
	int denom = 0;
	_idiv(num, denom);
    }

    protected static void awBus(int addr, int data)
    {
	saddr = addr;
	saddr = addr;
	sdata = data;
    }

    protected static void aBus(int addr)
    {
	saddr = addr;
    }

    protected static void wBus(int data)
    {
	sdata = data;
    }

    protected static int rBus()
    {
	return sdata;
    }

    protected static int arBus(int addr)
    {
	saddr = addr;
	saddr = addr;
	saddr = addr;
	saddr = addr;
	return sdata;
    }

    /**
     * Reads sdata again until two consecutive values match, so a value that changes during the
     * read is not returned.
     */
    protected static int arBusSync(int addr)
    {
	saddr = addr;
	saddr = addr;
	int data = sdata;
	int datal;
    
	do
	{
	    datal = data;
	    data = sdata;
	}
	while(data != datal);
	
	return data;
    
    }

    protected static void awMem(int addr, int data)
    {
	maddr = addr;
	mdata = data;
    }

    protected static int arMem(int addr)
    {
	maddr = addr;
	return mdata;
    }

    protected static int arMemSync(int addr)
    {
	maddr = addr;
	int data = mdata;
	int datal;
	
	do {
	    datal = data;
	    // maddr is written again before every repeat read, while arBusSync sets saddr only once.
	    maddr = addr;
	    data = mdata;
    	}
	while(data != datal);
    
	return data;
    }

    static void busr(int addr, int madr, int size)
    {
	saddr = addr;
	maddr = madr;

	for(int i = 0; i < size; i++)
	{
	    mdata = sdata;
	}
    }

    static void busw(int addr, int madr, int size)
    {
	saddr = addr;
	maddr = madr;

	for(int i = 0; i < size; i++)
	{
	    sdata = mdata;
	}
    }

    static void busrwm(int addr, int madr, int size)
    {
	saddr = addr;
	maddr = madr;

	// The first two words at madr hold the target address and the value to write; maddr is then
	// reset so each pass stores its readback from addr at madr.
	int waddr = mdata;
	int wdata = mdata;
	maddr = madr;

	for(int i = 0; i < size; i++)
	{
	    saddr = waddr;
	    saddr = waddr;
	    sdata = wdata;
	    udelay(10);
	    saddr = addr;
	    udelay(10);
	    mdata = sdata;
	}
    }

    static void memr(int addr, int madr, int size)
    {
	// Addresses with bits above the low 20 go through ioctl in chunks of rmax bytes after size is
	// turned from words into bytes; e.g. 40 words = 160 bytes gives two 0x10040 requests, then
	// 0x10000|32. Other addresses are copied word by word, with both pointers advancing by 4.
	if((addr & ~0xffffF) > 0)
	{
	    size <<= 2;
	    while(size > rmax)
	    {

		maddr = madr;
		ioadr = addr;
		ioctl = 0x10040;
		madr += rmax;
		addr += rmax;
		size -= rmax;
	    }
	    maddr = madr;
	    ioadr = addr;
	    ioctl = 0x10000 | size;
	}
	else
	{
	    for(int i = 0; i < size; i++)
	    {
		maddr = addr;
		int data = mdata;
		addr += 4;
		maddr = madr;
		mdata = data;
		madr += 4;
	    }
	}
    }

    static void memw(int addr, int madr, int size)
    {
	if((addr & ~0xffffF) > 0)
	{
	    size <<= 2;
	    while(size > wmax)
	    {
		maddr = madr;
		ioadr = addr;
		ioctl = 0x20040;
		madr += wmax;
		addr += wmax;
		size -= wmax;
	    }
	    maddr = madr;
	    ioadr = addr;
	    ioctl = 0x20000 | size;
	}
	else
	{
	    for(int i = 0; i < size; i++)
	    {
		maddr = madr;
		int data = mdata;
		madr += 4;
		maddr = addr;
		mdata = data;
		addr += 4;
	    }
	}
    }

    static void memi(int madr, int size)
    {
	for(int i = 0; i < size; i++)
	{
	    maddr = madr;
	    ioadr = mdata;
	    ioctl = 0x20004;
	    madr += 4;
	    udelay(50);
	}
    }

    static void memz(int madr, int size)
    {
	maddr = madr;
	for(int i = 0; i < size; i++)
	{
	    mdata = 0;
	}
    }

    public static native Object getObjectAt(int addr);
}
