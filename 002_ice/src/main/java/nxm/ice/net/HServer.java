package nxm.ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Primitive;

/**
 * A web server on the JDK's built-in HTTP server: each request goes to the first HSource that
 * can handle its URI, else it gets 404.
 */
public class HServer implements HttpHandler {

	/** The command owning the server. */
	public Primitive parent;

	private final HttpServer hs;
	/**
	 * Copy-on-write lets the server's threads walk the list while addSource adds to it. When two
	 * sources accept a URI, the one added first wins.
	 */
	private final List<HSource> sources = new CopyOnWriteArrayList<HSource>();

	/** Starts serving on a port (0: any free port). */
	public HServer(Primitive parent, int port) throws IOException {
		this.parent = parent;
		// A backlog of 0 leaves the queue length to the system default.
		hs = HttpServer.create(new InetSocketAddress(port),0);
		hs.createContext("/",this);
		hs.start();
	}

	public void addSource(HSource s) { sources.add(s); }

	public void close() { hs.stop(0); }

	public Midas getMidas() { return parent.M; }

	public int getPort() { return hs.getAddress().getPort(); }

	/** @return the host name of this machine */
	public String getHost() {
		try { return InetAddress.getLocalHost().getHostName(); } catch (IOException e) { return "localhost"; }
	}

	@Override
	public void handle(HttpExchange ex) {
		String q = ex.getRequestURI().getRawQuery();
		// Sources match on the path plus the raw query, e.g. "/p.html?GAIN=3".
		String uri = ex.getRequestURI().getPath() + ((q != null) ? "?"+q : "");
		HPage hp = new HPage(this,ex);
		boolean head = hp.getMethod().equals("HEAD");
		for (HSource s : sources) {
			// A HEAD request only goes to a source that opts in. Otherwise it falls through to the
			// 404 reply.
			if (s.canHandleRequest(uri) && (!head || s.handleHeadRequest())) {
				s.handleRequest(uri,hp);
				return;
			}
		}
		hp.setStatus(404);
		hp.open();
		// A HEAD request gets only the status and headers.
		if (!head) hp.writeNotFound();
		hp.close();
	}
}
