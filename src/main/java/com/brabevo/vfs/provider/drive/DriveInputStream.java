/*
 * Lazy InputStream over a Drive file's content. Nothing is requested until the first read, skip,
 * available or reset call. That call opens one authorized HTTP connection, and every later call
 * delegates to its response stream. Native Google document, spreadsheet and presentation files go
 * through the export endpoint as the matching Office Open XML type, while all other types are
 * fetched with alt=media. close releases both the stream and the connection.
 */
package com.brabevo.vfs.provider.drive;

import com.brabevo.vfs.provider.http.RestClient;
import com.brabevo.vfs.provider.http.TokenRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DriveInputStream extends InputStream {
	private HttpURLConnection connection;

	private InputStream stream;

	private DriveFile file;

	private TokenRestClient provider;

	/**
	 * Start position within the content. A value of 1024 sends the open-ended header
	 * "bytes=1024-", and 0 sends no Range header at all.
	 */
	private long offset;

	public DriveInputStream(DriveFile file, long offset, TokenRestClient provider) {
		this.file = file;
		this.offset = offset;
		this.provider = provider;
	}

	private void open() throws IOException {

		String exportedFormat = null;
		String mimeType = file.getMimeType();
		switch (mimeType) {
		case "application/vnd.google-apps.document":
			exportedFormat = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			break;
		case "application/vnd.google-apps.spreadsheet":
			exportedFormat = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			break;
		case "application/vnd.google-apps.presentation":
			exportedFormat = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			break;
		}
		// Any mime type not listed in the switch leaves exportedFormat null and takes the plain
		// download path.
		if (exportedFormat == null)
			openDownload(file);
		else
			openExport(file, exportedFormat);
	}

	private void openDownload(DriveFile file) throws IOException {
		URL url = new URL("https://www.googleapis.com/drive/v3/files/"
				+ file.getFileId() + "?alt=media");
		// The token is read once, sent in the Authorization header, and handed to
		// checkResponseCode, so the check concerns the exact token this request used.
		String token = provider.getToken();
		connection = (HttpURLConnection) RestClient.redirect(url).openConnection();
		if (offset != 0)
			connection.addRequestProperty("Range", "bytes=" + offset + "-");
		connection.addRequestProperty("Authorization", "Bearer " + token);
		provider.checkResponseCode(connection, token);

		// stream is assigned only after checkResponseCode returns. If the check throws, stream
		// stays null and the next read calls open again.
		stream = connection.getInputStream();
	}

	private void openExport(DriveFile file, String mimeType)
			throws IOException {
		DriveProvider drive = new DriveProvider(file.getUri().getAuthority());
		URL url = new URL("https://www.googleapis.com/drive/v3/files/"
				+ file.getFileId() + "/export" + "?mimeType=" + mimeType);
		String token = provider.getToken();
		connection = (HttpURLConnection) RestClient.redirect(url).openConnection();
		// Exports take the same Range handling as downloads, so an offset also applies to the
		// converted file.
		if (offset != 0)
			connection.addRequestProperty("Range", "bytes=" + offset + "-");
		connection.addRequestProperty("Authorization", "Bearer " + token);
		provider.checkResponseCode(connection, token);

		stream = connection.getInputStream();
	}

	@Override
	public int available() throws IOException {
		if (stream == null)
			open();
		return stream.available();
	}

	@Override
	public void close() throws IOException {
		// The finally block disconnects even when closing the stream throws. If open never ran,
		// both fields are null and close does nothing.
		try {
			if (stream != null) {
				stream.close();
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void mark(int readLimit) {
		// don't support.
	}

	@Override
	public boolean markSupported() {

		return false;
	}

	@Override
	public int read() throws IOException {
		if (stream == null)
			open();
		return stream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (stream == null)
			open();
		return stream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		if (stream == null)
			open();
		return stream.read(buffer, byteOffset, byteCount);
	}

	@Override
	public void reset() throws IOException {
		if (stream == null)
			open();
		// reset opens the connection first if needed, so reset on an unopened stream starts the
		// request.
		stream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if (stream == null)
			open();
		return stream.skip(byteCount);
	}
}
