/*
 * Uploads a file's bytes to OneDrive as one HTTP PUT whose body is everything written to this
 * stream. Created with a parent item, a name and a token client, it opens the chunked PUT lazily
 * on the first write or flush. Created with a connection and stream, it writes to them directly.
 * close() ends the body, then reads the response. On 200 or 201 it parses the returned JSON into
 * an OneDriveJsonFile, whose URI is the returned id resolved against the parent's URI. That file
 * is passed to the registered file system's setFlags with 1.
 */
package com.brabevo.vfs.provider.onedrive;

import android.util.Log;

import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.provider.http.RestClient;
import com.brabevo.vfs.provider.http.TokenRestClient;
import com.brabevo.vfs.util.UriHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveOutputStream extends OutputStream {
	public static String tag= OneDriveOutputStream.class.getSimpleName();
	/**
	 * When true, the four-argument constructor logs its arguments under tag.
	 */
	public static boolean debugLogging= false;
	private HttpURLConnection conn;
	private OutputStream stream;
    private OneDriveFile item;
	private String itemName;
    /**
     * Set only by close() after a 200 or 201 reply, from the JSON the server returned.
     */
    private OneDriveFile uploadedItem;
    private TokenRestClient http;

    /**
     * Lazy form: no connection exists until the first write or flush calls openConnection3().
     */
    OneDriveOutputStream(OneDriveFile item, String name, TokenRestClient http) {
        this.item= item;
		itemName= name;
        this.http = http;
    }

    public OneDriveOutputStream(OneDriveFile parentItem, String name, HttpURLConnection conn, OutputStream stream) {
		if(debugLogging) {
			Log.d(tag, "OneDriveOutputStream(" + parentItem + "," + name + "," + conn + "," + stream + ")");
		}
		this.item= parentItem;
		itemName= name;
		this.conn= conn;
		this.stream= stream;
    }

	/**
	 * Reads the whole response body line by line, ending each line with '\n'. The reader is closed
	 * in finally, so the connection's input stream is released even if reading fails.
	 */
	private String readResponse(HttpURLConnection conn) throws IOException {
		String response;
		InputStream inStream= conn.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		try {
			StringBuilder builder = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append('\n');
			}
			response = builder.toString();
		}
		finally {
			reader.close();
		}
		return response;
	}

	private void openConnection3() throws IOException {
		// URLEncoder turns spaces into "+", so those are replaced with "%20" for the path, e.g.
		// "my file.txt" becomes "my%20file.txt".
		URL url = new URL("https://api.onedrive.com/v1.0" + item.getApiPath() + "/children/" + URLEncoder.encode(itemName, "UTF-8").replace("+", "%20") + "/content");
		conn= (HttpURLConnection)RestClient.redirect(url).openConnection();
		try {
			conn.setRequestMethod("PUT");
			conn.addRequestProperty("User-Agent", "com.brabevo.files");
			conn.addRequestProperty("Authorization", "Bearer " + http.getToken());
			conn.setDoOutput(true);
			// Chunk length 0 lets HttpURLConnection use its default chunk size. The body is then
			// streamed as it is written rather than buffered to compute a Content-Length.
			conn.setChunkedStreamingMode(0);
			stream= conn.getOutputStream();
		}
		catch(IOException e) {
			conn.disconnect();
			throw e;
		}
	}

	@Override
	public void close() throws IOException {
		// Closing the output stream completes the request body. Only after that can the response
		// code below be read.
		if(stream != null) {
			try {
				stream.close();
			}
			catch(IOException e) {
				if(conn != null) {
					conn.disconnect();
				}
				throw e;
			}
		}
		if(conn != null) {
			try {
                // Both 200 and 201 are treated as success. Any other code throws with the server's
                // message, and the connection is still disconnected in finally.
                switch(conn.getResponseCode()) {
                    case 200:
                    case 201:
                        String response= readResponse(conn);
                        try {
                            JSONObject uploadedItem = new JSONObject(response);
                            URI uri= UriHelper.resolveUri(item.getUri(), uploadedItem.getString("id"));
                            this.uploadedItem= new OneDriveJsonFile(uri, uploadedItem);
                            FileSystemRegistry.getFileSystem().setFlags(this.uploadedItem, 1);
                        }
                        catch(JSONException|URISyntaxException e) {
                            throw new IOException(e.getMessage());
                        }
                        break;

                    default:
                        throw new IOException(conn.getResponseMessage());
                }
			}
			finally {
				conn.disconnect();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		// The first flush opens the upload, the same as the first write.
		if(stream == null) {
			openConnection3();
		}
		stream.flush();
	}

	@Override
	public void write(int oneByte) throws IOException {
		if(stream == null) {
			openConnection3();
		}
		stream.write(oneByte);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		if(stream == null) {
			openConnection3();
		}
		stream.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if(stream == null) {
			openConnection3();
		}
		stream.write(buffer, offset, count);
	}

}
