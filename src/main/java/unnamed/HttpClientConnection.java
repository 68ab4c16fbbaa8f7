/*
 * Implements HttpConnection by writing HTTP/1.1 by hand over a socket. Method and request
 * properties are accepted only before the socket exists, and a request body written to the output
 * streams is buffered in memory. The first response getter or openInputStream opens the socket,
 * sends the request line and headers, then writes the body, as one chunk in chunked mode, and
 * parses the status line and headers. getResponse runs at most once per connection, and after
 * close every response getter throws.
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

/**
 * HttpConnection implemented over a plain socket connection.
 */
public final class HttpClientConnection implements HttpConnection {
	/**
	 * Null until the first response getter connects; its presence tells the setters that the
	 * request header has already been sent.
	 */
	private SocketConnection socket;
	private String protocol;
	private String method;
	/**
	 * Cleared only by close; checkOpen throws once it is false.
	 */
	private boolean open;

	// incoming
	private InputStream inputStream;
	private String responseMessage;
	private int responseCode;
	/**
	 * readHeaders stores lowercased keys in arrival order, which the index-based getters rely on.
	 */
	private PropertyTable responseHeaders;
	private int contentLength;
	/**
	 * Scratch buffer shared by readLine and emptied after every line.
	 */
	private StringBuffer lineBuffer;

	/**
	 * Parsed from the address argument, with host then replaced by target: the socket goes to
	 * hostName and port, while host is written as the request target.
	 */
	private Url url;

	// outgoing
	private boolean chunked;
	private OutputStream outputStream;
	private PropertyTable proxyHeaders;
	private PropertyTable requestHeaders;
	/**
	 * Holds the whole request body until getResponse writes it after the header.
	 */
	private ByteArrayOutputStream byteOutput;
	/**
	 * exchanging blocks reentrant calls to execute; finished is set as getResponse begins and
	 * stays set even if reading fails.
	 */
	private boolean exchanging;
	private boolean finished;


	/**
	 * The port becomes 80 when the parsed one is negative; responseCode stays -1 until a status
	 * line is parsed.
	 */
	public HttpClientConnection(String url, String target, String address){
		this.url = new Url(address);
		this.url.host = target;
		if (this.url.port < 0){
			this.url.port = 80;
		}
		this.open = true;
		this.requestHeaders = new PropertyTable();
		this.proxyHeaders = new PropertyTable();
		this.responseHeaders = new PropertyTable();
		this.lineBuffer = new StringBuffer(32);
		this.method = "GET";
		responseCode = -1;
		this.protocol = "http";
		if (this.url.port < 0){
			this.url.port = 80;
		}
	}

	private SocketConnection openSocket() throws IOException{
		StringBuffer sb = new StringBuffer();
		sb.append("socket://").append(this.url.hostName).append(":").append(this.url.port);
		SocketConnection sc = (SocketConnection)Connector.open(sb.toString());
		open = true;
		return sc;
	}

	public final long getDate() throws IOException{
		return getHeaderFieldDate("date", 0L);
	}

	public final long getExpiration() throws IOException{
		return getHeaderFieldDate("expires", 0L);
	}

	public final String getFile(){
		return url.path;
	}

	public final String getHeaderField(String key) throws IOException{
		checkOpen();
		ensureResponse();
		// Lowercasing matches the keys stored by readHeaders, so lookups ignore case.
		return responseHeaders.getProperty(key.toLowerCase());
	}

	public final String getHeaderField(int cursor) throws IOException{
		checkOpen();
		ensureResponse();
		// An index past the end gives null instead of an exception.
		if(cursor >= responseHeaders.size()){
			return null;
		}
		return responseHeaders.getValueAt(cursor);
	}

	public final long getHeaderFieldDate(String key, long defaults) throws IOException{
		checkOpen();
		ensureResponse();
		try{
			// A missing header reaches the parser as null; NullPointerException,
			// NumberFormatException or IllegalArgumentException from it all yield defaults.
			return DateParser.parse(getHeaderField(key));
		}catch(NumberFormatException e){
		}catch(IllegalArgumentException e){
		}catch(NullPointerException e){
		}
		return defaults;
	}

	public final int getHeaderFieldInt(String key, int defaultValue) throws IOException{
		checkOpen();
		ensureResponse();
		try{
			// NumberFormatException extends IllegalArgumentException, so a null, missing or
			// non-numeric value such as "12a" returns defaultValue.
			return Integer.parseInt(getHeaderField(key));
		}catch(IllegalArgumentException e){
			return defaultValue;
		}catch(NullPointerException e){
			return defaultValue;
		}
	}

