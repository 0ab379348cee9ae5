/*
 * Tests set status and body before a request and read the recorded fields after it. The fields are
 * volatile because the handler writes them on the server's thread while the test thread reads
 * them.
 */
package com.selbevio.net;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The update server for tests, on 127.0.0.1: answers with the set status and body, keeps the last request. */
public class TestServer {
	public volatile int status = 200;
	/**
	 * The default is an update file offering pro_maja, voice 2, version 120, so an install at
	 * version 100 sees an update and one at 120 does not.
	 */
	public volatile String body = "updatefile\npro_maja;2;120;/apk/pro.apk\n";
	public volatile String method, path, contentType, request;
	private final HttpServer server;

	public TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			method = x.getRequestMethod();
			path = x.getRequestURI().getPath();
			contentType = x.getRequestHeaders().getFirst("Content-Type");
			request = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(status, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
