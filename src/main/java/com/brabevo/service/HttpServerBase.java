/*
 * Gives subclasses a minimal HTTP/1.0 server. The constructor binds the port and starts the accept
 * loop. Each ClientHandler parses the request line, the query string and the headers, then passes
 * them to the abstract serve. It writes the returned Response with sendResponse and closes the
 * socket. Only the request line and the headers are read, so serve always gets an empty files set.
 */
package com.brabevo.service;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Small HTTP/1.0 server. The constructor binds the port and starts one accept thread; each
 * connection gets its own thread, which reads one request, passes it to serve and writes the
 * response.
 */
public abstract class HttpServerBase {
	/**
	 * Shared by the constructor and the accept thread. Closing it makes accept throw with isClosed
	 * true, which is the only way the accept loop breaks out other than an interrupt.
	 */
	private final ServerSocket serverSocket;

	/**
	 * Not static, so it is created through a server instance. Headers in header are written after
	 * Content-Type in no fixed order.
	 */
	public class Response {
		public String status;
		public String mimeType;
		public InputStream data;
		public Properties header = new Properties();
		/**
		 * Number of body bytes to send from data; -1 sends data to its end.
		 */
		public long contentLength = -1;

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		/**
		 * The text is sent as UTF-8 bytes. Content-Type is whatever mimeType says.
		 */
		public Response(String status, String mimeType, String text) {
			this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		}

		public void addHeader(String name, String value) {
			header.put(name, value);
		}
	}

	public HttpServerBase(int port) throws IOException {
		serverSocket = new ServerSocket(port);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						// Each accepted connection runs on a thread of its own, so a slow client
						// holds only its own thread.
						new Thread(new ClientHandler(serverSocket.accept())).start();
					} catch (IOException ioe) {
						// An IOException on a closed socket means shutdown, so the loop ends. Any
						// other IOException counts as passing: the thread waits 100 ms before it
						// accepts again, so a repeating error cannot spin the CPU.
						if (serverSocket.isClosed()) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException ie) {
							break;
						}
					}
				}
			}
		});
		// A daemon thread, so the accept loop alone does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * uri is the decoded request path; header names are lower case.
	 */
	public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

	private class ClientHandler implements Runnable {
		private final Socket socket;

		ClientHandler(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				// ISO-8859-1 maps each byte to one char, so the header bytes come through
				// unchanged whatever their encoding.
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String line = in.readLine();
				// A client that closes before sending a request line gets no response; the finally
				// block still closes the socket.
				if (line == null) {
					return;
				}
				StringTokenizer st = new StringTokenizer(line);
				// For "GET /a%20b?x=1 HTTP/1.0", method is "GET" and uri is "/a%20b?x=1", and the
				// version token is ignored. A line with fewer than two tokens throws
				// NoSuchElementException, which the IOException catch does not take, but finally
				// still closes the socket.
				String method = st.nextToken();
				String uri = st.nextToken();
				Properties parms = new Properties();
				int qmi = uri.indexOf('?');
				if (qmi >= 0) {
					// A pair without '=' is dropped, and a repeated name keeps its last value. For
					// "?x=1&y&x=2", parms holds only x=2.
					for (String pair : uri.substring(qmi + 1).split("&")) {
						int sep = pair.indexOf('=');
						if (sep >= 0) {
							// URLDecoder also turns '+' into a space, as form encoding does.
							parms.put(URLDecoder.decode(pair.substring(0, sep), "UTF-8"), URLDecoder.decode(pair.substring(sep + 1), "UTF-8"));
						}
					}
					// The query string is cut off before the path is decoded, so an encoded "%3F"
					// in the path does not split it.
					uri = uri.substring(0, qmi);
				}
				Properties header = new Properties();
				line = in.readLine();
				// Headers end at the first blank line or at the end of the stream.
				while (line != null && line.trim().length() > 0) {
					int p = line.indexOf(':');
					if (p >= 0) {
						// Names are trimmed and lower-cased, and values are trimmed:
						// "Content-Length: 10" is stored as "content-length"="10". A repeated
						// header keeps its last value, and a line without ':' is ignored.
						header.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
					}
					line = in.readLine();
				}
				sendResponse(serve(Uri.decode(uri), method, header, parms, new Properties()));
			} catch (IOException ioe) {
				// The error is only logged; the finally block closes the socket either way.
				ioe.printStackTrace();
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		private void sendResponse(Response r) throws IOException {
			try {
				OutputStream out = socket.getOutputStream();
				PrintWriter pw = new PrintWriter(out);
				// status goes out as given, e.g. "200 OK", after the fixed HTTP/1.0 version.
				pw.print("HTTP/1.0 " + r.status + "\r\n");
				if (r.mimeType != null) {
					pw.print("Content-Type: " + r.mimeType + "\r\n");
				}
				Enumeration<?> e = r.header.propertyNames();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					pw.print(key + ": " + r.header.getProperty(key) + "\r\n");
				}
				// The blank line ends the header. The PrintWriter buffers its text, so it must be
				// flushed before the body is written straight to out, or the body bytes would come
				// before the headers.
				pw.print("\r\n");
				pw.flush();
				if (r.data != null) {
					byte[] buffer = new byte[8192];
					// remaining counts down from contentLength. With 10000 the first read asks for
					// 8192 and the second for 1808, and then remaining is 0. With -1 every read
					// asks for a full buffer and remaining never changes, so only end of stream
					// stops the loop. With 0 no body is sent.
					long remaining = r.contentLength;
					while (remaining != 0) {
						int read = r.data.read(buffer, 0, remaining < 0 || remaining > buffer.length ? buffer.length : (int) remaining);
						// A stream shorter than contentLength ends the body early, without an
						// error.
						if (read == -1) {
							break;
						}
						out.write(buffer, 0, read);
						if (remaining > 0) {
							remaining -= read;
						}
					}
				}
				out.flush();
			} finally {
				// data is closed even when writing fails, so the Response owns its stream only
				// until it is sent.
				if (r.data != null) {
					r.data.close();
				}
			}
		}
	}
}