	public final String getHeaderFieldKey(int cursor) throws IOException{
		checkOpen();
		ensureResponse();
		if(cursor >= responseHeaders.size()){
			return null;
		}
		return responseHeaders.getKeyAt(cursor);
	}

	public final String getHost(){
		return url.hostName;
	}

	public final long getLastModified() throws IOException{
		return getHeaderFieldDate("last-modified", 0L);
	}

	public final int getPort(){
		return url.port;
	}

	public final String getProtocol(){
		return protocol;
	}

	public final String getQuery(){
		return url.query;
	}

	public final String getRef(){
		return url.fragment;
	}

	public final String getRequestMethod(){
		return method;
	}

	public final String getRequestProperty(String key){
		if(key.startsWith("Proxy-")){
			return proxyHeaders.getProperty(key);
		}
		return requestHeaders.getProperty(key);
	}

	public final int getResponseCode() throws IOException{
		checkOpen();
		ensureResponse();
		return responseCode;
	}

	public final String getResponseMessage() throws IOException{
		checkOpen();
		ensureResponse();
		return responseMessage;
	}

	public final String getURL(){
		return url.toString();
	}

	public final void setRequestMethod(String method) throws IOException{
		checkOpen();
		if ((this.socket != null)){
			throw new IOException("connection already open");
		}
		// Names are compared case-sensitively; anything but HEAD, GET or POST is refused.
		if (method.equals("HEAD") || method.equals("GET") || method.equals("POST")){
			this.method = method;
		}else{
			throw new IOException("unsupported method");
		}
	}

	public final void setRequestProperty(String key, String value) throws IOException{
		checkOpen();
		if ((this.socket != null)){
			throw new IOException("connection already open");
		}
		int i = 0;
		// Each LF must close a CRLF and be followed by a space or tab: "a\r\n b" passes, while
		// "a\nb" and "a\r\n" throw.
		while((i = value.indexOf('\n', i)) != -1){
			if(i == 0 || value.charAt(i - 1) != '\r'){
				throw new IllegalArgumentException("illegal value found");
			}
			i += 1;
			// a line break is only allowed as a folded line, followed by a space or tab
			if(i >= value.length() || (value.charAt(i) != ' ' && value.charAt(i) != 9)){
				throw new IllegalArgumentException("illegal value found");
			}
		}
		// setField routes Proxy- keys to their own table and switches on chunked mode for
		// Transfer-Encoding: chunked.
		setField(key, value);
	}

	public final String getEncoding(){
		try{
			return getHeaderField("content-encoding");
		}catch(IOException e){
			return null;
		}
	}

	/**
	 * A connect or read error gives -1. The result is 0 when no numeric Content-Length
	 * arrived.
	 */
	public final long getLength(){
		try{
			checkOpen();
			ensureResponse();
		}catch(IOException e){
			return -1;
		}
		return contentLength;
	}

	public final String getType(){
		try{
			return getHeaderField("content-type");
		}catch(IOException e){
			return null;
		}
	}

	/**
	 * The wrapper replaces inputStream so that close() closes it. Like openInputStream, this
	 * sends the request and reads the response header first.
	 */
	public final DataInputStream openDataInputStream() throws IOException{
		DataInputStream dis = new DataInputStream(openInputStream());
		inputStream = dis;
		return dis;
	}

	public final InputStream openInputStream() throws IOException{
		checkOpen();
		ensureResponse();
		return inputStream;
	}

	public final synchronized void close() throws IOException{
		// Streams are closed before the socket, and each reference is nulled, so a second close
		// does no further work.
		open = false;
		if(inputStream != null){
			inputStream.close();
			inputStream = null;
		}
		if (byteOutput != null){
			byteOutput.close();
			byteOutput = null;
		}
		if (outputStream != null){
			outputStream.close();
			outputStream = null;
		}
		if (socket != null){
			socket.close();
			socket = null;
		}
	}

	private DataOutputStream openBodyStream() throws IOException{
		// One body stream per connection: whichever of openOutputStream and openDataOutputStream
		// comes first, a later call throws.
		if(byteOutput != null){
			throw new IOException();
		}
		this.byteOutput = new ByteArrayOutputStream();
		// These bytes are sent only when a response getter first runs, so the body must be
		// complete before any such call.
		return new DataOutputStream(this.byteOutput);
	}

