package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * A text file, read from the current directory or else from the class path, written under the
 * current directory.
 */
public class TextFile {

	/** True while open. */
	public boolean isOpen;
	private final String path;
	private BufferedReader in;
	private PrintWriter out;

	/** Text file of a FileName with its current extension. */
	public TextFile(FileName fn) {
		this(null, fn.getFullName());
	}

	/** Text file by path. */
	public TextFile(Midas M, String path) {
		this.path = path;
	}

	/** Text file by dotted name: "nxm.ice.inc.CoreTypes.lst" is nxm/ice/inc/CoreTypes.lst. */
	public TextFile(String dotted) {
		int dot = dotted.lastIndexOf('.');
		// Only the last dot starts the extension. A name with a '/' or without a dot is used as
		// the path.
		path = (dotted.indexOf('/') >= 0 || dot < 0) ? dotted : dotted.substring(0, dot).replace('.', '/') + dotted.substring(dot);
	}

	/**
	 * Opens the file: 1 read, 2 write (parent directories made); +32 returns false quietly when
	 * missing.
	 * @return true when open
	 */
	public boolean open(int mode) {
		try {
			File f = new File(path);
			// Bit 2 decides: any mode without it reads, so bit 1 is not tested.
			if ((mode & 2) != 0) {
				// Parent directories are made first. FileWriter then empties an existing file.
				if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
				out = new PrintWriter(new FileWriter(f));
			} else if (f.isFile()) {
				in = new BufferedReader(new FileReader(f));
			} else {
				// Resource names take no leading '/', so leading slashes are stripped for the
				// class path lookup.
				InputStream is = Shell.class.getClassLoader().getResourceAsStream(path.replaceFirst("^/+", ""));
				if (is == null) {
					// Bit 32 only silences a file that is missing; I/O errors and write mode still
					// throw.
					if ((mode & 32) != 0) return false;
					throw new MidasException("File not found: " + path);
				}
				in = new BufferedReader(new InputStreamReader(is));
			}
		} catch (IOException e) {
			throw new MidasException("Cannot open " + path + ": " + e.getMessage());
		}
		return isOpen = true;
	}

	public void close() {
		try {
			if (in != null) in.close();
		} catch (IOException e) {
		}
		// Closing the PrintWriter flushes the text written so far.
		if (out != null) out.close();
		in = null;
		out = null;
		isOpen = false;
	}

	/** @return the name for messages */
	public String getURL() {
		return path;
	}

	/** @return the next raw line, null at the end */
	public String read() {
		try {
			return in.readLine();
		} catch (IOException e) {
			throw new MidasException("Cannot read " + path + ": " + e.getMessage());
		}
	}

	/** @return the next line that is neither blank nor a comment (!, # or //), null at the end */
	public String readProper() {
		String line;
		while ((line = read()) != null) {
			String t = line.trim();
			if (t.length() > 0 && !t.startsWith("!") && !t.startsWith("#") && !t.startsWith("//")) break;
		}
		// null when only blank or comment lines remain.
		return line;
	}

	/** Writes text without a newline. */
	public void write(String s) {
		out.print(s);
	}

	/** Writes a line. */
	public void writeln(String s) {
		out.println(s);
	}
}
