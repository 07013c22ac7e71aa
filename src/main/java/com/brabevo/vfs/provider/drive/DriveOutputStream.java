/*
 * Uploads written bytes to Drive through a resumable upload session. The first write, flush or
 * close starts the session: a POST carrying the name, the parent folder id and an optional
 * createdTime returns the session URL in Location, and a chunked PUT to that URL carries the
 * bytes. close ends the body and reads the response, and on 200 or 201 builds a DriveFile2 for the
 * returned id. getFileObject returns that file, and returns null before a successful close.
 * Closing without writing starts a session and uploads an empty body.
 */
package com.brabevo.vfs.provider.drive;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileObjectOutputStream;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveOutputStream extends FileObjectOutputStream {

	private DriveFile file;

	/**
	 * Epoch milliseconds, where -1 means the createdTime field is left out of the session
	 * metadata.
	 */
	private long createdTime;

	private long modifiedTime;

	private String uploadUrl;

	private HttpURLConnection connection;

	private OutputStream output;

	private String fileName;

	private DriveFile createdFile;

	final DriveProvider provider;
	/**
	 * The first constructor builds a DriveAuthenticator from the file URI's authority. The second
	 * constructor runs the first and then replaces this client with the one it was given.
	 */
	private TokenRestClient client;

	public DriveOutputStream(DriveFile file, String fileName, long createdTime,
			long modifiedTime) {
		this.fileName = fileName;
		this.file = file;
		this.createdTime = createdTime;
		this.modifiedTime = modifiedTime;
		provider = file.getService();
		this.client = new DriveAuthenticator(file.getUri().getAuthority());
	}

	public DriveOutputStream(DriveFile file, String fileName, TokenRestClient client){
		this(file, fileName, -1, -1);
		this.client = client;
	}

	private void openUploadStream(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		Map<String, String> requestProperties = new HashMap<>();
		requestProperties.put("Content-Type", "application/octet-stream");
		connection = client.openConnection2("PUT", url,
				requestProperties, null);
		// Chunked mode streams the body without a known length, so the file is not buffered in
		// memory. A chunk length of 0 selects HttpURLConnection's default size.
		connection.setChunkedStreamingMode(0);
		connection.setDoOutput(true);
		try {
			output = connection.getOutputStream();
		} catch (IOException e) {
			// A failure to get the output stream disconnects before rethrowing, and output stays
			// null.
			connection.disconnect();
			throw e;
		}
	}

	private void initiateUpload() throws IOException {
		URL url = new URL(
				"https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable");
		StringBuffer json = new StringBuffer();
		// With name a.txt and parent id P, the body is {"name": "a.txt","parents": ["P"]}, plus a
		// createdTime field in DATE_FORMAT when one is set.
		json.append("{\"name\": ").append(JSONObject.quote(fileName));
		json.append(",\"parents\": [\"").append(file.getFileId()).append("\"]");

		if (createdTime != -1)
			json.append(",\"createdTime\": \"")
					.append(DriveProvider.DATE_FORMAT.format(new Date(
							createdTime)) + "\"");
		json.append("}");
		Map<String, String> requestProperties = new HashMap<>();
		requestProperties.put("Content-Type", "application/json");
		requestProperties
				.put("Content-Length", String.valueOf(json.length()));
		HttpURLConnection connection = client
				.openAuthorized(url, "POST", requestProperties,
						json.toString());
		try {
			// Only 200 is accepted. Any other code logs the headers and error body and throws an
			// IOException with no message. The finally block closes this setup connection in both
			// cases.
			switch (connection.getResponseCode()) {
			case 200:
				uploadUrl = connection.getHeaderField("Location");
				break;
			default:
				client.logHeaders(connection);
				client.logErrorStream(connection);
				throw new IOException();
			}
		} finally {
			connection.disconnect();
		}
		openUploadStream(uploadUrl);

	}

	private void completeUpload() throws IOException {
		// Reading the response code completes the PUT request. Both 200 and 201 are accepted, and
		// the response JSON's id is resolved under the parent folder URI.
		switch (connection.getResponseCode()) {
		case 200:
		case 201:
			String res = client.readString(connection);
			try {
				JSONObject meta = new JSONObject(res);

				createdFile = new DriveFile2(UriHelper.resolveUri(
						file.getUri(), meta.getString("id")));
				FileSystemRegistry.getFileSystem().setFlags(createdFile, 1);
			} catch (JSONException e1) {
				throw new IOException(e1.getMessage());
			} catch (URISyntaxException e) {
				throw new IOException(e.getMessage());
			}
			return;
		default:
			client.logHeaders(connection);
			client.logErrorStream(connection);
			throw new IOException(connection.getResponseMessage());
		}
	}

	@Override
	public FileObject getFileObject() {
		return createdFile;
	}

	@Override
	public void close() throws IOException {
		// The steps run in a fixed order. The session is started if nothing was written, the
		// output is closed so the chunked body ends, and only then is the response read. The
		// finally block disconnects even when completeUpload throws.
		try {
			if (output == null) {
				initiateUpload();
			}
			if (output != null) {
				output.close();
			}
			if (connection != null) {
				completeUpload();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		if (output == null) {
			initiateUpload();
		}
		output.flush();
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (output == null) {
			initiateUpload();
		}
		output.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if (output == null) {
			initiateUpload();
		}
		output.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (output == null) {
			initiateUpload();
		}
		output.write(buffer, offset, count);
	}
}
