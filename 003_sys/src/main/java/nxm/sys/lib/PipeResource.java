package nxm.sys.lib;

/**
 * A pipe between two commands in its plainest form: the reader takes the header and the
 * keywords from the DataFile at the other end.
 */
public class PipeResource extends IOResource {

	public DataFile df;
	public Pipe pipe;
	public int pipeSize;

	/** The link to the DataFile at the other end of the pipe. */
	public static class Pipe {
		private final DataFile df;
		public Pipe (DataFile df) { this.df = df; }
		public DataFile getDataFile() { return df; }
	}

	/** Copies the header of the producer's DataFile into hb (512 bytes). */
	public void readHeader (byte[] hb) {
		DataFile p = (pipe != null) ? pipe.getDataFile() : null;
		// Copies only as many bytes as both arrays hold. With no pipe or no producer header, hb is
		// left as it was.
		if (p != null && p.hb != null) System.arraycopy(p.hb,0,hb,0,Math.min(hb.length,p.hb.length));
	}

	public boolean open() { isOpen = true; return true; }
	public boolean close() { isOpen = false; return true; }
	public boolean exists() { return pipe != null; }
	public boolean delete() { return false; }
	public long getLength() { return length; }
	public boolean seek (long off) { offset = off; return true; }
	/**
	 * No data passes through this resource: read and write always return -1 and ignore their
	 * arguments.
	 */
	public int read (byte[] buf, int boff, int bytes) { return -1; }
	public int write (byte[] buf, int boff, int bytes) { return -1; }
}