	public final DataOutputStream openDataOutputStream() throws IOException{
		return openBodyStream();
	}

	public final OutputStream openOutputStream() throws IOException{
		return openBodyStream();
	}

	private void readStatusLine(InputStream stream) throws IOException{
		this.responseCode = -1;
		this.responseMessage = null;
		String statusLine = readLine(stream);
		// One empty line before the status line is skipped; a second one fails the parse below.
		if(statusLine != null && statusLine.length() == 0){
			statusLine = readLine(stream);
		}
		this.responseCode = -1;
		this.responseMessage = null;
		if(statusLine == null){
			throw new IOException("response empty");
		}
		int spaceIdx = statusLine.indexOf(32);
		if(spaceIdx < 0){
			throw new IOException("cannot find status code in response");
		}
		String version = statusLine.substring(0, spaceIdx);
		if(!version.startsWith("HTTP")){
			throw new IOException("response does not start with HTTP");
		}
		if(statusLine.length() <= spaceIdx){
			throw new IOException("status line ends after HTTP version");
		}
		// For "HTTP/1.1 200 OK", spaceIdx is 8, the search in "200 OK" finds 3, so reasonIdx is
		// 12, the code "200" and the message "OK"; "HTTP/1.1 200" with no reason phrase throws
		// here.
		int reasonIdx = statusLine.substring(spaceIdx + 1).indexOf(32);
		if(reasonIdx < 0){
			throw new IOException("cannot find reason phrase in response");
		}
		reasonIdx += spaceIdx + 1;
		if(statusLine.length() <= reasonIdx){
			throw new IOException("status line end after status code");
		}
		try{
			this.responseCode = Integer.parseInt(statusLine.substring(spaceIdx + 1, reasonIdx));
		}catch(NumberFormatException e){
			throw new IOException("status code in response is not a number");
		}
		this.responseMessage = statusLine.substring(reasonIdx + 1);
	}
	private String readLine(InputStream stream) throws IOException{
		try{
			while (true){
				int read = stream.read();
				if (read < 0){
					break;
				}
				// CR bytes are dropped wherever they occur, so a line ends at LF; each byte
				// becomes one char, as in ISO-8859-1.
				if (read == 13){
					continue;
				}
				if (read == 10){
					String line = this.lineBuffer.toString();
					return line;
				}
				this.lineBuffer.append((char)read);
			}
			// End of stream gives null even after part of a line was read; the finally clause
			// discards that partial text.
			return null;
		}finally{
			this.lineBuffer.setLength(0);
		}
	}

	private void readHeaders(InputStream stream) throws IOException{
		String lastValue = null;
		// nfields is the index of the last header added, which a continuation line overwrites.
		int nfields = (responseHeaders.size()-1);
		boolean firstLine = true;
		while(true){
			try{
				String line = readLine(stream);
				if (line == null){
					break;
				}
				if (line.equals("")){
					break;
				}
				// A line starting with space or tab extends the previous header: its value becomes
				// the previous value, CRLF, and the raw line; as the first line it is parsed as a
				// normal header.
				if(!firstLine && (line.charAt(0) == ' ' || line.charAt(0) == 9)){
					StringBuffer sb = new StringBuffer();
					sb.append(lastValue).append("\r\n").append(line);
					line = sb.toString();
					responseHeaders.setPropertyAt(nfields, line);
					lastValue = line;
				}else{
					int idx = line.indexOf(':');
					if (idx < 0){
						throw new IOException("malformed header field");
					}
					String key = line.substring(0, idx).toLowerCase();
					if (key.length() == 0){
						throw new IOException("malformed header field, no key");
					}
					// Keys are lowercased but not trimmed, values trimmed: "Content-Length: 42"
					// stores "content-length" with "42", and a non-numeric value leaves
					// contentLength unchanged.
					String value = line.length() <= idx + 1 ? "" : line.substring(idx+1).trim();
					if(key.equals("content-length")){
						try{
							contentLength = Integer.parseInt(value);
						}catch(IllegalArgumentException e){
						}catch(NullPointerException e){
						}
					}
					responseHeaders.addProperty(key, value);
					firstLine = false;
					nfields++;

					lastValue = value;
				}
			}catch(IOException e){
				throw new IOException(e.getMessage());
			}
		}
	}

