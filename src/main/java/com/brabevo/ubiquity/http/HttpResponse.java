/*
 * Writes an HTTP response to a socket in one of two ways. sendText builds a complete HTTP/1.0
 * response with a text/plain type, a Date header and the body, then closes the socket's output
 * stream. getWriter and getOutputStream instead write an HTTP/1.1 status line plus the headers set
 * earlier through setHeader and setContentType, then hand the stream to the caller for the body.
 * Headers must therefore be set before either call, and each call writes the header block again.
 */
package com.brabevo.ubiquity.http;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class HttpResponse {
	private static final String TAG = HttpResponse.class.getSimpleName();
	private OutputStream output;
	private Socket socket;
	private Properties headers;
	/**
	 * Formats Date header values; the static block below fixes its time zone to GMT.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Read only by writeResponse, and no code here changes it from 200 OK.
	 */
	private String status = "200 OK";
	
	public HttpResponse(Socket socket){
		this.socket = socket;
		this.headers = new Properties();
	}

	/**
	 * The status line carries only the numeric code, such as 'HTTP/1.0 200', with no reason
	 * phrase. A Date header is added unless the caller supplies one. The body is copied until data
	 * ends when totalBytes is -1; otherwise at most totalBytes bytes are copied in chunks of up to
	 * 2048. An IOException closes the socket.
	 */
	private void sendResponse(int status, String mimeType, Properties header,
			InputStream data, long totalBytes) {
		try {
			OutputStream out = socket.getOutputStream();

			PrintWriter pw = new PrintWriter(out);
			pw.print("HTTP/1.0 " + status + " \r\n");

			if (mimeType != null) {
				pw.print("Content-Type: " + mimeType + "\r\n");
			}

			if (header == null || header.getProperty("Date") == null) {
				pw.print("Date: " + dateFormat.format(new Date()) + "\r\n");
			}

			if (header != null) {
				Enumeration<?> e = header.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String value = header.getProperty(key);
					pw.print(key + ": " + value + "\r\n");
				}
			}

			pw.print("\r\n");
			// Flushes the header text before body bytes go straight to out, keeping the two in
			// order.
			pw.flush();

			if (data != null) {
				byte[] buff = new byte[2048];
				while (totalBytes == -1 || totalBytes > 0) {
					int read;
					if (totalBytes == -1) {
						// read a buffer of variable size
						read = data.read(buff);
					} else {
						// read a buffer of max size
						int readAhead = totalBytes > buff.length ? buff.length
								: (int) totalBytes;
						read = data.read(buff, 0, readAhead);
						totalBytes -= read;
					}
					if (read > 0) {
						out.write(buff, 0, read);
					} else {
						// read == -1 stream ended, totalBytes are ignored
						// read == 0 totalBytes are ignored
						break;
					}
				}
			}
			// Closing a socket's output stream also closes the socket, so the connection ends
			// here.
			out.flush();
			out.close();
			if (data != null) {
				data.close();
			}
		} catch (IOException ioe) {
			// Couldn't write? No can do.
			try {
				socket.close();
			} catch (Throwable t) {
			}
		}
	}
	
	/**
	 * Flushing pushes the status line and headers to the socket before the caller writes any body.
	 */
	private void writeResponse(PrintWriter pw) {
		Log.d(TAG,"writeResponse");
		pw.print("HTTP/1.1 " + status + " \r\n");
        Log.d(TAG,"HTTP/1.1 " + status + " \\r\\n");
		if (headers != null) {
			Enumeration<?> e = headers.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = headers.getProperty(key);
				pw.print(key + ": " + value + "\r\n");
                Log.d(TAG,key + ": " + value + "\\r\\n");
			}
		}
		pw.print("\r\n");
        Log.d(TAG,"\\r\\n");
		pw.flush();
	}
	
	/**
	 * Content-Length is sent only if it was set through setHeader.
	 */
	public OutputStream getOutputStream() throws IOException {
		output = socket.getOutputStream();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(output));  
		writeResponse(pw);	
		return output;
	}
	
	/**
	 * Encodes with the platform default charset and uses the exact byte count as the body limit.
	 */
	public void sendText(int status, String text){
		byte[] bytes = text.getBytes();
		InputStream inputStream = new ByteArrayInputStream(bytes);
		sendResponse(status, "text/plain", null, inputStream,
				bytes.length);
	}

	public void setContentType(String string) {
		setHeader("Content-Type", string);
		
	}

	public void setHeader(String string, String string2) {
		headers.setProperty(string, string2);
	}

	/**
	 * The writer buffers output, so callers must flush or close it for the body to reach the
	 * socket.
	 */
	public PrintWriter getWriter() throws IOException {
		output = socket.getOutputStream();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(output));  
        writeResponse(pw);
		return pw;
	}

}
