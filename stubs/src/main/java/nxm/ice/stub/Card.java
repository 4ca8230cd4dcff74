package nxm.ice.stub;

// Stands in for the card that the firmware images (nxm.ice.lib.Ice*) run on: its memory, its bus
// registers (mailbox and MCSR, route register, command FIFOs, plain registers), the host DMA engine,
// the block mover behind ioadr/ioctl and one module output port. The images reach it through Port
// (the redirected IceJVM port fields); the host side (the examples) uses the public methods.

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

public class Card {
	/** Thrown from a port access once the card is stopped; it ends the image's thread. */
	public static class Halt extends Error {
		Halt() { super("card stopped", null, false, false); }
	}

	public static final int HBT = 0xFD00FFFC, MSG = 0xFD000000;
	public static final int MCSR = 0x2000048, MBX = 0x2000060, REPLY = 0x2000070;
	public static final int HHI = 0x2000044, HLO = 0x2000058, HCNT = 0x200005C;
	public static final int ROUTE = 0x1008000, RSET = 0x1008008, RCLR = 0x100800C, DSCO1 = 0xFD803F48;

	private final Map<Integer,int[]> mem = new HashMap<>();
	private final Map<Long,int[]> host = new HashMap<>();
	private final Map<Integer,Integer> busIn = new HashMap<>(), busOut = new HashMap<>();
	private final Map<Integer,ArrayDeque<Integer>> queues = new HashMap<>();
	private final Map<Integer,List<Integer>> watches = new HashMap<>();
	private final Map<Integer,IntConsumer> hooks = new HashMap<>();
	private final ArrayDeque<Integer> cmd = new ArrayDeque<>(), inbound = new ArrayDeque<>(), outbound = new ArrayDeque<>();
	private final Map<String,Object> structs = new HashMap<>();
	private final IdentityHashMap<Object,Integer> structAt = new IdentityHashMap<>();
	private final List<Thread> threads = new ArrayList<>();
	private final CardLoader loader = new CardLoader(this);
	private int cfSlots = -1, cfSniff = -1, cfXfer = -1, route;
	private boolean mbxPending, armed;
	private List<String> trace;
	private int saddr, maddr, ioadr, ioctl;
	private volatile boolean stopped;
	// module output port: ring (byte address, words), write-back word, enable bit, words per poll
	private int pRing, pWords, pWb, pEnb, pStep, lastRead;
	private long pLoaded, pPlayed;
	private final List<Integer> received = new ArrayList<>();

	// ---- the processor's side (called through Port) ----

	private void check() { if (stopped) throw new Halt(); }
	public synchronized int saddr() { check(); return saddr; }
	public synchronized void saddr(int v) { check(); saddr = v; if (trace != null) trace.add(String.format("a%x", v)); }
	public synchronized int sdata() { check(); return busRead(saddr); }
	public synchronized void sdata(int v) { check(); busWrite(saddr, v); }
	public synchronized int maddr() { check(); return maddr; }
	public synchronized void maddr(int v) { check(); maddr = v; }
	public synchronized int mdata() {
		check();
		// the port moves on when the image polls its write-back word (a re-read to sync does not count)
		if (maddr == pWb && lastRead != pWb && (route & pEnb) != 0) play(pStep);
		lastRead = maddr;
		int v = mem(maddr);
		maddr += 4;
		return v;
	}
	public synchronized void mdata(int v) { check(); memWrite(maddr, v); maddr += 4; }
	public synchronized int ioadr() { check(); return ioadr; }
	public synchronized void ioadr(int v) { check(); ioadr = v; }
	public synchronized int ioctl() { check(); return ioctl; }
	public synchronized void ioctl(int v) { check(); ioctl = v; move(v); }

	/** getObjectAt: the struct of class c that lies in memory at a; its int fields are memory words. */
	public synchronized Object struct(int a, Class<?> c) {
		check();
		return structs.computeIfAbsent(a + ":" + c.getName(), k -> {
			try {
				Constructor<?> m = c.getDeclaredConstructor();
				m.setAccessible(true);
				Object o = m.newInstance();
				structAt.put(o, a);
				return o;
			} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
		});
	}
	public synchronized int field(Object o, int off) { check(); return mem(structAt.get(o) + off); }
	public synchronized void field(Object o, int v, int off) { check(); memWrite(structAt.get(o) + off, v); }

	private void memWrite(int a, int v) {
		mem(a, v);
		IntConsumer h = hooks.get(a);
		if (h != null) h.accept(v);
	}

	private int out(int a) { Integer v = busOut.get(a); return v == null ? 0 : v; }