	private synchronized void sendRequestHeader() throws IOException{
		String part;

		if (socket == null){
			throw new IOException("sendRequestHeader(): connection is closed");
		}
		// Content-Length is filled from the buffered size only when the caller set none and a body
		// stream was opened.
		if ((getRequestProperty("Content-Length") == null) && (byteOutput != null)){
			setField("Content-Length", Integer.toString(byteOutput.size()));
		}

		StringBuffer sb = new StringBuffer(256);
		sb.append(this.method);
		sb.append(" ");

		// A set host is written as the request target in place of the path; otherwise the path,
		// defaulting to "/", is used.
		if (this.url.host != null){
			sb.append(this.url.host);
		}else{
			part = this.url.path;
			if (part == null){
				part = "/";
			}
			sb.append(part);
		}

		if (this.url.query != null){
			sb.append("?");
			sb.append(this.url.query);
		}

		sb.append(" ");
		sb.append("HTTP/1.1");
		sb.append("\r\n");
		// Host takes the host name parsed from the target, overriding any caller value.
		Url target = new Url(this.url.host);
		setField("Host", target.hostName);
		if(this.chunked){
			setField("Transfer-Encoding", "chunked");
		}
		int i = this.requestHeaders.size();

		for(int j = 0; j < i; j++){
			part = this.requestHeaders.getKeyAt(j);
			// In chunked mode Content-Length is left out, since chunk sizes carry the length.
			if(part.equals("Content-Length") && this.chunked){
				if(this.chunked){
				}
			}else{
				sb.append(part);
				sb.append(": ");
				sb.append(this.requestHeaders.getValueAt(j));
				sb.append("\r\n");
			}
		}

		sb.append("\r\n");
		this.outputStream.write(sb.toString().getBytes());
	}

	private void setField(String key, String value){
		String sb = "setRequestField " + key + "=" + value;
		if(key.startsWith("Proxy-")){
			this.proxyHeaders.setProperty(key, value);
		}else{
			if(key.equals("Transfer-Encoding") && value.equals("chunked")){
				this.chunked = true;
			}
			this.requestHeaders.setProperty(key, value);
		}
	}

	private void getResponse() throws IOException{
		finished = true;
		if (this.socket == null){
			throw new IOException("sendRequestHeader(): connection is closed");
		}
		// The body goes out as one chunk: 300 buffered bytes get the prefix "12c\r\n", then the
		// bytes and CRLF, and after them the zero chunk.
		if (this.byteOutput != null && this.byteOutput.size() > 0){
			if (this.chunked){
				this.outputStream.write((Integer.toHexString(this.byteOutput.size()) + "\r\n").getBytes());
			}
			this.outputStream.write(this.byteOutput.toByteArray());
			if (this.chunked){
				this.outputStream.write("\r\n".getBytes());
			}
			this.byteOutput.reset();
		}
		if (this.chunked){
			this.outputStream.write("0\r\n\r\n".getBytes());
		}
		this.outputStream.flush();
		readStatusLine(inputStream);
		readHeaders(inputStream);
		// A 100 status is followed by the real response, so one more status line and header block
		// are read; the interim headers stay in responseHeaders.
		if (responseCode == 100){
			readStatusLine(this.inputStream);
			readHeaders(this.inputStream);
		}
	}

	private void ensureResponse() throws IOException{
		execute(false, true);
	}

	private void execute(boolean chunked_, boolean readResponse) throws IOException{
		// Repeated getters return here, so the request is not sent again.
		if ((this.exchanging) || (this.finished)){
			return;
		}
		this.exchanging = true;
		try{
			if(chunked_){
				this.chunked = true;
			}
			ensureConnected();
			if (readResponse){
				getResponse();
			}
		}finally{
			this.exchanging = false;
		}
	}

	private void ensureConnected()
			throws IOException
	{
		// Returns once socket is set, so the header is sent at most once.
		if (this.socket != null){
			return;
		}
		openStreams();
		sendRequestHeader();
	}

	private synchronized void openStreams() throws IOException{
		if (this.socket == null){
			this.socket = openSocket();
		}
		if (this.outputStream != null){
			return;
		}
		this.outputStream = this.socket.openOutputStream();
		this.inputStream = this.socket.openInputStream();
	}

	private void checkOpen() throws IOException{
		if (!open){
			throw new IOException("Connection closed");
		}
	}

}
