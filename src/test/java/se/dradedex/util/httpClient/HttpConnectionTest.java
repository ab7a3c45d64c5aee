/*
 * Runs HttpConnection against the JDK's built-in HttpServer on a free local port. One test checks
 * that a form POST is URL-encoded and that the reply is read in full, even with an error status,
 * and can be read more than once. The other checks that calling abortConnection from another
 * thread makes a blocked Post fail. start keeps the server so stop can shut it down after each
 * test.
 */
package se.dradedex.util.httpClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

class HttpConnectionTest {
    private HttpServer server;

    private String start(String path, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void postSendsFormAndBuffersReply() throws IOException {
        String url = start("/likes", ex -> {
            // The handler echoes the method and the decoded form. The encoded body is plain ASCII,
            // and UTF-8 decoding reverses the percent-encoding, so "Bäsic & co" comes back only if
            // the client encoded ä as UTF-8 and escaped the space and the ampersand.
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            String reply = ex.getRequestMethod() + " " + URLDecoder.decode(form, StandardCharsets.UTF_8);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // A 404 with a body: the response must still give the status code, the reason "Not
            // Found" and the content.
            ex.sendResponseHeaders(404, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        Map<String, String> data = new LinkedHashMap<>();
        data.put("skin", "Bäsic & co");
        data.put("like", "true");
        HttpResponse resp = new HttpConnection(url).Post(data);
        assertEquals(404, resp.getStatusCode());
        assertEquals("Not Found", resp.getReasonLine());
        assertEquals("POST skin=Bäsic & co&like=true", resp.getContentAsString());
        // Reading the content a second time gives the same text, so the reply is kept in memory
        // rather than read from a stream that can only be read once.
        assertEquals("POST skin=Bäsic & co&like=true", resp.getContentAsString());
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void abortFromAnotherThreadFailsRunningPost() throws Exception {
        // received opens once the request reaches the handler, and release lets the handler
        // finish. Waiting on received makes the abort happen while Post is waiting for the reply.
        CountDownLatch received = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = start("/slow", ex -> {
            received.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // end the exchange
            }
            ex.close();
        });
        HttpConnection conn = new HttpConnection(url);
        new Thread(() -> {
            try {
                received.await();
                conn.abortConnection();
            } catch (InterruptedException e) {
                // no abort
            }
        }).start();
        try {
            assertThrows(IOException.class, () -> conn.Post(Map.of("a", "b")));
        } finally {
            // Releasing in finally lets the handler thread finish even when the assertion fails.
            release.countDown();
        }
    }
}
