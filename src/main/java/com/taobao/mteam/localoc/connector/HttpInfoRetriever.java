/*
 * Sends form-style HTTP requests through HttpURLConnection and returns the response body as a
 * string, or null on failure. The invokeRpc overloads fill in defaults and retry doInvokeRpc.
 * doInvokeRpc builds a GET query URL or a POST body from the same name-value pairs, applies the
 * shared timeouts and headers, re-sends to a 301, 302 or 303 Location itself, and reads the body
 * with readResponse. isRpcAvailable only checks whether a URL answers with a 2xx status.
 */
package com.taobao.mteam.localoc.connector;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.NameValuePair;

public class HttpInfoRetriever {
	public static final int RETRY_LIMIT = 5;
	private static final int CONNECTION_TIME_OUT = 15000;
	private static final int READ_TIME_OUT = 20000;
	private static final String USER_AGENT = "Demo Rpchelper";

	private static final String TAG = "HttpInfoRetriever";
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Delegates to the platform's default hostname verifier. Only isRpcAvailable sets it, for
	 * https URLs.
	 */
	final static HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	// invoke传输接口,传输数据
	public static String invokeRpc(String url, List<NameValuePair> params,
			boolean post, int retryLimit, boolean needSig, String charset) {

		// Makes up to retryLimit attempts and sleeps 2 s after every null result, the last one
		// included, so five failures add about 10 s of waiting. A retryLimit of 0 or less returns
		// null without sending anything. An interrupt during the sleep is printed, and the loop
		// goes on.
		for (int i = 0; i < retryLimit; i++) {
			String result = doInvokeRpc(url, params, post, needSig, charset);

			if (result != null)
				return result;

			try {
				TimeUnit.MILLISECONDS.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String invokeRpc(String url, List<NameValuePair> params,
			boolean post, int retryLimit, boolean needSig) {
		return invokeRpc(url, params, post, retryLimit, needSig, "utf-8");
	}

	public static String invokeRpc(String url, List<NameValuePair> params,
			boolean post, int retryLimit) {
		return invokeRpc(url, params, post, retryLimit, false);
	}

	public static String invokeRpc(String url, List<NameValuePair> params,
			boolean post) {
		return invokeRpc(url, params, post, RETRY_LIMIT);
	}

	/**
	 * The shortest form sends a GET with five attempts, needSig false and utf-8 decoding.
	 */
	public static String invokeRpc(String url, List<NameValuePair> params) {
		return invokeRpc(url, params, false);
	}

	/**
	 * Sends a default GET with the common settings and returns true only for a 2xx code. Any
	 * exception, including a malformed URL, gives false.
	 */
	public static boolean isRpcAvailable(String url) {
		try {
			URL urlObject = new URL(url);
			HttpURLConnection conn;
			String protocol = urlObject.getProtocol();
			if (protocol.toLowerCase(Locale.ENGLISH).equals("https")) {
				HttpsURLConnection sslConnection = (HttpsURLConnection) urlObject
						.openConnection();
				sslConnection.setHostnameVerifier(DEFAULT_VERIFIER);
				conn = sslConnection;
			} else {
				conn = (HttpURLConnection) urlObject.openConnection();
			}

			setCommonSettings(conn);

			if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300)
				return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	private static String doInvokeRpc(String url, List<NameValuePair> params,
			boolean post, boolean needSig, String charset) {
		try {
			// For a GET the params go into the query string. For a POST the URL is used as given
			// and the params are written as the body.
			URL urlObject = post ? new URL(url) : buildUrl(url, params);
			HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();

			conn.setDoOutput(post);

			setCommonSettings(conn);
			if (post) {
				// The body must be written before getResponseCode, which sends the request and
				// waits for the reply.
				setPostSettings(conn, params);
			}

			int status = conn.getResponseCode();
			if (status < 200 || status > 299) {
				printError("the status code is " + status);
				// Redirects the connection did not follow itself are re-sent to the Location
				// header with the same params. Everything from the first '?' after position 0 is
				// dropped first, so a/b?x=1 becomes a/b.
				if (status == 302 || status == 301 || status == 303) {
					String newUrl = conn.getHeaderField("Location");
					int index = newUrl.indexOf('?');

					if (index > 0)
						newUrl = newUrl.substring(0, index);

					if (newUrl == null)
						return null;

					return doInvokeRpc(newUrl, params, post, needSig, charset);
				}
				return null;
			}

			// finally get the response message
			return readResponse(conn, charset);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decodes the whole body in the given charset, 1024 chars at a time. When getInputStream
	 * throws FileNotFoundException, the error stream is read instead. Open, encoding or read
	 * failures return null, and once the reader is open it is closed on every path.
	 */
	private static String readResponse(HttpURLConnection conn, String charset) {
		InputStreamReader isr = null;

		try {
			isr = new InputStreamReader(new BufferedInputStream(
					conn.getInputStream()), charset);
		} catch (FileNotFoundException e1) {
			try {
				isr = new InputStreamReader(new BufferedInputStream(
						conn.getErrorStream()), charset);
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return null;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		StringBuilder sb = new StringBuilder();
		CharBuffer cb = CharBuffer.allocate(BUFFER_SIZE);

		try {
			while (isr.read(cb) > 0) {
				// flip exposes the chars just read to toString, and clear resets the buffer for
				// the next read.
				cb.flip();
				sb.append(cb.toString());
				cb.clear();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			FileManager.closeFd(isr);
		}

		printError(sb.toString());

		return sb.toString();
	}

	/**
	 * Every request gets a connection close header, a 15 s connect timeout, a 20 s read timeout,
	 * redirect following and the fixed user agent.
	 */
	private static void setCommonSettings(HttpURLConnection conn) {
		conn.setRequestProperty("connection", "close");
		conn.setConnectTimeout(CONNECTION_TIME_OUT); // set 15s connection
		// timed out
		conn.setReadTimeout(READ_TIME_OUT); // set 20s read timed out
		conn.setInstanceFollowRedirects(true); // set redirect
		conn.setRequestProperty("User-agent", USER_AGENT);
	}

	private static void setPostSettings(HttpURLConnection conn,
			List<NameValuePair> params) throws IOException {
		// if the method is post, you should disable cache
		// and set the method explicitly
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");

		String postContent = buildRequest(params);

		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

		dos.writeBytes(postContent);
		dos.flush();
		dos.close();
	}

	/**
	 * Joins pairs as name=value separated by '&' and URL-encodes only the value, as UTF-8. Pairs
	 * with a null name or value are skipped. For example, [a="x y", b=null, c="1"] gives
	 * "a=x+y&c=1", and a null list gives "".
	 */
	private static String buildRequest(List<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		if (params == null)
			return "";

		for (NameValuePair nvp : params) {
			if (nvp.getName() == null || nvp.getValue() == null)
				continue;
			sb.append(nvp.getName()).append("=")
					.append(URLEncoder.encode(nvp.getValue(), "UTF-8"))
					.append("&");
		}
		// drop the trailing '&'
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		printDebug(sb.toString());
		return sb.toString();
	}

	// return the query url with the url and params
	private static URL buildUrl(String url, List<NameValuePair> params)
			throws MalformedURLException, UnsupportedEncodingException {

		// With no params the URL is used unchanged, so no '?' is added.
		if (params == null || params.size() == 0)
			return new URL(url);

		StringBuilder sb = new StringBuilder();

		sb.append(url).append("?").append(buildRequest(params));
		printDebug(sb.toString());
		return new URL(sb.toString());
	}

	private static void printError(String msg) {
		Log.e(TAG, msg);
	}

	private static void printDebug(String msg) {
		Log.d(TAG, msg);
	}

}
