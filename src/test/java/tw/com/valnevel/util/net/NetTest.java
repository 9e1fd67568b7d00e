/*
 * Exercises the HTTP classes against a local TestServer, started fresh before each test and
 * stopped after it. The expectations show what the server answers: /echo returns JSON describing
 * the request (method, body, query, content type) with an X-test header, and /missing returns a
 * 404 with text. /empty returns a 500 with no body, /gzip and /deflate return compressed text, and
 * /big5 returns Big5 text with that charset. /upload returns a summary of the multipart parts in
 * order, ending in "--". Files for upload come from a temporary folder that is cleared after each
 * test.
 */
package tw.com.valnevel.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestServer server;

	@Before
	public void start() throws Exception {
		// false gives plain HTTP; a new server per test also restarts its request count.
		server = new TestServer(false);
	}

	@After
	public void stop() {
		server.stop();
	}

	private File file(String name, String content) throws Exception {
		File f = folder.newFile(name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void httpReaderPostsAndGetsFormFields() throws Exception {
		HttpReader reader = new HttpReader();
		reader.putQueryString("a", "1");
		Response post = reader.openPost(server.url("/echo"));
		assertEquals(200, post.getCode());
		JSONObject json = post.getBody2JSONObject();
		assertEquals("POST", json.getString("method"));
		assertEquals("a=1", json.getString("body"));
		// Header values are lists, so one header prints as [yes].
		assertEquals("[yes]", post.getHeader("X-test").toString());

		JSONObject get = reader.openGet(server.url("/echo")).getBody2JSONObject();
		assertEquals("GET", get.getString("method"));
		// The same reader sends the same field again, this time as a query string, so fields stay
		// on the reader between requests.
		assertEquals("a=1", get.getString("query"));
	}

	@Test
	public void errorBodyAndCodeOn404() throws Exception {
		Response response = new HttpReader().openGet(server.url("/missing"));
		assertEquals(404, response.getCode());
		assertEquals("not here", response.getBody());
		Response empty = new HttpReader().openGet(server.url("/empty"));
		assertEquals(500, empty.getCode());
		// Error responses still give their body; an empty one gives "" rather than null.
		assertEquals("", empty.getBody());
	}

	@Test
	public void gzipAndDeflateBodiesAreDecoded() throws Exception {
		assertEquals("packed\nbody", new HttpReader().openGet(server.url("/gzip")).getBody());
		// openGet joins lines with a newline; open takes any separator, here "|".
		assertEquals("packed|body", new HttpReader().open(server.url("/deflate"), false, "|").getBody());
	}

	@Test
	public void readyBufferReadsInTheResponseCharset() throws Exception {
		HttpReader reader = new HttpReader();
		reader.root = server.url("");
		reader.subUrl = "/big5";
		BufferedReader buffer = reader.readyBuffer(null, false);
		// The reader took the charset from the response's Content-Type and decoded with it, so the
		// Chinese text reads back intact.
		assertEquals("Big5", reader.charSet);
		assertEquals("中文", buffer.readLine());
	}

	@Test
	public void httpsReaderWithCallersSocketFactory() throws Exception {
		TestServer https = new TestServer(true);
		try {
			HttpsReader reader = new HttpsReader();
			// The caller's factory applies to this reader's connection only.
			reader.setSSLSocketFactory(TestServer.trustingFactory());
			reader.putQueryString("s", "1");
			Response response = reader.openPost(https.url("/echo"));
			assertEquals(200, response.getCode());
			assertEquals("s=1", response.getBody2JSONObject().getString("body"));
		} finally {
			https.stop();
		}
	}

	@Test
	public void httpsReaderWithoutFactoryKeepsThePlatformHostnameCheck() throws Exception {
		TestServer https = new TestServer(true);
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The platform default factory is swapped for the test one so the handshake with the test
		// server can complete, and it is restored in finally.
		HttpsURLConnection.setDefaultSSLSocketFactory(TestServer.trustingFactory());
		try {
			HttpsReader reader = new HttpsReader();
			reader.getInputStream(https.url("/echo"), null, false).close();
			// With no factory of its own, the reader must leave the connection on the platform's
			// default hostname verifier.
			assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), ((HttpsURLConnection) reader.mURLConnection).getHostnameVerifier());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
			https.stop();
		}
	}

	@Test
	public void multipartUploadSendsFieldsAndFilesWithProgress() throws Exception {
		File record = folder.newFile("record.txt");
		File last = file("last.txt", "hello");
		final List<String> progress = new ArrayList<String>();
		MultipartUtility multipart = new MultipartUtility(server.url("/upload?from=https"), "UTF-8");
		multipart.setUploadProgressListener(new UploadProgressListener() {
			@Override
			public void onUploadProgress(File file, int size, long total) {
				progress.add(file.getName() + ":" + size + "/" + total);
			}
		});
		// Order used: ready, then fields and parts, then connect, which returns the response body.
		multipart.ready();
		multipart.addFormField("field", "value");
		// Six bytes are copied from the stream, and they are also written to record, as checked
		// below.
		assertEquals(6, multipart.addFilePart("stream", record, new ByteArrayInputStream("stream".getBytes())));
		multipart.addFilePart("last", last);
		String body = multipart.connect();

		assertEquals(200, multipart.getResponstCode());
		assertEquals("field=value;stream=stream;last=hello;--", body);
		assertEquals("stream", new String(Files.readAllBytes(record.toPath())));
		// Progress is reported for the part sent from a File, 5 of 5 bytes, and not for the stream
		// part.
		assertEquals("[last.txt:5/5]", progress.toString());
	}

	@Test
	public void multipartStreamReadErrorIsThrownAndEmptyErrorBodyGivesStatus() throws Exception {
		File record = folder.newFile("record.txt");
		// Yields abc, then the second stream throws on its first read.
		InputStream failing = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes()), new InputStream() {
			public int read() throws IOException {
				throw new IOException("source lost");
			}
		});
		MultipartUtility multipart = new MultipartUtility(server.url("/upload"), "UTF-8");
		multipart.ready();
		try {
			multipart.addFilePart("stream", record, failing);
			fail("the read error was not thrown");
		} catch (IOException expected) {
		}
		// The read error reaches the caller, and the three bytes read before it stay in the record
		// file.
		assertEquals("abc", new String(Files.readAllBytes(record.toPath())));

		MultipartUtility empty = new MultipartUtility(server.url("/empty"), "UTF-8");
		empty.ready();
		empty.addFormField("f", "v");
		assertEquals("", empty.connect());
		// An empty error body gives an empty string, and the status is still readable.
		assertEquals(500, empty.getResponstCode());
	}

	@Test
	public void operationPostsValuesAndCompletesOnce() throws Exception {
		final WebOpreationConnection operation = new WebOpreationConnection(server.url("/echo"));
		final int[] calls = new int[3];
		operation.setListener(new WebConnectionListener() {
			public void onComplete(WebOpreationConnection wo) { calls[0]++; }
			public void onException(WebOpreationConnection wo, Exception e) { calls[1]++; }
			public void onRetry(WebOpreationConnection wo) { calls[2]++; }
		});
		operation.putValue("n", 5);
		Thread worker = new Thread(operation::operate);
		worker.start();
		// The test thread blocks here until the worker's operate call completes.
		operation.waitForComplete();
		worker.join();

		assertTrue(operation.isDone());
		assertEquals(200, operation.getStatusCode());
		assertEquals("n=5", operation.getResultJSON().getString("body"));
		assertTrue(operation.getResult().startsWith("{"));
		// Exactly one onComplete and no exception or retry callbacks.
		assertEquals("[1, 0, 0]", java.util.Arrays.toString(calls));
	}

	@Test
	public void failedOperationRetriesAndCompletesOnce() throws Exception {
		String url = server.url("/echo");
		// Stopping the server first makes every connection attempt fail.
		server.stop();
		WebOpreationConnection operation = new WebOpreationConnection(url);
		final int[] calls = new int[3];
		operation.setListener(new WebConnectionListener() {
			public void onComplete(WebOpreationConnection wo) { calls[0]++; }
			public void onException(WebOpreationConnection wo, Exception e) { calls[1]++; }
			public void onRetry(WebOpreationConnection wo) { calls[2]++; }
		});
		operation.operate();
		// Against a stopped server: two exceptions, two retries and one final onComplete.
		assertEquals("[1, 2, 2]", java.util.Arrays.toString(calls));
		assertTrue(operation.getException() instanceof java.net.ConnectException);
		// With no response, the status stays -1 and the result stays null.
		assertEquals(-1, operation.getStatusCode());
		assertNull(operation.getResult());
	}

	@Test
	public void cancelledOperationMakesNoRequest() {
		WebOpreationConnection operation = new WebOpreationConnection(server.url("/echo"));
		operation.cancel();
		operation.operate();
		assertTrue(operation.isDone());
		// Cancelling before operate marks it done without any request reaching the server.
		assertEquals(0, server.requests.get());
	}

	@Test
	public void operationPostsJsonAndGetsByQuery() throws Exception {
		WebOpreationConnection json = new WebOpreationConnection(server.url("/echo"));
		json.putJSON("{\"j\":1}");
		json.operate();
		assertEquals("{\"j\":1}", json.getResultJSON().getString("body"));
		// putJSON sends the text unchanged as the body, typed application/json.
		assertEquals("application/json", json.getResultJSON().getString("type"));

		WebOpreationConnection get = new WebOpreationConnection(server.url("/echo"));
		// With POST off, values go in the query string.
		get.setPost(false);
		get.putValue("q", "z");
		get.operate();
		assertEquals("GET", get.getResultJSON().getString("method"));
		assertEquals("q=z", get.getResultJSON().getString("query"));

		WebOpreationConnection uri = new WebOpreationConnection(new URI(server.url("/echo") + "?a=1&b&c=2=3"));
		uri.operate();
		assertEquals(server.url("/echo"), uri.getUrl());
		// From a URI, the query is split off the URL and only a=1 is sent: the pair with no '='
		// and the one with two are dropped.
		assertEquals("a=1", uri.getResultJSON().getString("query"));
		WebOpreationConnection encoded = new WebOpreationConnection(new URI(server.url("/echo") + "?d=x%26y"));
		encoded.operate();
		// An already percent-encoded value is sent as given, neither decoded nor encoded again.
		assertEquals("d=x%26y", encoded.getResultJSON().getString("query"));
	}

	@Test
	public void operationUploadsFileWithProgress() throws Exception {
		WebOpreationConnection operation = new WebOpreationConnection(server.url("/upload"));
		final List<Long> totals = new ArrayList<Long>();
		operation.setUploadProgressListener(new UploadProgressListener() {
			@Override
			public void onUploadProgress(File file, int size, long total) {
				totals.add(total);
			}
		});
		operation.putValue("v", "1");
		// An empty key takes the field name from the file name without its extension, which is doc
		// here.
		operation.putFile("", file("doc.txt", "abc"));
		operation.operate();
		assertEquals(200, operation.getStatusCode());
		assertEquals("v=1;doc=abc;--", operation.getResult());
		// One progress report, with the file's full 3 bytes as the total.
		assertEquals("[3]", totals.toString());
	}

	@Test
	public void urlCodecInUtf8AndBig5() {
		// Space becomes +, and 中 becomes its three UTF-8 bytes E4 B8 AD.
		assertEquals("%E4%B8%AD+a", URLCodec.encodeUTF8("中 a"));
		assertEquals("中 a", URLCodec.decodeUTF8("%E4%B8%AD+a"));
		// In Big5 the same character is the two bytes A4 A4.
		assertEquals("%A4%A4", URLCodec.encodeBIG5("中"));
		assertEquals("中", URLCodec.decodeBIG5("%A4%A4"));
		// An unknown charset returns the input unchanged.
		assertEquals("x y", URLCodec.encode("x y", "no-such-charset"));
	}

	@Test
	public void responseBodyAsTextJsonAndHeaders() throws Exception {
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("K", "v");
		Response object = new Response(200, "{\"a\":1}", headers);
		assertEquals(1, object.getBody2JSONObject().getInt("a"));
		// Each JSON getter gives null when the body is the other kind.
		assertNull(object.getBody2JSONArray());
		assertEquals("v", object.getHeader("K"));
		Response array = new Response(200, "[1]", headers);
		assertEquals(1, array.getBody2JSONArray().length());
		assertNull(array.getBody2JSONObject());
		Response none = new Response(204, null, headers);
		// A null body reads as an empty string and parses to no JSON.
		assertEquals("", none.getBody());
		assertNull(none.getBody2JSONObject());
	}
}
