/*
 * Runs BaseConnection subclasses against a local TestServer and checks the callbacks they fire. A
 * subclass records each callback, in order, into the shared events list. After each request,
 * waitForFinish pumps the Robolectric main looper until "finished" is recorded, so the assertions
 * see every callback. Within one test, events must be cleared between requests, or the next
 * waitForFinish returns at once on the old "finished".
 */
package com.selbevio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseConnectionTest {

	private TestServer server;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Turns every callback into one entry in events, so a test can compare the whole sequence as a
	 * single string.
	 */
	private class Connection extends BaseConnection {
		final String url;

		Connection(String url) {
			this.url = url;
		}

		@Override protected String getPath() { return url; }
		@Override protected void started() { events.add("started"); }
		@Override protected void succeed(String content) { events.add("succeed " + content); }
		@Override protected void failed(String reason) { events.add("failed " + reason); }
		@Override protected void finished() { events.add("finished"); }
	}

	/**
	 * Polls at most 200 rounds of 50 ms looper time plus 50 ms real sleep, about 10 s in all. On
	 * timeout it returns silently, so a hung request shows up as a failed assertion rather than an
	 * exception.
	 */
	private void waitForFinish() throws InterruptedException {
		for (int i = 0; i < 200 && !events.contains("finished"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	@Test
	public void requestsReachServerAndReportItsAnswer() throws Exception {
		server.body = "odp";
		new Connection(server.url() + "/get").start();
		waitForFinish();
		assertEquals("[started, succeed odp, finished]", events.toString());
		assertEquals("GET /get", server.method + " " + server.path);

		events.clear();
		// The body of a post arrives unchanged, with BaseConnection.MTJS as its content type.
		new Connection(server.url()).post("{\"a\":1}");
		waitForFinish();
		assertEquals("POST " + BaseConnection.MTJS + " {\"a\":1}", server.method + " " + server.contentType + " " + server.request);

		events.clear();
		Connection c = new Connection(server.url());
		File f = File.createTempFile("upload", ".txt");
		Files.writeString(f.toPath(), "plik");
		// With a file set, start sends a multipart upload whose part is named file and holds the
		// file's text.
		c.setFile(f);
		c.start();
		waitForFinish();
		assertTrue(server.contentType, server.contentType.startsWith("multipart/form-data"));
		assertTrue(server.request.contains("name=\"file\"") && server.request.contains("plik"));

		events.clear();
		new Connection(server.url()).delete();
		waitForFinish();
		assertEquals("DELETE", server.method);
	}

	@Test
	public void failuresGiveMessages() throws Exception {
		int closed;
		// Opening and closing a socket on port 0 gives a port that was just free, so the connect
		// attempt to it is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		new Connection("http://127.0.0.1:" + closed + "/").start();
		waitForFinish();
		assertTrue(events.toString(), events.contains("failed Nie udało się połączyć z serwerem."));

		events.clear();
		// A 404 answer reports a failure whose message ends with the server's body, "brak".
		server.status = 404;
		server.body = "brak";
		new Connection(server.url()).start();
		waitForFinish();
		assertTrue(events.toString(), events.contains("failed Błąd I/O...brak"));
	}

	@Test
	public void cancelledRequestReportsNothing() throws Exception {
		// Cancelling from inside started suppresses both succeed and failed, but finished still
		// arrives, and the connection is no longer pending.
		Connection c = new Connection(server.url()) {
			@Override protected void started() {
				cancel();
			}
		};
		c.start();
		waitForFinish();

		assertEquals("[finished]", events.toString());
		assertFalse(c.isPending());
	}
}
