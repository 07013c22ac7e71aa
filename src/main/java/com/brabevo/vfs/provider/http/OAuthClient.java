/*
 * Posts form-encoded requests to an OAuth token endpoint and returns the raw response body as
 * text. fetchToken and refreshToken build the parameter map, postForm joins it into a body, and
 * postBody sends it and reads the reply; no JSON parsing happens here.
 */
package com.brabevo.vfs.provider.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class OAuthClient {
	private static final String TAG = OAuthClient.class.getSimpleName();

	/**
	 * Lines are rejoined with a newline after each one, so any non-empty result ends in a newline
	 * and CRLF line ends come back as LF.
	 */
	private String readResponse(HttpURLConnection connection) throws IOException {
		InputStream input = connection.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));

		try {
			StringBuilder content = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append('\n');
			}
			return content.toString();
		} finally {
			reader.close();
		}
	}

	private String postBody(URL url, Map<String, String> headers, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) RestClient.redirect(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			if (headers != null) {
				for (String name : headers.keySet()) {
					connection.addRequestProperty(name, headers.get(name));
				}
			}
			connection.addRequestProperty("User-Agent", "com.example.files");
			// Set rather than added, so it replaces any Content-Type the caller passed in headers.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);

			OutputStream output = connection.getOutputStream();
			try {
				output.write(body.getBytes("UTF-8"));
			} finally {
				output.close();
			}

			// Any status other than 200 throws with the response message; the finally block
			// disconnects in every case.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseMessage());
			return readResponse(connection);
		} finally {
			connection.disconnect();
		}
	}

	private String postForm(URL url, Map<String, String> headers, Map<String, String> parameters) throws IOException {
		StringBuilder buffer = new StringBuilder();
		// Pairs are joined with & in HashMap iteration order, so their order is unspecified; names
		// and values are appended as given.
		for (String name : parameters.keySet()) {
			if (buffer.length() > 0) buffer.append('&');
			buffer.append(name).append('=').append(parameters.get(name));
		}
		return postBody(url, headers, buffer.toString());
	}

	public String fetchToken(String tokenEndpoint, String code, String refreshToken, String clientId, String clientSecret) throws IOException {
		URL url = new URL(tokenEndpoint);
		Map<String, String> parameters = new HashMap<>();
		parameters.put("client_id", clientId);
		parameters.put("client_secret", clientSecret);
		parameters.put("redirect_uri", URLEncoder.encode(code, "UTF-8"));
		return refreshToken(url, parameters, refreshToken, null);
	}

	/**
	 * Adds grant_type, refresh_token and an optional scope to the caller's map, changing it in
	 * place.
	 */
	public String refreshToken(URL url, Map<String, String> parameters, String refreshToken, String scope) throws IOException {
		parameters.put("grant_type", "refresh_token");
		parameters.put("refresh_token", refreshToken);
		if (scope != null) parameters.put("scope", scope);

		return postForm(url, null, parameters);
	}
}
