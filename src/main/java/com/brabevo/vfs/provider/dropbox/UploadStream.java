/*
 * Uploads a file to Dropbox through an upload session, streaming written bytes straight into the
 * open HTTP request body. The first write or flush starts the session. After each full chunk the
 * open request is completed and an append request continues at the running byte offset. close
 * completes the last request and sends the finish call, which commits the file at path and records
 * the resulting entry. Each step must complete the previous request before opening the next,
 * because the session id comes only from the start reply.
 */
package com.brabevo.vfs.provider.dropbox;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadStream extends FileObjectOutputStream {
	private OutputStream output;
	private HttpURLConnection connection;
	private String sessionId;
	/**
	 * Total bytes written across all chunks; used as the cursor offset for the append and finish
	 * calls.
	 */
	private long offset;
	/**
	 * Bytes sent in the current request; reset to 0 when a new append request opens.
	 */
	private int chunkWritten;
	/**
	 * 157286400 bytes is 150 MiB (150 * 1024 * 1024) per request.
	 */
	private int chunkSize = 157286400;
	private FileObject entry;
	private DropboxFile file;
	private String path;
	private long clientModified;
	private TokenRestClient authProvider;

	/**
	 * fileSize is not stored. A modifiedTime of -1 leaves client_modified out of the finish call.
	 */
	public UploadStream(DropboxFile file, String fileName, long fileSize, long modifiedTime) {
		this.file = file;
		clientModified = modifiedTime;
		path = UriHelper.joinPath(file.getUri().getPath(), fileName);
		authProvider = new DropboxTokenProvider(file.getUri().getAuthority());
	}

	public UploadStream(DropboxFile file, String name, TokenRestClient authProvider) {
		this(file, name, -1, -1);
		this.authProvider = authProvider;
	}

	private void openUploadSession() throws IOException {
		file.getClient();

		URL url = new URL("https://content.dropboxapi.com/2/files/upload_session/start");
		Map<String, String> headers = new HashMap<>();
		headers.put("Content-Type", "application/octet-stream");

		connection = authProvider.openConnection2("POST", url, headers, null);
		connection.setDoOutput(true);
		output = connection.getOutputStream();
	}

	private void appendChunk() throws IOException {
		readSessionId();
		file.getClient();

		URL url = new URL("https://content.dropboxapi.com/2/files/upload_session/append_v2");
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Dropbox-API-Arg", "{\"cursor\": {\"session_id\": " + JSONObject.quote(sessionId) + ",\"offset\": " + offset + "}}");
		headers.put("Content-Type", "application/octet-stream");
		connection = authProvider.openConnection2("POST", url, headers, null);
		connection.setDoOutput(true);
		output = connection.getOutputStream();
	}

	/**
	 * The last start or append request is complete only when writing ends, so it is read here,
	 * first. offset is the total number of bytes written, which is what the finish cursor needs.
	 */
	private void finishSession() throws IOException {
		readSessionId();

		file.getClient();
		URL url = new URL("https://content.dropboxapi.com/2/files/upload_session/finish");
		String args = "{\"cursor\": {\"session_id\": " + JSONObject.quote(sessionId) + ",\"offset\": " + offset + "}," +
				"\"commit\": {\"path\": " + JSONObject.quote(path);

		if (clientModified != -1)
			args += ",\"client_modified\": \"" + DropboxClient.DATE_FORMAT.format(new Date(clientModified)) + "\"";

		args += "}}";

		Map<String, String> headers = new HashMap<>();
		headers.put("Dropbox-API-Arg", args);
		headers.put("Content-Type", "application/octet-stream");

		String body = authProvider.postText(url, headers, (String)null);

		try {
			JSONObject entryInfo = new JSONObject(body);
			URI fileUri = new URI("dropbox", file.getUri()
					.getAuthority(), entryInfo.getString("path_lower"), null, null);
			entry = new DropboxFile2(fileUri, entryInfo);
		} catch (JSONException | URISyntaxException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * Reading the response code completes the start or append request; the session_id comes from
	 * the start reply. Only a 200 closes output and disconnects. Other statuses log headers and
	 * the error body, then throw.
	 */
	private void readSessionId() throws IOException {
		file.getClient();

		String body;
		switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				try {
					body = authProvider.readString(connection);
					// Only the start reply is parsed for the id; append replies leave sessionId
					// unchanged.
					if (sessionId == null) sessionId = new JSONObject(body).getString("session_id");
				} catch (JSONException ex) {
					throw new IOException(ex);
				}

				if (output != null) output.close();
				connection.disconnect();
				break;

			default:
				authProvider.logHeaders(connection);
				authProvider.logErrorStream(connection);
				throw new IOException(connection.getResponseMessage());
		}
	}

	@Override
	public FileObject getFileObject() {
		return entry;
	}

	protected void ensureStarted() throws IOException {
		openUploadSession();
	}

	@Override
	public void close() throws IOException {
		// If nothing was ever written there is no connection, so no request is sent and
		// getFileObject stays null.
		if (connection != null) finishSession();
	}

	@Override
	public void flush() throws IOException {
		if (output == null)
			ensureStarted();
		output.flush();
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (output == null)
			ensureStarted();

		// The chunk limit is checked before writing, so a chunk ends on the first write after it
		// reaches chunkSize. With 4096-byte writes, chunkWritten is 157286400 after 38400 writes,
		// and the next write opens an append at offset 157286400.
		if (chunkWritten >= chunkSize) {
			appendChunk();
			chunkWritten = 0;
		}

		output.write(oneByte);
		chunkWritten++;
		offset++;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	/**
	 * The offset parameter shadows the field, so the running total is updated through this.offset.
	 * A single large write can carry chunkWritten past chunkSize before the next switch.
	 */
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (output == null)
			ensureStarted();

		if (chunkWritten >= chunkSize) {
			appendChunk();
			chunkWritten = 0;
		}

		output.write(buffer, offset, count);
		chunkWritten += count;
		this.offset += count;
	}
}
