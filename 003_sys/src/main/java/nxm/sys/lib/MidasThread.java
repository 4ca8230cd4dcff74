package nxm.sys.lib;

/**
 * A thread bound to a Midas context.
 */
public class MidasThread extends Thread {

	/**
	 * Final, so the thread keeps the context it was built with.
	 */
	final Midas M;

	public MidasThread(Midas M, Runnable r) {
		super(r);
		this.M = M;
	}
}
