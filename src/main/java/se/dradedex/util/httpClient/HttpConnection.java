package se.dradedex.util.httpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends form posts to one URL over HttpURLConnection. A post in progress can be aborted from
 * another thread with abortConnection(), which makes it fail with a ModuleException.
 */
public class HttpConnection {
    private final URL url;
    private volatile HttpURLConnection connection;
    private volatile boolean aborted = false;

    /**
     * @throws MalformedURLException if url is null or not a valid URL
     */
    public HttpConnection(String url) throws IOException {
        this(url != null ? new URL(url) : null);
    }

    /**
     * @throws MalformedURLException if url is null
     */
    public HttpConnection(URL url) throws IOException {
        if (url == null) {
            throw new MalformedURLException("No URL given");
        }
        this.url = url;
    }

    /**
     * Posts data as an application/x-www-form-urlencoded form, keys and values encoded as UTF-8.
     * A null value is sent as an empty string. The reply is returned whatever its status.
     */
    public HttpResponse Post(Map data) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=');
            form.append(URLEncoder.encode(e.getValue() != null ? e.getValue().toString() : "", "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.US_ASCII);

        URLConnection uc = url.openConnection();
        if (!(uc instanceof HttpURLConnection)) {
            throw new ModuleException("Not an HTTP URL: " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) uc;
        connection = conn;
        try {
            if (aborted) {
                throw new ModuleException("Connection aborted");
            }
            Log.DEBUG("HttpConnection: POST " + url + " (" + body.length + " bytes)\n");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            if (status < 0) {
                throw new ModuleException("Not a valid HTTP reply from " + url);
            }
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] content = new byte[0];
            if (in != null) {
                try (InputStream is = in) {
                    content = is.readAllBytes();
                }
            }
            Log.DEBUG("HttpConnection: " + status + " " + conn.getResponseMessage() + " (" + content.length + " bytes)\n");
            return new HttpResponse(status, conn.getResponseMessage(), content, charsetOf(conn.getContentType()));
        } catch (IOException ex) {
            if (aborted && !(ex instanceof ModuleException)) {
                ModuleException me = new ModuleException("Connection aborted");
                me.initCause(ex);
                throw me;
            }
            throw ex;
        } finally {
            connection = null;
        }
    }

    /**
     * Aborts a post running in another thread by closing its connection, or the next post if
     * none is running.
     */
    public void abortConnection() {
        aborted = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            Log.DEBUG("HttpConnection: aborting " + url + "\n");
            conn.disconnect();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            int i = contentType.toLowerCase().indexOf("charset=");
            if (i >= 0) {
                String name = contentType.substring(i + 8).split(";")[0].trim().replace("\"", "");
                try {
                    return Charset.forName(name);
                } catch (IllegalArgumentException ex) {
                    // Unknown charset: fall back to UTF-8
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
