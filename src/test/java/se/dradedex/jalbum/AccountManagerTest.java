package se.dradedex.jalbum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.DigestUtil;

/**
 * Asking the account service, found through the PAD file, for an account's status.
 */
class AccountManagerTest {

    private static HttpServer server;

    @BeforeAll
    static void startService(@TempDir File configDir) throws IOException {
        System.setProperty("progDir", new File("app").getAbsolutePath());
        System.setProperty("configDir", configDir.getAbsolutePath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/pad.xml", ex -> reply(ex, "<pad><Program_Version>1.0</Program_Version>"
            + "<JalbumExtension_Data>verifyCidUrl=\"" + base + "/verify-cid\"</JalbumExtension_Data></pad>"));
        server.createContext("/verify-cid", ex -> {
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            if ("alice".equals(form.get("userName")) && DigestUtil.md5("alice:secret").equals(form.get("cid"))) {
                reply(ex, "<reply><result>ok</result><status username=\"Alice\" accountType=\"free\" paid=\"false\""
                    + " validLicense=\"false\"/></reply>");
            } else {
                reply(ex, "<reply><result>fail</result><reason>wrongPassword</reason></reply>");
            }
        });
        server.start();
        System.setProperty("padUrl", base + "/pad.xml");
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void statusOfAnUnpaidAccount() throws Exception {
        AccountManager.AccountStatus status = AccountManager.getJalbumAccountStatus("alice", "secret");
        assertEquals("Alice", status.get("username"));
        assertEquals("free", status.get("accountType"));
        assertEquals("false", status.get("validLicense"));
        assertFalse(status.isPaid());
        assertNull(status.getAccountExpires());
    }

    @Test
    void wrongPasswordIsRefusedWithAText() {
        AuthenticationException ex = assertThrows(AuthenticationException.class,
            () -> AccountManager.getJalbumAccountStatus("alice", "guess"));
        assertEquals("wrongPassword", ex.getMessage());
        assertNotEquals("ui.wrongPassword", Msg.get("ui." + ex.getMessage()));
    }
}
