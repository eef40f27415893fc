/*
 * Runs HttpInfoRetriever against a local JDK HttpServer whose handlers echo the request, redirect,
 * or fail every other call. The echo answer joins method, raw query, body and User-agent with
 * spaces, so each expected string shows where the parameters went and which agent header was sent.
 * A fresh server on a free port is started before each test and stopped after it.
 */
package com.taobao.mteam.localoc.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpInfoRetrieverTest {
	private HttpServer server;
	private String url;
	private final AtomicInteger flakyCalls = new AtomicInteger();

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		// An empty body is announced with length -1, which HttpServer takes as no body at all.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> answer(exchange, 200, exchange.getRequestMethod() + " "
				+ exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes())
				+ " " + exchange.getRequestHeaders().getFirst("User-agent")));
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", "/echo");
			answer(exchange, 302, "");
		});
		// Odd-numbered calls get 503 and even ones 200, counted across the whole test.
		server.createContext("/flaky", exchange -> answer(exchange, flakyCalls.incrementAndGet() % 2 == 1 ? 503 : 200, "ok"));
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void requestsGetTheServersAnswers() {
		List<NameValuePair> params = Arrays.<NameValuePair>asList(new BasicNameValuePair("a", "1"),
				new BasicNameValuePair("b", "x y"));
		// GET sends the pairs in the query, with the space as +, and sends no body.
		assertEquals("GET a=1&b=x+y  Demo Rpchelper", HttpInfoRetriever.invokeRpc(url + "/echo", params, false, 1));
		// POST puts the same form encoding in the body and leaves the query null.
		assertEquals("POST null a=1&b=x+y Demo Rpchelper", HttpInfoRetriever.invokeRpc(url + "/echo", params, true, 1));
		// The 302 is followed to /echo.
		assertEquals("GET null  Demo Rpchelper", HttpInfoRetriever.invokeRpc(url + "/moved", null, false, 1));

		// With two tries, call 1 gets 503 and call 2 gets ok. With one try, call 3 gets 503,
		// giving null. That makes three calls in all.
		assertEquals("ok", HttpInfoRetriever.invokeRpc(url + "/flaky", null, false, 2));
		assertNull(HttpInfoRetriever.invokeRpc(url + "/flaky", null, false, 1));
		assertEquals(3, flakyCalls.get());

		assertTrue(HttpInfoRetriever.isRpcAvailable(url + "/echo"));
		// An unregistered path gets the server's 404, and after the stop the connection fails;
		// both count as unavailable.
		assertFalse(HttpInfoRetriever.isRpcAvailable(url + "/missing"));
		server.stop(0);
		assertFalse(HttpInfoRetriever.isRpcAvailable(url + "/echo"));
	}
}
