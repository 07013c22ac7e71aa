/*
 * Wraps an HTTP response body as an InputStream for OneDrive content. One constructor opens a GET
 * on a given URI, asking for bytes from an offset onward. The other adopts a connection and stream
 * that the caller has already opened. Each read, skip, available and reset call forwards to that
 * stream, first calling reopen() if there is no stream yet. close() closes the stream and then
 * disconnects the connection, so both are released together.
 */
package com.brabevo.vfs.provider.onedrive;

import android.net.Uri;

import com.brabevo.vfs.provider.http.TokenRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class OneDriveInputStream extends InputStream {
	private OneDriveFile item;
	private HttpURLConnection connection;
	private InputStream stream;
    private TokenRestClient http;
    /**
     * Start byte that reopen() asks for. Zero sends no Range header, so the whole content is
     * requested.
     */
    private long offset;

    /**
     * A nonzero offset is sent as an HTTP Range header open at the end, e.g. offset 1000 gives
     * "bytes=1000-". The connection is opened here, so HTTP and network failures surface from the
     * constructor.
     */
    public OneDriveInputStream(Uri uri, long offset) throws IOException {
        connection = (HttpURLConnection)new URL(uri.toString()).openConnection();
        if(offset != 0) {
            connection.addRequestProperty("Range", "bytes=" + offset + "-");
        }
        try {
            stream = connection.getInputStream();
        }
        catch(IOException e) {
            // unlike normal input stream, we close the connection if there was an error
            connection.disconnect();
            throw e;
        }
    }

    /**
     * Takes ownership of a connection whose input stream the caller already obtained. Both are
     * released by close().
     */
    public OneDriveInputStream(HttpURLConnection connection, InputStream stream) {
        this.connection= connection;
        this.stream= stream;
    }

    /**
     * Builds the content URL from the item's API path and opens an authorized GET through the http
     * client, with the same Range rule as the URI constructor. A 200 response supplies the stream.
     * Any unlisted status logs the response headers and error body, then throws with the response
     * message.
     */
    private void reopen() throws IOException {
        URL url = new URL("https://api.onedrive.com/v1.0" + item.getApiPath() + "/content");
        Map<String,String> headers= new HashMap<>();
        if(offset != 0) {
            // add header for offset range
            headers.put("Range", "bytes=" + offset + "-");
        }
        connection = http.openAuthorized(url, "GET", headers, null);
        try
        {
            switch(connection.getResponseCode()) {
                case 200:
                    stream= connection.getInputStream();
                    break;

                case 302:
                    // redirect
                    String getUrl = connection.getHeaderField("Location");
                    break;

                default:
                    http.logHeaders(connection);
                    http.logErrorStream(connection);
                    throw new IOException(connection.getResponseMessage());
            }
        }
        catch(IOException e) {
            // unlike normal input stream, we close the connection if there was an error
            connection.disconnect();
            throw e;
        }
    }

    @Override
	public int available() throws IOException {
		// The lazy open here and in the other delegating methods only runs when no constructor
		// supplied a stream.
		if(stream == null) {
            reopen();
        }
        return stream.available();
	}

	@Override
	public void close() throws IOException {
		// The disconnect sits in finally, so the connection is released even when closing the
		// stream throws.
		try {
		if(stream != null) {
            stream.close();
        }
		}
		finally {
			if(connection != null) {
                connection.disconnect();
            }
		}
	}

	@Override
	public void mark(int readlimit) {
		// not supported
	}

	@Override
	public boolean markSupported() {
		// Callers learn that mark() does nothing; reset() is still forwarded to the underlying
		// stream.
		return false;
	}

	@Override
	public int read() throws IOException {
		if(stream == null) {
            reopen();
        }
        return stream.read();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if(stream == null) {
            reopen();
        }
        return stream.read(buffer);
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if(stream == null) {
            reopen();
        }
        return stream.read(buffer, offset, length);
	}

	@Override
	public void reset() throws IOException {
		if(stream == null) {
            reopen();
        }
        stream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if(stream == null) {
            reopen();
        }
        return stream.skip(byteCount);
	}

}
