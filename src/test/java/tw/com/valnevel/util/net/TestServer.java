/*
 * Runs an in-process HTTP or HTTPS server for tests on a loopback port the OS picks, and answers a
 * few fixed paths with canned replies. The constructor binds, routes every path to handle, and
 * starts serving, so a test can call url right away and should call stop when done. handle chooses
 * the reply by path: no body, 404, compressed text, Big5 text, a summary of multipart parts, or a
 * JSON echo of the request. keyStore is shared: it gives the server its key and gives clients
 * their trust store, so both sides rely on the same one certificate.
 */
package tw.com.valnevel.util.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** A web API played on 127.0.0.1 for the tests. */
public class TestServer {

	public final HttpServer server;
	/**
	 * Incremented first thing in handle, so every exchange counts, /empty included.
	 */
	public final AtomicInteger requests = new AtomicInteger();

	public TestServer(boolean https) throws Exception {
		// Port 0 leaves the choice of port to the OS; url reads the real port back from
		// getAddress.
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
		if (https) {
			HttpsServer s = HttpsServer.create(address, 0);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			server = s;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	static KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = TestServer.class.getResourceAsStream("/localhost.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		return ks;
	}

	static SSLContext sslContext() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random fall back to defaults; the server only needs its own key
		// to present.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** A socket factory that trusts the test certificate alone. */
	public static SSLSocketFactory trustingFactory() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx.getSocketFactory();
	}

	private void handle(HttpExchange ex) throws IOException {
		requests.incrementAndGet();
		String path = ex.getRequestURI().getPath();
		byte[] request = ex.getRequestBody().readAllBytes();
		String body = new String(request, StandardCharsets.UTF_8);
		String type = "text/plain; charset=UTF-8";
		int code = 200;
		byte[] out;
		// Length -1 sends the 500 with no body at all, so the usual header and body steps below
		// are skipped.
		if (path.equals("/empty")) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		} else if (path.equals("/missing")) {
			code = 404;
			out = "not here".getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/gzip") || path.equals("/deflate")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			OutputStream z = path.equals("/gzip") ? new GZIPOutputStream(bytes)
					: new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
			z.write("packed\nbody".getBytes(StandardCharsets.UTF_8));
			// Closing finishes the stream and writes the trailer; taking the bytes before this
			// would give truncated data.
			z.close();
			// The header value is the path minus its slash, so it reads gzip or deflate.
			ex.getResponseHeaders().set("Content-Encoding", path.substring(1));
			out = bytes.toByteArray();
		} else if (path.equals("/big5")) {
			type = "text/html; charset=Big5";
			out = "中文".getBytes("Big5");
		} else if (path.equals("/upload")) {
			out = parts(body, ex.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
		} else {
			// The query stays percent-encoded, and a request with no query prints as the text null
			// in the JSON.
			String query = ex.getRequestURI().getRawQuery();
			out = ("{\"method\":\"" + ex.getRequestMethod() + "\",\"query\":\"" + query + "\",\"body\":" + org.json.JSONObject.quote(body)
					+ ",\"type\":\"" + ex.getRequestHeaders().getFirst("Content-Type") + "\"}").getBytes(StandardCharsets.UTF_8);
			type = "application/json; charset=UTF-8";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("X-Test", "yes");
		// The length comes from the final bytes, so compressed replies declare their packed size.
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** Each part as name=content, split on the boundary; the CR LF before a delimiter belongs to it. */
	private static String parts(String body, String contentType) {
		// Everything after boundary= is taken to the end of the header and prefixed with --, so
		// boundary=abc gives --abc.
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		StringBuilder sb = new StringBuilder();
		// Each split piece but the first starts at the CR LF that ends a delimiter line; the last
		// piece holds what follows the final delimiter.
		String[] pieces = body.split(java.util.regex.Pattern.quote("\r\n" + boundary));
		for (int i = 0; i < pieces.length - 1; i++) {
			// Only the first piece still has the opening delimiter in front, so it is cut off
			// here.
			String part = i == 0 ? pieces[0].substring(boundary.length()) : pieces[i];
			int head = part.indexOf("\r\n\r\n");
			String headers = part.substring(0, head);
			// Adding 6 skips past name=" so n is the first character of the name.
			int n = headers.indexOf("name=\"") + 6;
			// CR LF inside the content becomes the literal text \r\n, keeping the summary on one
			// line.
			sb.append(headers, n, headers.indexOf('"', n)).append('=').append(part.substring(head + 4).replace("\r\n", "\\r\\n")).append(';');
		}
		// For one field a with content 1, the body ending in \r\n--abc--\r\n yields a=1;--\r\n, as
		// the closing piece is kept as it is.
		return sb.append(pieces[pieces.length - 1]).toString();
	}
}
