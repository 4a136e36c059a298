/*
 * Sends one request per call through HttpURLConnection and returns the body decoded as UTF-8. The
 * parameter map is turned into a form-encoded query, which goes into the url for GET and into the
 * body for any other method. Before the body is read, responseHeaders is set to the headers of
 * that response, and getResponseHeaders returns them. generateOtp is independent of the requests
 * and computes a time-based password from a key.
 */
package com.synoza.util;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Sends form-encoded requests and returns the response body. The headers of the last response
 * stay available.
 */
public class HttpClient {

	private Map<String, List<String>> responseHeaders;

	/**
	 * Sends a request. GET appends the parameters to the url, any other method sends them form
	 * encoded as the body. Parameters without a value are left out.
	 *
	 * @return the response body
	 * @throws IOException when the server could not be reached or answered with an error status
	 */
	public String request(String url, String method, Map<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (param.getValue() != null) {
					// Pairs are joined by ampersands in the map's iteration order, and URLEncoder
					// turns a space into a plus. Example: a=1 and b=x y give a=1&b=x+y.
					if (query.length() > 0) {
						query.append('&');
					}
					query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
			}
		}

		String target = url;
		boolean get = "GET".equals(method);
		if (get && query.length() > 0) {
			// Uses an ampersand when the url already has a query. Example: app.php?x=1 with a=1
			// gives app.php?x=1&a=1.
			target += (url.contains("?") ? "&" : "?") + query;
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
		try {
			connection.setConnectTimeout(AppConstants.DOWNLOAD_TIMEOUT);
			connection.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
			connection.setRequestMethod(method);
			if (!get) {
				connection.setDoOutput(true);
				// The body must be written before getHeaderFields, which sends the request and
				// waits for the response.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			responseHeaders = connection.getHeaderFields();

			// getInputStream throws an IOException for statuses of 400 and above, so an error
			// status never returns a body.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			// disconnect runs both on success and when an exception is thrown.
			connection.disconnect();
		}
	}

	/**
	 * Same as request.
	 */
	public String sendRequest(String url, String method, Map<String, String> params) throws IOException {
		return request(url, method, params);
	}

	/**
	 * @return the headers of the last response, null before the first one
	 */
	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	/**
	 * @return the current time based one-time password (TOTP) of the Base32 key
	 */
	public int generateOtp(String key) {
		// A new authenticator is made on each call. The password depends on the current time step,
		// so calls made in different steps give different values.
		return new GoogleAuthenticator().getTotpPassword(key);
	}
}
