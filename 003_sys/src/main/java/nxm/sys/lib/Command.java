package nxm.sys.lib;

/**
 * Common base of the commands the shell runs (Intrinsic, Primitive, Macro).
 */
public abstract class Command {

	/** Midas context of this command. */
	public Midas M;
	/** Arguments of this command. */
	public Args MA;
	/** Results table of the caller. */
	public Table MR;
	/** Life-cycle state: 0/1 not yet running, 2 running, 3 paused, 4 finished, 7 restart requested. */
	public volatile int state;
	/** Support letter from the commands file: 'I' intrinsic, 'P' primitive, 'M' macro. */
	public char support;
	/** Verbose output requested. */
	public boolean verbose;

	/**
	 * Does the work of the command.
	 * @return 0 did work, -1 nothing to do (call again after the poll time), 9 finished, 12 completed
	 */
	public abstract int process();

	/** Requests a state change: START, STOP, RUN, PAUSE, FINISH or ABORT (ignored by intrinsics). */
	public void setState(String request) {
	}

	/** Sets the state number (7 = close and open again). */
	public void setState(int state) {
		// The field is volatile, so a state set on another thread (7 to reopen) is seen by the
		// thread running process without a lock.
		this.state = state;
	}
}
