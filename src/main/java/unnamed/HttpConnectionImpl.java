/*
 * Implements the MIDP HttpConnection over a raw socket and writes HTTP/1.1 by hand. Callers set
 * the method and headers and may write a body, which is buffered in memory. The first call that
 * needs the response opens the socket and writes the request line, headers and body, using chunk
 * framing when Transfer-Encoding: chunked was set. It then parses the status line and headers into
 * a table with lowercase keys. Request setters throw once the socket exists, and every response
 * getter goes through sendRequest, which does the exchange once per instance; Proxy- headers are
 * kept apart and are not written.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class HttpConnectionImpl implements HttpConnection {
    private SocketConnection socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Checked by ensureOpen before request setters and response queries; init and openSocket set
     * it.
     */
    private boolean open;
    /**
     * Set once the body is flushed and reading the response begins; it stops sendIfNeeded from
     * running the exchange again, even after a failure.
     */
    private boolean requestSent;
    /**
     * True once Transfer-Encoding: chunked is set as a request header. The body is then framed as
     * one chunk plus a terminator, and Content-Length is left out.
     */
    private boolean chunked;
    /**
     * Reentrancy guard held while sendIfNeeded runs; it is cleared in a finally block.
     */
    private boolean sending;
    private URI url;
    private String requestMethod;
    private PropertyTable requestHeaders;
    private PropertyTable responseHeaders;
    private int responseCode;
    private String responseMessage;
    /**
     * Parsed from the content-length response header; it stays 0 if that header is absent or not a
     * number.
     */
    private int contentLength;
    private String protocol;
    /**
     * Shared by readLine for every line and emptied after each call.
     */
    private StringBuffer lineBuffer;
    /**
     * In-memory request body, created by the first openOutputStream or openDataOutputStream and
     * sent in full with the request.
     */
    private ByteArrayOutputStream requestBody;
    private PropertyTable proxyHeaders;

    /**
     * Parses path as a URI, replaces its authority with host and sets the port to 80 when the URI
     * had none.
     */
    public HttpConnectionImpl(String scheme, String host, String path) {
        this.url = new URI(path);
        this.url.authority = host;
        if (this.url.port < 0) {
            this.url.port = 80;
        }

        this.init();
        this.proxyHeaders = new PropertyTable();
    }

    /**
     * Resets to GET with empty header tables, protocol http and response code -1, meaning no
     * response has been read yet.
     */
    private void init() {
        this.open = true;
        this.requestHeaders = new PropertyTable();
        this.responseHeaders = new PropertyTable();
        this.lineBuffer = new StringBuffer(32);
        this.requestMethod = "GET";
        this.responseCode = -1;
        this.protocol = "http";
        if (this.url.port < 0) {
            this.url.port = 80;
        }

    }

    private SocketConnection openSocket() throws IOException {
        SocketConnection result = (SocketConnection) Connector.open("socket://" + this.url.host + ":" + this.url.port);
        this.open = true;
        return result;
    }

    public final long getDate() throws IOException {
        return this.getHeaderFieldDate("date", 0L);
    }

    public final long getExpiration() throws IOException {
        return this.getHeaderFieldDate("expires", 0L);
    }

    public final String getFile() {
        return this.url.path;
    }

    /**
     * parseHeaders stores response keys in lowercase, so the lookup lowercases the name; the call
     * triggers the exchange if it has not run yet.
     */
    public final String getHeaderField(String name) throws IOException {
        this.ensureOpen();
        this.sendRequest();
        return this.responseHeaders.getProperty(name.toLowerCase());
    }

    public final String getHeaderField(int n) throws IOException {
        this.ensureOpen();
        this.sendRequest();
        // An index past the last header gives null instead of an error.
        return n >= this.responseHeaders.size() ? null : this.responseHeaders.getValueAt(n);
    }

    public final long getHeaderFieldDate(String name, long defaultValue) throws IOException {
        this.ensureOpen();
        this.sendRequest();

        // Parse failures of these three kinds fall back to defaultValue.
        try {
            return DateParser.parse(this.getHeaderField(name));
        } catch (NumberFormatException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (NullPointerException ignored) {
        }

        return defaultValue;
    }

    public final int getHeaderFieldInt(String name, int defaultValue) throws IOException {
        this.ensureOpen();
        this.sendRequest();

        // An absent header makes Integer.parseInt(null) throw NumberFormatException, a kind of
        // IllegalArgumentException, so it returns defaultValue just as a non-numeric value does.
        try {
            return Integer.parseInt(this.getHeaderField(name));
        } catch (IllegalArgumentException ignored) {
        } catch (NullPointerException ignored) {
        }

        return defaultValue;
    }

    public final String getHeaderFieldKey(int n) throws IOException {
        this.ensureOpen();
        this.sendRequest();
        return n >= this.responseHeaders.size() ? null : this.responseHeaders.getKeyAt(n);
    }

    public final String getHost() {
        return this.url.host;
    }

    public final long getLastModified() throws IOException {
        return this.getHeaderFieldDate("last-modified", 0L);
    }

    public final int getPort() {
        return this.url.port;
    }

    public final String getProtocol() {
        return this.protocol;
    }

    public final String getQuery() {
        return this.url.query;
    }

    public final String getRef() {
        return this.url.fragment;
    }

    public final String getRequestMethod() {
        return this.requestMethod;
    }

    /**
     * Names starting with Proxy- are looked up in the separate proxy table that setRequestField
     * fills.
     */
    public final String getRequestProperty(String name) {
        return name.startsWith("Proxy-") ? this.proxyHeaders.getProperty(name) : this.requestHeaders.getProperty(name);
    }

    public final int getResponseCode() throws IOException {
        this.ensureOpen();
        this.sendRequest();
        return this.responseCode;
    }

    public final String getResponseMessage() throws IOException {
        this.ensureOpen();
        this.sendRequest();
        return this.responseMessage;
    }

    public final String getURL() {
        return this.url.toString();
    }

    /**
     * Allowed only before the socket opens. Only HEAD, GET and POST are accepted, compared
     * case-sensitively.
     */
    public final void setRequestMethod(String method) throws IOException {
        this.ensureOpen();
        if (this.socket != null) {
            throw new IOException("connection already open");
        } else if (!method.equals("HEAD") && !method.equals("GET") && !method.equals("POST")) {
            throw new IOException("unsupported method");
        } else {
            this.requestMethod = method;
        }
    }

    public final void setRequestProperty(String name, String value) throws IOException {
        this.ensureOpen();
        if (this.socket != null) {
            throw new IOException("connection already open");
        } else {
            int pos = 0;

            // a line break inside a value is only allowed when followed by a space or tab
            do {
                pos = value.indexOf('\n', pos);
                if (pos == -1) {
                    // No further LF was found, so every line break seen was a CRLF followed by a
                    // space or tab, and the value is stored.
                    this.setRequestField(name, value);
                    return;
                }

                if (pos == 0 || value.charAt(pos - 1) != '\r') {
                    break;
                }

                // Steps past the LF so that the loop condition checks the character after it and
                // indexOf resumes from there.
                pos += 1;
            } while (pos < value.length() && (value.charAt(pos) == ' ' || value.charAt(pos) == '\t'));

            // For example, "a\r\n b" passes, while "a\r\nb", a bare "a\nb" and a trailing "a\r\n" are
            // rejected.
            throw new IllegalArgumentException("illegal value found");
        }
    }

    /**
     * An IOException from sending is swallowed and reported as null, the same as a missing header.
     */
    public final String getEncoding() {
        try {
            return this.getHeaderField("content-encoding");
        } catch (IOException ignored) {
            return null;
        }
    }

    public final long getLength() {
        try {
            this.ensureOpen();
            this.sendRequest();
        } catch (IOException ignored) {
            return -1L;
        }

        // Stays 0 when the response has no valid content-length. A send failure gives -1.
        return (long) this.contentLength;
    }

    public final String getType() {
        try {
            return this.getHeaderField("content-type");
        } catch (IOException ignored) {
            return null;
        }
    }

    public final DataInputStream openDataInputStream() throws IOException {
        // Replaces inputStream with the wrapper so that close() closes the wrapper.
        DataInputStream stream = StringUtil.toDataInput(this.openInputStream());
        this.inputStream = stream;
        return stream;
    }

    /**
     * The returned stream starts just after the response headers, because sendRequest has already
     * read the status line and the headers.
     */
    public final InputStream openInputStream() throws IOException {
        this.ensureOpen();
        this.sendRequest();
        return this.inputStream;
    }

    /**
     * Closes each resource and sets it to null in turn, so a second close does nothing.
     */
    public final synchronized void close() throws IOException {
        if (this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
        }

        if (this.requestBody != null) {
            this.requestBody.close();
            this.requestBody = null;
        }

        if (this.outputStream != null) {
            this.outputStream.close();
            this.outputStream = null;
        }

        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }

    }

    /**
     * A connection allows one body stream; opening a second throws. The bytes stay in memory until
     * the request is sent.
     */
    private DataOutputStream openRequestStream() throws IOException {
        if (this.requestBody != null) {
            throw new IOException();
        } else {
            this.requestBody = new ByteArrayOutputStream();
            return new DataOutputStream(this.requestBody);
        }
    }

    public final DataOutputStream openDataOutputStream() throws IOException {
        return this.openRequestStream();
    }

    public final OutputStream openOutputStream() throws IOException {
        return this.openRequestStream();
    }

    /**
     * Reads one status line and skips a single blank line before it. For "HTTP/1.1 200 OK", the
     * first space is at 8, so the version is HTTP/1.1. In "200 OK" the next space is at 3, so end
     * is 12, giving code 200 and message OK. A line without a reason phrase, such as "HTTP/1.1
     * 204", throws.
     */
    private void parseStatusLine(InputStream stream) throws IOException {
        String statusLine = null;
        // Cleared first so that any failure leaves the code at -1 and the message null.
        this.responseCode = -1;
        this.responseMessage = null;
        String line = this.readLine(stream);
        if (line != null && line.length() == 0) {
            line = this.readLine(stream);
        }

        this.responseCode = -1;
        this.responseMessage = null;
        if (line == null) {
            throw new IOException("response empty");
        } else {
            int pos = line.indexOf(32);
            if (pos < 0) {
                throw new IOException("cannot find status code in response");
            } else {
                statusLine = line.substring(0, pos);
                if (!statusLine.startsWith("HTTP")) {
                    throw new IOException("response does not start with HTTP");
                } else if (line.length() <= pos) {
                    throw new IOException("status line ends after HTTP version");
                } else {
                    int reasonPos = line.substring(pos + 1).indexOf(32);
                    if (reasonPos < 0) {
                        throw new IOException("cannot find reason phrase in response");
                    } else {
                        int end = reasonPos + (pos + 1);
                        if (line.length() <= end) {
                            throw new IOException("status line end after status code");
                        } else {
                            try {
                                this.responseCode = Integer.parseInt(line.substring(pos + 1, end));
                            } catch (NumberFormatException nfe) {
                                throw new IOException("status code in response is not a number");
                            }

                            this.responseMessage = line.substring(end + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the bytes up to an LF as chars and drops every CR. At end of stream it returns null
     * and discards any partial line. Each byte is cast to a char on its own, so only single-byte
     * characters come through intact.
     */
    private String readLine(InputStream stream) throws IOException {
        try {
            while (true) {
                int b = stream.read();
                if (b < 0) {
                    return null;
                }
                if (b == 13) {
                    continue;
                }
                if (b == 10) {
                    return this.lineBuffer.toString();
                }
                this.lineBuffer.append((char) b);
            }
        } finally {
            // Runs on every exit, including exceptions, so the shared buffer starts empty on the
            // next call.
            this.lineBuffer.setLength(0);
        }
    }

    /**
     * Adds header lines until a blank line or the end of the stream. Keys are lowercased and
     * values trimmed. A line that starts with a space or tab after the first header is appended to
     * the previous value with CRLF and overwrites that entry, so "X: a" followed by "\tb" stores
     * "a\r\n\tb".
     */
    private void parseHeaders(InputStream stream) throws IOException {
        boolean first = true;
        // Starts at the current last entry, so a second call after a 100 response keeps
        // continuation indexes correct; headers from the first block stay in the table.
        int index = this.responseHeaders.size() - 1;
        String lastLine = null;

        while (true) {
            String line;
            try {
                line = this.readLine(stream);
            } catch (IOException e) {
                throw new IOException(e.getMessage());
            }

            if (line == null) {
                return;
            }

            if (line.equals("")) {
                return;
            }

            if (!first && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                lastLine = lastLine + "\r\n" + line;
                this.responseHeaders.setPropertyAt(index, lastLine);
            } else {
                // Splits at the first colon (char code 58). A line without a colon, or one with an
                // empty key, throws.
                int separator = line.indexOf(58);
                if (separator < 0) {
                    throw new IOException("malformed header field");
                }

                String key = line.substring(0, separator).toLowerCase();
                if (key.length() == 0) {
                    throw new IOException("malformed header field, no key");
                }

                String value = "";
                if (line.length() > separator + 1) {
                    value = line.substring(separator + 1).trim();
                }

                // A non-numeric content-length is ignored, and the earlier value is kept.
                if (key.equals("content-length")) {
                    try {
                        this.contentLength = Integer.parseInt(value);
                    } catch (IllegalArgumentException ignored) {
                    } catch (NullPointerException ignored) {
                    }
                }

                // index then points at the entry just added, where continuation lines are written.
                ++index;
                this.responseHeaders.addProperty(key, value);
                lastLine = value;
                first = false;
            }
        }
    }

    /**
     * Writes the request line and all headers in one write. A buffered body with no Content-Length
     * gets one from its current size, so the body must be complete before the first response
     * query. Connection: close is always added directly, which skips setRequestField's filter on
     * that name.
     */
    private synchronized void sendRequestHeader() throws IOException {
        if (this.socket == null) {
            throw new IOException("sendRequestHeader(): connection is closed");
        } else {
            if (this.getRequestProperty("Content-Length") == null && this.requestBody != null) {
                this.setRequestField("Content-Length", Integer.toString(this.requestBody.size()));
            }

            StringBuffer buffer = new StringBuffer(256);
            buffer.append(this.requestMethod);
            buffer.append(" ");
            String file = this.url.authority;
            if (file != null) {
                buffer.append(file);
            } else {
                file = this.url.path;
                if (file == null) {
                    file = "/";
                }

                buffer.append(file);
            }

            if (this.url.query != null) {
                buffer.append("?");
                buffer.append(this.url.query);
            }

            buffer.append(" ");
            buffer.append("HTTP/1.1");
            buffer.append("\r\n");
            // The Host header gets only the host part parsed from the authority.
            this.setRequestField("Host", (new URI(this.url.authority)).host);
            if (this.chunked) {
                this.setRequestField("Transfer-Encoding", "chunked");
            }

            this.requestHeaders.setProperty("Connection", "close");
            int count = this.requestHeaders.size();

            for (int i = 0; i < count; ++i) {
                String key = this.requestHeaders.getKeyAt(i);
                // Content-Length is left out when chunked, because the body is framed in chunks
                // instead.
                if (!key.equals("Content-Length") || !this.chunked) {
                    buffer.append(key);
                    buffer.append(": ");
                    String value = this.requestHeaders.getValueAt(i);
                    buffer.append(value);
                    buffer.append("\r\n");
                }
            }

            buffer.append("\r\n");
            this.outputStream.write(buffer.toString().getBytes());
        }
    }

    /**
     * A Connection header is dropped, whatever the case of its name. Names starting with Proxy- go
     * to the proxy table. Transfer-Encoding: chunked, matched case-sensitively, turns on chunk
     * framing.
     */
    private void setRequestField(String name, String value) {
        new StringBuffer().append("setRequestField ").append(name).append("=").append(value);
        if (name.toLowerCase().equals("connection")) {
            new StringBuffer().append("ignore Connection: ").append(value).append(" header");
        } else if (name.startsWith("Proxy-")) {
            this.proxyHeaders.setProperty(name, value);
        } else {
            if (name.equals("Transfer-Encoding") && value.equals("chunked")) {
                this.chunked = true;
            }

            this.requestHeaders.setProperty(name, value);
        }
    }

    /**
     * Sends the buffered body, then reads the response head. When chunked, a 26-byte body goes out
     * as "1a" CRLF, the bytes and CRLF, followed by the "0" CRLF CRLF terminator; an empty body
     * sends only the terminator. A 100 response is skipped by reading one more status line and
     * header block.
     */
    private void finishRequestGetResponseHeader() throws IOException {
        // Set before any I/O, so a failure here is not retried by later queries.
        this.requestSent = true;
        if (this.socket == null) {
            throw new IOException("sendRequestHeader(): connection is closed");
        } else {
            if (this.requestBody != null) {
                byte[] body = this.requestBody.toByteArray();
                if (this.chunked && body.length > 0) {
                    this.outputStream.write((Integer.toHexString(body.length) + "\r\n").getBytes());
                }

                this.outputStream.write(body);
                if (this.chunked && body.length > 0) {
                    this.outputStream.write("\r\n".getBytes());
                }

                // Emptied after sending, so the same bytes are not written again.
                this.requestBody.reset();
            }

            if (this.chunked) {
                this.outputStream.write("0\r\n\r\n".getBytes());
            }

            this.outputStream.flush();
            this.parseStatusLine(this.inputStream);
            this.parseHeaders(this.inputStream);
            if (this.responseCode == 100) {
                this.parseStatusLine(this.inputStream);
                this.parseHeaders(this.inputStream);
            }

        }
    }

    /**
     * Every response query comes here: it connects, writes the headers, then sends the body and
     * reads the response.
     */
    private void sendRequest() throws IOException {
        this.sendIfNeeded(false, true);
    }

    /**
     * Does nothing once the request is sent or while a send is in progress. The first flag forces
     * chunk framing, and the second decides whether the body is sent and the response read now.
     */
    private void sendIfNeeded(boolean bodyNotAllowed, boolean chunked) throws IOException {
        if (!this.sending && !this.requestSent) {
            this.sending = true;

            try {
                if (bodyNotAllowed) {
                    this.chunked = true;
                }

                this.connectAndSend();
                if (chunked) {
                    this.finishRequestGetResponseHeader();
                }
            } finally {
                this.sending = false;
            }

        }
    }

    /**
     * Connects and writes headers only while no socket exists, so the headers go out once.
     */
    private void connectAndSend() throws IOException {
        if (this.socket == null) {
            this.streamConnect();
            this.sendRequestHeader();
        }
    }

    /**
     * Opens the socket and both streams at most once each.
     */
    private synchronized void streamConnect() throws IOException {
        if (this.socket == null) {
            this.socket = this.openSocket();
        }

        if (this.outputStream == null) {
            this.outputStream = this.socket.openOutputStream();
            this.inputStream = this.socket.openInputStream();
        }
    }

    /**
     * Guards request setters and response queries.
     */
    private void ensureOpen() throws IOException {
        if (!this.open) {
            throw new IOException("Connection closed");
        }
    }
}
