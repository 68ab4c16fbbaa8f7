/*
 * Builds HTTP requests for one API method from parameters added in order, held in two parallel
 * vectors that every method indexes together. createRequest can append an MD5 signature parameter,
 * then gives a ResourceRequest either a query-string URL (GET) or an encoded body (POST).
 * enablePost and setRawBody switch to POST and turn signing off, and they affect only later
 * createRequest calls.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ApiRequestBuilder {

	private boolean usePost;
	/**
	 * Parallel to paramValues: index i of both holds one parameter; duplicates are allowed and
	 * insertion order is kept.
	 */
	private Vector paramNames = new Vector();
	private Vector paramValues = new Vector();
	private String apiMethod;
	/**
	 * Cleared by enablePost and disableSigning, and nothing here sets it back to true, so POST
	 * requests go out unsigned.
	 */
	private boolean signRequests = true;
	/**
	 * When set, encodedBody sends it as is in place of the encoded parameters.
	 */
	private String rawBody;
		
	public ApiRequestBuilder(String method) {
		apiMethod = method;
	}
	
	public final ApiRequestBuilder addParam(String name, String value) {
		paramNames.addElement(name);
		paramValues.addElement(value);
		return this;
	}	
	
	/**
	 * Hashes name1value1name2value2...secret in insertion order, skipping any "format" parameter:
	 * for a=1, b=2 and secret m the hashed text is a1b2m. An api_sig still in the list would be
	 * hashed too, which is why createRequest removes the last one first.
	 */
	private String signParams(String secret) throws UnsupportedEncodingException {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < paramNames.size(); i++) {
			String name = (String) paramNames.elementAt(i);
			if ("format".equals(name)) continue;
			String value = (String) paramValues.elementAt(i);
			buffer.append(name);
			buffer.append(value);
		}
		buffer.append(secret);
		String res = md5Hex(buffer.toString());
		return res;
	}

	/**
	 * Hex form of the MD5 of the string's UTF-8 bytes, two lowercase digits per byte; a byte 0x0A
	 * gives "a" from toHexString and is padded to "0a".
	 */
	public final static String md5Hex(String line) throws UnsupportedEncodingException {		
		MD5Digest d = new MD5Digest();
		byte[] buff = line.getBytes("UTF-8");
		d.update(buff, 0, buff.length);
		byte[] result = new byte[MD5Digest.getDigestSize()];
		d.finishDigest(result, 0);
		StringBuffer res = new StringBuffer();
		String hex;
		for (int i = 0; i < result.length; i++) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so toHexString gives ff
			// and not ffffffff.
			hex = Integer.toHexString(result[i] & 0xff);
			if (hex.length() < 2) res.append("0"); 
			res.append(hex);
		}		
		return res.toString();
	}
	
	public final HttpRequest createRequest(String serviceUrl, DownloadListener l) throws UnsupportedEncodingException {
		// The method name serves as the secret. api_sig is added as an ordinary parameter after
		// signing, so it goes out last; any api_sig from an earlier call is dropped first.
		int oldSig = paramNames.lastIndexOf("api_sig");
		if (signRequests && oldSig >= 0) {
			paramNames.removeElementAt(oldSig);
			paramValues.removeElementAt(oldSig);
		}
		if (signRequests) addParam("api_sig", signParams(apiMethod));
		// Only POST gets a body; for GET the parameters, api_sig included, travel in the URL built
		// by buildUrl.
		ResourceRequest r = new ResourceRequest(buildUrl(serviceUrl), l, null, 10, usePost ? encodedBody() : null);		
		if (usePost) r.setContentType(5);
		return r;
	}
	
	private byte[] encodedBody() throws UnsupportedEncodingException {
		String bodyStr = null;
		if (rawBody != null) {
			bodyStr = rawBody;
		}
		else {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < paramNames.size(); i++) {			
				// The last flag is false only for the final parameter, so a=1 and b=2 give a=1&b=2
				// with no trailing ampersand.
				appendParam(buffer, (String) paramNames.elementAt(i), (String) paramValues.elementAt(i), i < paramNames.size() - 1);
			}
			bodyStr = buffer.toString();
		}
		return bodyStr.getBytes("UTF-8");
	}
	
	public static void appendParam(StringBuffer buffer, String name, String value) {
		appendParam(buffer, name, value, true);	
	}
	
	/**
	 * A null or empty value yields just name=, and only the value is URL-encoded; the name goes in
	 * as given.
	 */
	public static void appendParam(StringBuffer buffer, String name, String value, boolean append) {
		buffer.append(name);
		buffer.append('=');
		if (StringUtil.isNotEmpty(value)) buffer.append(Encoder.encode(value));
		if (append) {
			buffer.append("&");
		}		
	}
	
	/**
	 * With POST the parameters go in the body, so the URL is returned unchanged; with no
	 * parameters no question mark is added.
	 */
	private String buildUrl(String url) {
		if (usePost) return url;		
		StringBuffer buffer = new StringBuffer(url);
		if (paramNames.size() > 0) {
			buffer.append("?");
		}
		for (int i = 0; i < paramNames.size(); i++) {			
			appendParam(buffer, (String) paramNames.elementAt(i), (String) paramValues.elementAt(i), i < paramNames.size() - 1);
		}
		return buffer.toString();
	}
	
	/**
	 * Signing is switched off as well, so a POST request never carries api_sig.
	 */
	public final void enablePost() {
		usePost = true;
		disableSigning();
	}
	
	public final void disableSigning() {
		signRequests = false;
	}
	
	/**
	 * A raw body replaces the encoded parameters and implies POST.
	 */
	public final void setRawBody(String postBody) {
		enablePost();
		rawBody = postBody;
	}
}
