/*
 * Stand-in for the HttpRequest of the Brazil toolkit, which no
 * registry serves: the members that AktMessage.send() calls, handed
 * on to java.net.HttpURLConnection.
 */
package sunlabs.brazil.util.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
    /** The status line of the answer, set by connect() */
    public String status;
    private final HttpURLConnection connection;

    public HttpRequest(String url) throws IOException {
        this(new URL(url));
    }

    public HttpRequest(URL url) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
    }

    public void setMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public void setRequestHeader(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    /** The request body; it is sent with a Content-Length by connect() */
    public OutputStream getOutputStream() throws IOException {
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    /** Sends the request and reads the status of the answer */
    public void connect() throws IOException {
        connection.getResponseCode();
        status = connection.getHeaderField(0);
    }

    /** The body of the answer, an error answer's too */
    public InputStream getInputStream() throws IOException {
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return in != null ? in : new ByteArrayInputStream(new byte[0]);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public void disconnect() {
        connection.disconnect();
    }
}
