/*
 * Exercises HttpsUtil against a local HttpServer that is started on a free loopback port before
 * each test and stopped after it. The handler stores the method, URI, Content-Type and body of the
 * latest request in fields that each test reads once its HttpsUtil call returns. The path prefix
 * picks the reply: /slow waits 2 s, /missing gets 404, and anything else gets 200, all with the
 * body "reply to " plus the method.
 */
package com.api.invoking.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpsUtilTest {
    private HttpServer server;
    private String base;
    /**
     * These are volatile because the handler writes them on pool threads while the test thread
     * reads them.
     */
    private volatile String method;
    private volatile String uri;
    private volatile String contentType;
    private volatile String body;

    @Before
    public void start() throws IOException {
        // Port 0 lets the OS choose a free port, and base is built from the bound port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The body is read before replying, so a request without a body leaves an empty
            // string.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (uri.startsWith("/slow")) {
                try {
                    // The 2000 ms delay is longer than the 200 passed to HttpsUtil in
                    // slowReplyEndsInSocketTimeout, so the client gives up first.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] reply = ("reply to " + method).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(uri.startsWith("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        // A cached pool lets a sleeping /slow handler run alongside other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of 0 closes at once, so a handler still sleeping on /slow does not hold up
        // teardown.
        server.stop(0);
    }

    @Test
    public void getReturnsBodyAndEscapesCommaAndPipe() throws IOException {
        assertEquals("reply to GET", new HttpsUtil().doGet(base + "/a?x=1,2|3"));
        // Only the comma and pipe are escaped (to %2C and %7C), while ? and = stay as they are.
        assertEquals("/a?x=1%2C2%7C3", uri);
        assertEquals("reply to GET", new HttpsUtil().testGet(base + "/b?y=4,5|6"));
        assertEquals("/b?y=4%2C5%7C6", uri);
    }

    @Test
    public void doPostSendsUtf8FormAndShutsClientDown() throws IOException {
        HttpsUtil util = new HttpsUtil();
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "Zo\u00eb");
        map.put("city", "a b");
        assertEquals("reply to POST", util.doPost(base + "/form", map));
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        // HashMap order is not fixed, so each pair is checked on its own: ë becomes the UTF-8
        // bytes %C3%AB and the space becomes +.
        assertTrue(body, body.contains("name=Zo%C3%AB") && body.contains("city=a+b") && body.contains("&"));
        try {
            util.doGet(base + "/again");
            fail("client was not shut down");
        } catch (IllegalStateException e) {
            // uri is still /form, which shows the refused GET never reached the server.
            assertEquals("/form", uri);
        }
        // A null map is expected to send an empty body and not fail.
        new HttpsUtil().doPost(base + "/empty", null);
        assertEquals("", body);
    }

    @Test
    public void testPostReturnsBody() throws IOException {
        assertEquals("reply to POST", new HttpsUtil().testPost(base + "/bare"));
        assertEquals("/bare", uri);
    }

    @Test
    public void statusOtherThan200IsRuntimeException() throws IOException {
        HttpsUtil util = new HttpsUtil();
        try {
            util.doGet(base + "/missing");
            fail("404 on GET was accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        try {
            util.testGet(base + "/missing");
            fail("404 on GET was accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
        // the connection of a refused reply is released, so the instance serves the next GET
        assertEquals("reply to GET", util.doGet(base + "/found"));
        try {
            new HttpsUtil().doPost(base + "/missing", new HashMap<String, String>());
            fail("404 on POST was accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    @Test(expected = SocketTimeoutException.class)
    public void slowReplyEndsInSocketTimeout() throws IOException {
        new HttpsUtil(-1, 200).doGet(base + "/slow");
    }

    @Test
    public void encodeOrReturnsStrUnchanged() {
        assertEquals("a+b%26c", HttpsUtil.encode("a b&c", "UTF-8"));
        // A string that is only whitespace comes back as it is, not as "+".
        assertEquals(" ", HttpsUtil.encode(" ", "UTF-8"));
        assertNull(HttpsUtil.encode(null, "UTF-8"));
        // A blank or unknown charset name makes encode return the input unchanged instead of
        // throwing.
        assertEquals("a b", HttpsUtil.encode("a b", " "));
        assertEquals("a b", HttpsUtil.encode("a b", "no-such-charset"));
    }

    @Test
    public void mainPostsSampleFormToGivenUrl() {
        HttpsUtil.main(new String[] {base + "/main"});
        // With only a URL argument, main posts its sample form of xxx=aaa and yyy=bbb to that URL.
        assertEquals("POST /main", method + " " + uri);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertTrue(body, body.contains("xxx=aaa") && body.contains("yyy=bbb"));
    }
}