	private int busRead(int a) {
		ArrayDeque<Integer> q = queues.get(a);
		if (q != null && !q.isEmpty()) return q.poll();
		if (a == cfSlots) return cmd.size();
		if (a == cfSniff) return cmd.isEmpty() ? 0 : cmd.peek();
		if (a == cfXfer) return cmd.isEmpty() ? 0 : cmd.poll();
		// the engine finishes at once, so the busy bit 0x10 never reads back
		if (a == MCSR) return (out(a) & ~0x10) | (mbxPending ? 0x10000 : 0);
		if (a == MBX) mbxPending = false;
		if (a == ROUTE) return route;
		Integer v = busIn.get(a);
		return v != null ? v : out(a);
	}

	private void busWrite(int a, int v) {
		if (trace != null) trace.add(String.format("w%x=%x", a, v));
		List<Integer> w = watches.get(a);
		if (w != null) w.add(v);
		busOut.put(a, v);
		if (a == HCNT) armed = true;
		else if (a == MCSR && (v & 0x10) != 0 && armed) { armed = false; hostDma((v & 0x20) != 0); }
		else if (a == ROUTE) route = 0;
		else if (a == RCLR) route &= ~v;
		else if (a == RSET) {
			route |= v;
			// channel 1 out: what the host engine brought in goes to the ring at the descriptor
			if ((v & 0x20000) != 0 && mem(DSCO1 + 4) != 0) {
				int c = mem(DSCO1) & ~0x1f;
				pLoaded += inbound.size();
				while (!inbound.isEmpty()) { memWrite(c, inbound.poll()); c += 4; }
			}
			// transfer bits (upper half) complete at once; port enables (lower half) stay
			route &= ~(v & 0xffff0000);
		}
	}

	/** Host DMA engine: address 0x2000044:0x2000058, bytes 0x200005C; MCSR bit 0x20 = card to host. */
	private void hostDma(boolean toHost) {
		long a = (long) out(HHI) << 32 | (out(HLO) & 0xffffffffL);
		int n = out(HCNT) >> 2;
		if (toHost) {
			for (int i = 0; i < n && !outbound.isEmpty(); i++, a += 4) host(a, outbound.poll());
			outbound.clear();
		} else {
			inbound.clear();
			for (int i = 0; i < n; i++, a += 4) inbound.add(host(a));
		}
	}

	/** Block mover: ioctl 0x1nnnn reads nnnn bytes from ioadr (or what the host engine brought in) to maddr, 0x2nnnn writes them out. */
	private void move(int v) {
		int n = (v & 0xffff) >> 2, op = v >>> 16;
		for (int i = 0; i < n; i++, maddr += 4) {
			if (op == 1) memWrite(maddr, inbound.isEmpty() ? mem(ioadr + 4 * i) : inbound.poll());
			else if (op == 2) { int d = mem(maddr); memWrite(ioadr + 4 * i, d); outbound.add(d); }
		}
	}

	private void play(long n) {
		for (n = Math.min(n, pLoaded - pPlayed); n > 0; n--, pPlayed++)
			received.add(mem(pRing + 4 * (int) (pPlayed % pWords)));
		mem(pWb, pRing + 4 * (int) (pPlayed % pWords));
	}

	// ---- the host's side ----

	public synchronized int mem(int a) { int[] p = mem.get(a >>> 14); return p == null ? 0 : p[(a >>> 2) & 0xfff]; }
	public synchronized void mem(int a, int v) { mem.computeIfAbsent(a >>> 14, k -> new int[4096])[(a >>> 2) & 0xfff] = v; }
	public synchronized int host(long a) { int[] p = host.get(a >>> 14); return p == null ? 0 : p[(int) (a >>> 2) & 0xfff]; }
	public synchronized void host(long a, int v) { host.computeIfAbsent(a >>> 14, k -> new int[4096])[(int) (a >>> 2) & 0xfff] = v; }
	/** The value the card last wrote to bus address a. */
	public synchronized int bus(int a) { return out(a); }
	/** Drives bus address a: the image reads v there from now on. */
	public synchronized void setBus(int a, int v) { busIn.put(a, v); }
	/** Values the image reads at bus address a, one per read, before the register itself. */
	public synchronized void queue(int a, int... v) { ArrayDeque<Integer> q = queues.computeIfAbsent(a, k -> new ArrayDeque<>()); for (int x : v) q.add(x); }
	/** Bus addresses of the command FIFO: word count, head word, pop (read) and reply (write). */
	public synchronized void cmdFifo(int slots, int sniff, int xfer) { cfSlots = slots; cfSniff = sniff; cfXfer = xfer; }
	public synchronized void push(int... w) { for (int x : w) cmd.add(x); }
	/** Every value the image writes to bus address a from now on. */
	public synchronized List<Integer> writes(int a) { return new ArrayList<>(watches.computeIfAbsent(a, k -> new ArrayList<>())); }
	/** Calls h when the image writes memory word a. */
	public synchronized void onWrite(int a, IntConsumer h) { hooks.put(a, h); }
	/** Records address loads ("a1008008") and bus writes ("w1008008=20000") in order. */
	public synchronized List<String> trace(boolean on) { List<String> t = trace; trace = on ? new ArrayList<>() : null; return t; }

