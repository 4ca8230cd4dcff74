package nxm.ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import com.sun.net.httpserver.HttpExchange;

/**
 * One HTTP request and its response: the status (200, or 206 after setContentRange), the headers,
 * committed by open(), then the body.
 */
public class HPage {

	/** Server of the request (may be null). */
	public HServer server;

	private final HttpExchange ex;
	private int status = 200;
	private long length = -1;
	private OutputStream out;

	public HPage(HServer server, HttpExchange ex) {
		this.server = server;
		this.ex = ex;
	}

	public String getMethod() { return ex.getRequestMethod(); }

	/** @return a numeric request header; for "Range: bytes=N-..." N; -1 when absent or not a number */
	public double getHeaderD(String name) {
		String v = ex.getRequestHeaders().getFirst(name);
		if (v == null) return -1;
		// Takes the text after '=' and before '-', so "bytes=100-199" gives 100.
		v = v.substring(v.indexOf('=')+1);
		if (v.indexOf('-') >= 0) v = v.substring(0,v.indexOf('-'));
		try { return Double.parseDouble(v.trim()); } catch (NumberFormatException e) { return -1; }
	}

	/** @return the request body */
	public InputStream getInputStream() { return ex.getRequestBody(); }

	public void setStatus(int status) { this.status = status; }

	public void setContentType(String type) { header("Content-Type",type); }

	public void setContentLength(long n) { length = n; }

	/** Sets the Content-Range of a partial answer (status 206). */
	public void setContentRange(long first, long last, long total) {
		header("Content-Range","bytes "+first+"-"+last+"/"+total);
		// Only the default 200 becomes 206; a status set explicitly is kept.
		if (status == 200) status = 206;
	}

	public void setLastModified(Date d) {
		header("Last-Modified",DateTimeFormatter.RFC_1123_DATE_TIME.format(d.toInstant().atOffset(ZoneOffset.UTC)));
	}

	private void header(String key, String value) { ex.getResponseHeaders().set(key,value); }

	/** Commits the status and headers; for HEAD no body follows. */
	public void open() {
		// Headers go out once; later calls do nothing.
		if (out != null) return;
		boolean head = getMethod().equals("HEAD");
		// A HEAD reply sends no body, so its length goes in the header.
		if (head && length >= 0) header("Content-Length",""+length);
		try {
			// For HttpExchange, -1 means no body, 0 a chunked body of any length, and otherwise
			// exactly length bytes.
			ex.sendResponseHeaders(status, (head || length == 0) ? -1 : (length < 0) ? 0 : length);
		} catch (IOException e) { }
		out = ex.getResponseBody();
	}

	/** @return the bytes written, <0 when the client is gone */
	public int write(byte[] b, int off, int n) {
		// -1 when the write fails, e.g. because the client has gone.
		try { out.write(b,off,n); return n; } catch (IOException e) { return -1; }
	}

	public int write(byte[] b) { return write(b,0,b.length); }

	public void flush() {
		try { out.flush(); } catch (IOException e) { }
	}

	public void writeNotFound() {
		write("<html><body>404 Not Found</body></html>".getBytes());
	}

	/**
	 * Ends the response. The exchange closes the body itself: when fewer bytes were written than
	 * declared, that close fails and the exchange drops the connection, so the client sees the end.
	 */
	public void close() {
		// Commits the headers, so a response without a body still gets its status.
		open();
		ex.close();
	}
}
