/*
 * Streams a Dropbox file's contents from a start offset over one authorized POST to the download
 * endpoint. Construction makes no request: the first read, skip, available or reset opens the
 * connection through the TokenRestClient, and every later call goes to that response stream. close
 * releases the stream and the connection.
 */
package com.brabevo.vfs.provider.dropbox;

import com.brabevo.vfs.provider.http.TokenRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DownloadStream extends InputStream {
	/**
	 * Null until connect succeeds; each reading method checks it to open the connection lazily.
	 */
	private InputStream input;
	private HttpURLConnection connection;
	private DropboxFile file;
	private long offset;
	private TokenRestClient authProvider;

	public DownloadStream(DropboxFile file, long offset, TokenRestClient authProvider) {
		this.file = file;
		this.offset = offset;
		this.authProvider = authProvider;
	}

	protected void connect() throws IOException {
		URL url = new URL("https://content.dropboxapi.com/2/files/download");
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "");
		headers.put("Dropbox-API-Arg", "{\"path\": " + JSONObject.quote(file.getUri().getPath()) + "}");

		// Offset 1024 sends Range bytes=1024-, asking for everything from that byte on; offset 0
		// omits the header and gets the whole file.
		if (offset != 0)
			headers.put("Range", "bytes=" + offset + "-");

		connection = authProvider.openAuthorized(url, "POST", headers, null);

		// 200 for a full body and 206 for a ranged one are accepted; any other status, or a
		// failure reading the status, disconnects before rethrowing and leaves input null.
		try {
			switch (connection.getResponseCode()) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL:
					break;
				default:
					throw new IOException(connection.getResponseMessage());
			}
		} catch (IOException ex) {
			connection.disconnect();
			throw ex;
		}

		input = connection.getInputStream();
	}

	@Override
	public int available() throws IOException {
		if (input == null)
			connect();
		return input.available();
	}

	@Override
	public void close() throws IOException {
		try {
			if (input != null)
				input.close();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	public void mark(int limit) {
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read() throws IOException {
		if (input == null)
			connect();
		return input.read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		if (input == null)
			connect();
		return input.read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (input == null)
			connect();
		return input.read(b, off, len);
	}

	@Override
	public void reset() throws IOException {
		if (input == null)
			connect();
		input.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if (input == null)
			connect();
		return input.skip(byteCount);
	}
}
