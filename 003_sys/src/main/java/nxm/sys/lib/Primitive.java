package nxm.sys.lib;

import java.util.concurrent.ConcurrentLinkedQueue;

import nxm.sys.inc.Keyable;

/**
 * A command with a life cycle run by the shell: checkin, open, process until it finishes, close.
 */
public abstract class Primitive extends Command {

	/** Terminal writer. */
	public Midas.Terminal MT;
	/** Message queue, delivered on the primitive's own thread. */
	public final Queue MQ = new Queue();
	/** Transfer length in elements. */
	public int xfer = 1024;
	/** Buffer size in bytes. */
	public int bufSize = 65536;
	/** Poll period in seconds (sleep after NOOP). */
	public double pollTime = 0.025;
	/** Work left, for the subclass's own use. */
	public double todo;

	/**
	 * Volatile because setState can be called from another thread, such as a GProgress button,
	 * while Shell.run polls and clears it.
	 */
	volatile String request;
	Thread thread;

	/** Binds the primitive to its context before open(). */
	public synchronized int checkin(Midas M) {
		this.M = M;
		if (MR == null) MR = M.results;
		MT = M.terminal;
		state = 1;
		return 0;
	}

	/** @return 0 ok, 9 finish at once */
	public int open() {
		return 0;
	}

	@Override
	public int process() {
		return 9;
	}

	public int close() {
		return 0;
	}

	/** @return elements that can be processed now, 0 when none */
	public int processReady() {
		return 1;
	}

	/** @return fraction done, 0..1 */
	public double getProgress() {
		return 0;
	}

	/** @return the current state number */
	public Object getState() {
		return state;
	}

	/** Requests START, STOP, RUN, PAUSE, FINISH or ABORT; the life-cycle loop honours it. */
	@Override
	public void setState(String request) {
		// Upper-cased so the life-cycle loop can compare requests exactly; "pause" and "Pause"
		// both become PAUSE.
		this.request = request.toUpperCase();
	}

	@Override
	public void setState(int state) {
		this.state = state;
	}

	public void setPollTime(double pollTime) {
		this.pollTime = pollTime;
	}

	/** Registers a progress display for a file (no display in this shell). */
	public void setProgressFeed(DataFile df, String label) {
	}

	/** @return true when called on the primitive's own thread */
	public boolean thisIsMe() {
		// thread is set only by Shell.run, so this is false before the life cycle starts.
		return Thread.currentThread() == thread;
	}

	/** Delivers the queued messages; "SET.key" goes to setKey of a Keyable. */
	void deliver() {
		Object[] msg;
		while ((msg = MQ.list.poll()) != null) {
			String name = (String) msg[0];
			// The key is the text after "SET." and the value is the data element. Messages with
			// other names, or sent to a primitive that is not Keyable, are taken off the queue and
			// dropped.
			if (name.startsWith("SET.") && this instanceof Keyable) ((Keyable) this).setKey(name.substring(4), msg[2]);
		}
	}

	/** Message queue of a primitive. */
	public static class Queue {
		/**
		 * A concurrent queue, so put can be called from any thread while deliver drains it on the
		 * primitive's own thread.
		 */
		final ConcurrentLinkedQueue<Object[]> list = new ConcurrentLinkedQueue<Object[]>();

		/** Queues a message (name, info, data). */
		public void put(String name, int info, Object data) {
			list.add(new Object[] { name, info, data });
		}
	}
}
