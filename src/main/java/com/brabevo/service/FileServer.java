/*
 * Serves registered files over HTTP, answering each request with either the whole file or one
 * requested byte range. setFile records a FileObject and its MIME type under a request path, and
 * serve looks both up by the request URI. serve reads a single "bytes=start-end" Range header,
 * then chooses among a 200 full response, a 206 partial response, a 416 or a 404. The body stream
 * is wrapped in LoggingInputStream, which logs each call the response makes as it reads the file.
 * An IOException while opening the file becomes a 403 response.
 */
package com.brabevo.service;

import android.util.Log;

import com.brabevo.vfs.FileObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FileServer extends HttpServerBase {
	private static final String tag = FileServer.class.getSimpleName();
	/**
	 * Shared by getInstance; it is created on the first call, and the port given on any later call
	 * is ignored.
	 */
	private static FileServer instance;
	/**
	 * Both maps are keyed by the same normalized path and filled together in setFile, so a path
	 * that has a file also has its MIME type.
	 */
	private final Map<String, FileObject> fileMap = Collections.synchronizedMap(new HashMap<String, FileObject>());
	private final Map<String, String> mimeTypeMap = Collections.synchronizedMap(new HashMap<String, String>());
	
	public static FileServer getInstance(int port) throws IOException {
		if(instance == null) {
			instance = new FileServer(port);
		}
		return instance;
	}
	
	public FileServer(int port) throws IOException {
		super(port);
	}
	
	/**
	 * Belongs to the outer server, so all LoggingInputStream instances share it: whichever stream
	 * makes the next three-argument read after a skip, or after construction, dumps that buffer's
	 * first 16 bytes.
	 */
	private boolean dumpHeaders = true;
	/**
	 * Passes every call through to the wrapped stream and logs it, so the order of reads, skips
	 * and resets is visible in the log.
	 */
	private class LoggingInputStream extends InputStream {
		private final String logTag = LoggingInputStream.class.getSimpleName();
		InputStream stream;
		
		public LoggingInputStream(InputStream stream) {
			Log.d(logTag, "DebugInputStream(" + stream + ")");
			this.stream = stream;
		}

		@Override
		public int available() throws IOException {
			Log.d(logTag, "available()");
			return stream.available();
		}

		@Override
		public void close() throws IOException {
			Log.d("TAG", this + " close()");
			stream.close();
		}

		@Override
		public void mark(int readlimit) {
			Log.d(logTag, "mark(" + readlimit + ")");
			stream.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			Log.d(logTag, "markSupported()");
			return stream.markSupported();
		}

		@Override
		public int read() throws IOException {
			Log.d(logTag, "read()");
			return stream.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			Log.d(logTag, "read(" + buffer + ")");
			return stream.read(buffer);
		}
		
		int bytesRead = 0;
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// The dump always reads buffer indexes 0 to 15, whatever offset and read say.
			int read = stream.read(buffer, offset, length);
			if(dumpHeaders) {
				StringBuffer bytes = new StringBuffer();
				for(int i=0; i < 16; i++) {
					bytes.append(Integer.toHexString(buffer[i]));
					bytes.append(' ');
				}
				Log.d(logTag, bytes.toString());
				dumpHeaders = false;
			}
			// Running total across this stream's reads; it is logged as "read/total" next to each
			// call.
			bytesRead += read;
			Log.d(logTag, "read(" + buffer + "," + offset + "," + length + ") " + read + "/" + bytesRead);
			return read;
		}

		@Override
		public synchronized void reset() throws IOException {
			Log.d(logTag, "reset()");
			stream.reset();
		}

		@Override
		public long skip(long byteCount) throws IOException {
			Log.d(logTag, "skip(" + byteCount + ")");
			long res = stream.skip(byteCount);
			// Re-arms the hex dump so the first bytes read after a seek are logged.
			dumpHeaders = true;
			return res;
		}
		
	}

	private void logResponse(Response r) {
		Enumeration<?> e = r.header.propertyNames();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) r.header.get(key);
			System.out.println("RSP " + key + "=" + value);
		}
	}

	private void logRequest(String uri, String method, Properties header, Properties parms,
			Properties files) {
		Log.d(tag, "REQ " + method + " '" + uri + "' ");

		Enumeration<?> e = header.propertyNames();
		while (e.hasMoreElements()) {
			String value = (String) e.nextElement();
			Log.d(tag, "  REQ HDR: '" + value + "' = '" + header.getProperty(value) + "'");
		}
		e = parms.propertyNames();
		while (e.hasMoreElements()) {
			String value = (String) e.nextElement();
			Log.d(tag, "  REQ PRM: '" + value + "' = '" + parms.getProperty(value) + "'");
		}
		e = files.propertyNames();
		while (e.hasMoreElements()) {
			String value = (String) e.nextElement();
			Log.d(tag, "  REQ UPLOADED: '" + value + "' = '" + files.getProperty(value) + "'");
		}
	}
	
	@Override
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		Response res = null;
		// Lookup is by exact URI, so "/a.mp4" matches only what setFile stored as "/a.mp4".
		FileObject file = fileMap.get(uri);
		String mimeType = mimeTypeMap.get(uri);
		try {
			logRequest(uri, method, header, parms, files);
			if(file == null) {
				 return new Response("404 Not Found", "text/plain", "Error 404, file not found.");
			} else {
				long fileLen = file.getLength();
				long startFrom = 0;
				long endAt = -1;
				// Only the first "start-end" pair is parsed. For "bytes=100-199", startFrom is 100
				// and endAt is 199. For "bytes=100-", startFrom is set to 100 before the empty end
				// fails to parse, so endAt stays -1. For "bytes=-500", minus is 0, so the whole
				// file is sent.
				String range = header.getProperty("range");
				if(range != null) {
					if(range.startsWith("bytes=")) {
						range = range.substring("bytes=".length());
						int minus = range.indexOf('-');
						if(minus > 0) {
							try {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus+1));
							} catch (NumberFormatException nfe) {}
						}
					}
				}
				
				Log.d(tag, "startFrom " + startFrom + " endAt " + endAt);
				
				// A range starting at 0 gets a 200 with the full file, even when it has an end
				// such as "bytes=0-99".
				if(startFrom == 0l) {
					InputStream is = new LoggingInputStream(file.openInputStream());
					Log.d("TAG", is + " openInputStream(" + file.getUri() +")");
					res = new Response("200 OK", mimeType, is);
					res.contentLength = fileLen;
					res.addHeader("Content-Length", "" + fileLen);
				} else {
					// A start at or past the length gets a 416. With fileLen 1000, "bytes=1000-"
					// is refused.
					if(startFrom >= fileLen) {
						res = new Response("416 Requested Range Not Satisfiable", "text/plain", "");
						res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
					} else {
						// An open or oversized end is clamped to the last byte. With fileLen 1000,
						// "bytes=100-" gives endAt 999 and dataLen 900, sent as "bytes
						// 100-999/1000".
						if(endAt < 0 || endAt >= fileLen) {
							endAt = fileLen-1;
						}
						long dataLen = endAt - startFrom + 1;
						if(dataLen < 0) {
							dataLen = 0;
						}
						Log.d(tag, "dataLen " + dataLen);
						
						InputStream fis = file.openInputStreamAt(startFrom);
						InputStream is = new LoggingInputStream(fis);
						Log.d("TAG", is + " openInputStream(" + file.getUri() +"," + startFrom + ")");
						res = new Response("206 Partial Content", mimeType, is);
						res.addHeader("Content-Length", "" + dataLen);
						res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
						res.contentLength = dataLen;
					}
				}
			}
		} catch (IOException ioe) {
			// Any IOException from getLength or opening the stream replaces the response with this
			// 403.
			res = new Response("403 Forbidden", "text/plain", "FORBIDDEN: Reading file failed.");
			ioe.printStackTrace();
		}
		logResponse(res);
		return res;
	}

	/**
	 * The file is served at the request path uri; a name without a leading "/" is served at
	 * "/" + name.
	 */
	public void setFile(String uri, FileObject file, String mimeType) {
		// Normalizes names so that "a.mp4" and "/a.mp4" both map to the request path "/a.mp4".
		String path = uri.startsWith("/") ? uri : "/" + uri;
		fileMap.put(path, file);
		mimeTypeMap.put(path, mimeType);
	}
}