	/** Posts a mailbox command (registers 0x2000060-6C and MCSR bit 0x10000) and returns the reply at 0x2000070. */
	public int mailbox(int op, int adr, int data, int arg) {
		int n;
		synchronized (this) {
			n = writes(REPLY).size();
			busIn.put(MBX, op); busIn.put(MBX + 4, adr); busIn.put(MBX + 8, data); busIn.put(MBX + 12, arg);
			mbxPending = true;
		}
		waitFor(() -> writes(REPLY).size() > n, "mailbox reply");
		return out(REPLY);
	}

	/** Writes message words 1.. at 0xFD000004.., then word 0 (the control word). */
	public synchronized void post(int... w) {
		for (int i = 1; i < w.length; i++) mem(MSG + 4 * i, w[i]);
		mem(MSG, w[0]);
	}

	/** Posts a message and returns its reply word once its top byte is 0xAA. */
	public int message(int... w) {
		post(w);
		waitFor(() -> mem(MSG) >>> 24 == 0xAA, "message reply");
		return mem(MSG);
	}

	/** Waits until the heartbeat count at 0xFD00FFFC has gone n further. */
	public void pass(int n) {
		int h = mem(HBT);
		waitFor(() -> mem(HBT) - h >= n, "heartbeat");
	}

	public void waitFor(BooleanSupplier c, String what) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!c.getAsBoolean()) {
			if (System.nanoTime() > end || stopped) throw new IllegalStateException("timeout: " + what);
			sleep();
		}
	}

	private static void sleep() { try { Thread.sleep(1); } catch (InterruptedException e) { throw new IllegalStateException(e); } }

	/** Module output port: plays step words of the card ring (byte address, words) each time the image polls its write-back word wb while bit enb is set in the route register. */
	public synchronized void outPort(int ring, int words, int wb, int enb, int step) { pRing = ring; pWords = words; pWb = wb; pEnb = enb; pStep = step; mem(wb, ring); }
	/** Plays out what the port still holds. */
	public synchronized void drain() { play(pLoaded - pPlayed); }
	public synchronized List<Integer> received() { return new ArrayList<>(received); }

	/** Byte offset of an int field of a struct (class IceHW$name), as the rewritten image uses it. */
	public int offset(String struct, String field) { return loader.offset("nxm/ice/lib/IceHW$" + struct, field); }

	/** Runs image.method() of the image (class nxm.ice.lib.image) in a daemon thread. */
	public Card start(String image, String method) {
		daemon(() -> { try { call(image, method); } catch (Halt e) { } });
		return this;
	}

	private void daemon(Runnable r) {
		Thread t = new Thread(r, "card");
		t.setDaemon(true);
		synchronized (threads) { threads.add(t); }
		t.start();
	}

	/** Calls a static method of the image in this thread. */
	public Object call(String image, String method, Object... args) {
		try {
			for (Class<?> c = loader.loadClass("nxm.ice.lib." + image); c != null; c = c.getSuperclass())
				for (Method m : c.getDeclaredMethods())
					if (m.getName().equals(method) && m.getParameterCount() == args.length && Modifier.isStatic(m.getModifiers())) {
						m.setAccessible(true);
						return m.invoke(null, args);
					}
			throw new IllegalArgumentException(image + "." + method);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
	}

	/** A static int field of the image (such as runMode). */
	public int get(String image, String name) {
		try {
			Field f = loader.loadClass("nxm.ice.lib." + image).getField(name);
			return f.getInt(null);
		} catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
	}

	/** Stops the image: its next port access throws Halt. */
	public void stop() {
		stopped = true;
		List<Thread> ts;
		synchronized (threads) { ts = new ArrayList<>(threads); }
		for (Thread t : ts) try { t.join(1000); } catch (InterruptedException e) { }
	}
}
