package se.dradedex.util.httpClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The reply to a request made by HttpConnection. The body is read completely when the reply
 * arrives, so it can be fetched any number of times.
 */
public class HttpResponse {
    private final int statusCode;
    private final String reasonLine;
    private final byte[] content;
    private final Charset charset;

    HttpResponse(int statusCode, String reasonLine, byte[] content, Charset charset) {
        this.statusCode = statusCode;
        this.reasonLine = reasonLine;
        this.content = content;
        this.charset = charset;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The reason phrase of the status line, such as "OK" or "Not Found".
     */
    public String getReasonLine() {
        return reasonLine;
    }

    /**
     * The body decoded with the charset of its Content-Type, UTF-8 when none is given.
     */
    public String getContentAsString() {
        return new String(content, charset);
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }
}
