/*
 * Parses an HTTP request from a stream. parseRequest reads the request line and headers, decodes
 * the path and query parameters, and sets the body byte budget from content-length. The class is
 * itself a FilterInputStream whose read methods count down that budget. readLine, readByte and
 * readBuffered all draw on one shared 8192-byte buffer, so line parsing and body reads can be
 * interleaved. For multipart/form-data bodies, nextPart scans forward to the next boundary line
 * and parses the part headers. The returned Part then streams its content through writeTo up to
 * the next delimiter, setting finished when the closing boundary appears.
 */
package com.brabevo.ubiquity.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.StringTokenizer;

@SuppressWarnings("ALL")
public class HttpRequest extends FilterInputStream {

	private static final String TAG = HttpRequest.class.getSimpleName();
	/**
	 * Created by parseRequest, which must run before getParameter, getHeader or getContentLength
	 * can look anything up.
	 */
	private Properties parameters;
	private Properties headers;

	private String contentType;
	/**
	 * Bytes of the multipart boundary, set by the first nextPart call.
	 */
	private byte[] boundary;
	/**
	 * CRLF, two dashes and the boundary bytes; built by nextPart and matched by Part.writeTo to
	 * find where a part's content ends.
	 */
	byte[] delimiter;
	/**
	 * Bytes the read methods may still return; -1 means no content-length is known, and 0 makes
	 * them return -1. readLine does not count against it.
	 */
	private long remaining;
	/**
	 * Set by writeTo once the closing boundary (delimiter followed by --) is read; getBodyPart
	 * then returns null.
	 */
	private boolean finished = false;
    private byte buffer[] = new byte[8192];
    /**
     * Index 0 of the buffer is never filled by a refill; readLine keeps the last byte of the
     * previous buffer there. This lets readLine check buffer[pos-2] for the CR
     * before a LF at index 1 without going below zero. pos == limit means the buffer is drained.
     */
    private int pos = 1;
    /**
     * One past the last filled byte. fillBuffer sets it to 1 plus the bytes read, which gives 0 at
     * end of stream, or to -1 on an IOException.
     */
    private int limit = 1;
    private String method;
	private String path;

	public HttpRequest(InputStream inputStream) {
		super(inputStream);	
	}
		
	/**
	 * Copies at most len bytes from what is already buffered and refills only when drained, so it
	 * may return fewer than len. For example, pos 100, limit 150 and len 80 copy 50 bytes.
	 */
	private int readBuffered(byte[] buffer2, int off, int len)  {		
		int n = 0;
    	if (pos >= limit) {
    		// fillBuffer resets pos to 1, so a returned limit of 1 or less means no new bytes
    		// arrived.
    		if (fillBuffer() <= pos) {
    			return -1;
    		}
    	}
    	n = len > (limit-pos) ? limit-pos : len;
        System.arraycopy(buffer, pos, buffer2, off, n);
        pos += n;
        return n;
	}
	
    /**
     * Splits on & and splits each token at its first =. Tokens without = are dropped, and a later
     * duplicate key replaces an earlier one: a=1&b&a=2 stores only a=2.
     */
    private void parseParams(String params, Properties p) throws IOException {
    	StringTokenizer st = new StringTokenizer(params, "&");

        while (st.hasMoreTokens()) {
        	String e = st.nextToken();
        	int sep = e.indexOf('=');
            if (sep >= 0) {
                p.put(
                    decode(e.substring(0, sep)).trim(),
                    decode(e.substring(sep+1)));
                }
            }
    }
	
	/**
	 * Turns + into a space and %XX into the single char with that hex value, one char per byte. A
	 * % with fewer than two following chars or with non-hex digits raises an exception, which
	 * becomes the bad-request IOException.
	 */
	private String decode(String str) throws IOException {
		try {
			StringBuffer sb = new StringBuffer();
			for( int i=0; i<str.length(); i++ ) {
		        char c = str.charAt( i );
		        switch ( c ){
		           case '+':
		        	   sb.append(' ');
		        	   break;
		           case '%':
		        	   sb.append((char)Integer.parseInt(str.substring(i+1,i+3),16));
		        	   i += 2;
		        	   break;
		           default:
		        	   sb.append( c );
		           break;
		        }

		     }
			return sb.toString();
		} catch( Exception e ) {
		    throw new IOException( "BAD REQUEST: Bad percent-encoding.");	
		}		
    }
	
	/**
	 * Returns the next byte as 0..255, or -1 at end of input; leaves remaining to read().
	 */
	private int readByte() {
		if (pos >= limit) {
			if (fillBuffer() <= pos) {
				return -1;
			}
		}
		return buffer[pos++] & 0xFF;
	}

	/**
	 * Overwrites the buffer from index 1 and drops anything unread, so callers only call it once
	 * pos has reached limit. Index 0 stays free for the byte readLine carries over.
	 */
	private int fillBuffer()  {
	    pos = 1;
	    limit = 1;
	    try {
	    	limit += super.read(buffer, 1, buffer.length-1);
		} catch (IOException e) {
            Log.w(TAG , "fillBuffer: "+e.getMessage());
		    limit = -1;
		}
	    return limit;
	}
	
	/**
	 * Stores the first token of content-type as the media type. For multipart/form-data it returns
	 * the text after = in the next token, so 'multipart/form-data; boundary=abc' yields abc; for
	 * other types it returns null.
	 */
	private String parseBoundary() throws IOException {
		String boundary= null;
		contentType = getHeader("content-type");
		StringTokenizer st = new StringTokenizer( contentType , "; ");
	    if ( st.hasMoreTokens() ) {
	    	contentType = st.nextToken();
	    }
	    if ( contentType.equalsIgnoreCase( "multipart/form-data" ) ) {
	      if ( !st.hasMoreTokens()) {
		        throw new IOException( "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html" );
		      } 
		      String boundaryToken = st.nextToken(); 
		      StringTokenizer st2 = new StringTokenizer( boundaryToken , "=");
		      // Exactly one = is required, so 'boundary=' and 'boundary=a=b' are both rejected.
		      if ( st2.countTokens() != 2 ) {
		        throw new IOException( "BAD REQUEST: Content type is multipart/form-data but boundary syntax error. Usage: GET /example/file.html" );
		      }
		      st2.nextToken();
		      boundary = st2.nextToken();
	    }
		return boundary;
	}
	
	public String getMethod() {
		return method;
	}

	public String getHeader(String key) {
		return this.headers.getProperty(key);
	}

	/**
	 * The first call builds delimiter from the boundary. Each call then consumes bytes up to a
	 * --boundary line ending in CRLF (optionally with two dashes before the CRLF) and parses the
	 * headers of the part that follows. An IOException on the way, including end of input or a bad
	 * byte after the boundary, yields null.
	 */
	public Part nextPart() {
		Part part = null;
        try {
            if (boundary == null) {
                boundary = parseBoundary().getBytes();
                delimiter = new byte[2 + 2 + boundary.length];
                delimiter[0] = '\r';
                delimiter[1] = '\n';
                delimiter[2] = '-';
                delimiter[3] = '-';
                System.arraycopy(boundary, 0, delimiter, 4, boundary.length);
            }
            // state counts leading dashes up to 2, count counts matched boundary bytes, and dashes
            // counts dashes after the boundary. With boundary ab, the input --ab CR LF reaches
            // state 2 and count 2, then breaks on the CR LF.
            int state = 0;
            int count = 0;
            int dashes = 0;
            int b;
            while ((b = read()) != -1) {
                if (state == 2) {
                    if (count == boundary.length) {
                        if (b == '-' && dashes != 2) {
                            dashes++;
                        } else if (b == '\r' && read() == '\n') {
                            break;
                        } else {
                            // Any other byte right after the full boundary, including a third
                            // trailing dash, is rejected here and ends in a null result.
                            throw new IOException();
                        }
                    } else if (b == boundary[count]) {
                        count++;
                    } else {
                        // A mismatch restarts the search, and the mismatching byte is not checked
                        // again as a dash.
                        state = count = 0;
                    }
                } else if (b == '-') {
                    state++;
                } else {
                    state = count = 0;
                }
            }
            // End of input before a boundary line becomes an EOFException, and so a null part.
            if (b == -1) {
                throw new EOFException();
            }
            part = new Part();
            part.parseHeaders();
        } catch (IOException e) {

        }
		return part;
	}

	public String getParameter(String key) {
		return this.parameters.getProperty(key);
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns -1 when the header is absent or is not an integer, and that -1 leaves read
	 * unbounded.
	 */
	public int getContentLength() {
		int contentLength = -1;
		String value = this.headers.getProperty("content-length");
        try {
        	if (value!=null)
        		contentLength = Integer.parseInt(value);
        } catch (NumberFormatException ocnfe) {
        }
        
        return contentLength;
	}

	/**
	 * Resets remaining to content-length counted from the current position. Characters are decoded
	 * with the platform default charset.
	 */
	public BufferedReader getReader() {
		remaining = getContentLength();
		return new BufferedReader(new InputStreamReader(this));
	}
	
	/**
	 * Parses the headers at the current position without scanning for a boundary, so it relies on
	 * a previous writeTo having consumed the delimiter and its CRLF.
	 */
	public Part getBodyPart() {
		Part part = null;
		if (!finished) {
			part = new Part();
			part.parseHeaders();
		}
	    return part;
	}
	
	/**
	 * Headers are read only when the request line has a third token, so a line such as 'GET /x'
	 * gets no headers and remaining becomes -1. Header names are lower-cased, and a later
	 * duplicate replaces an earlier one. An IOException is logged, and fields keep whatever was
	 * parsed before it.
	 */
	public void parseRequest() {
		this.parameters = new Properties();
		this.headers = new Properties();
		
		String line;
		try  {
			line = readLine();
            Log.d(TAG , ": "+line);
			if (line != null) {
				StringTokenizer st = new StringTokenizer(line);
				if (!st.hasMoreTokens())
					throw new IOException("BAD REQUEST: Syntax error. Usage: GET /example/file.html");

				method = st.nextToken();
				
				if (!st.hasMoreTokens())
					throw new IOException("BAD REQUEST: Missing URI. Usage: GET /example/file.html");

			    String uri = st.nextToken();
	
				// Decode parameters from the URI
				int qmi = uri.indexOf( '?' );
				// Splitting on the raw URI means an encoded %3F in the path stays part of the
				// path.
				if ( qmi >= 0 ) {
					path = decode(uri.substring( 0, qmi ));
					parseParams(uri.substring(qmi+1), parameters);
				} else
					path = decode(uri);
				
				if (st.hasMoreTokens()) {
					line = readLine();
                    Log.d(TAG , ": "+line);
					while (line != null && line.trim().length() > 0) {
						int p = line.indexOf(':');
						if (p >= 0)
							this.headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p+1).trim());
						line = readLine();
                        Log.d(TAG , toString()+": "+line);
					}
					
				}
				// Set after the blank line, so body reads count from the first body byte.
				remaining = getContentLength();
				
			}
		} catch (IOException ioe) {
            Log.d(TAG , ioe.getMessage());
		}
	}
	
	
	/**
	 * Returns the bytes before the next CRLF as US-ASCII, without the CRLF; a bare LF does not end
	 * a line. The first loop finds CRLF within the current buffer, and the slower path gathers
	 * bytes across refills. If input ends before a CRLF, it returns null and the partial line is
	 * lost.
	 */
	public String readLine() {
		String line = null;
		
		try {
			// Clears the carried byte so a LF at index 1 is not paired with a stale CR.
			buffer[0] = 0;
			int start = pos;
			while (pos<limit) {
				if (buffer[pos++]=='\n')
					if (buffer[pos-2]=='\r') {
						// The length leaves out the CR and LF: with start 1 and CRLF at indexes 4
						// and 5, pos is 6 and the line is bytes 1 to 3.
						line = new String(buffer, start, pos-start-2, "US-ASCII");
						break;
					}
			}
	        if(line == null) {
	        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        	do {
	        		baos.write(buffer, start, pos-start);
	        		// Keeps this buffer's last byte at index 0, so a CR there still pairs with a
	        		// LF at index 1 after the refill.
	        		buffer[0] = buffer[pos-1];
	        		if (fillBuffer() <= pos) {
                        Log.w(TAG , "Unexpected end of input");
	        			return null;
	        		}
	        		start = pos;
	        		while(pos<limit) {
						if (buffer[pos++]=='\n')
							if (buffer[pos-2]=='\r')
								break;
					}
					
	        	} while (pos==limit);
	        	// Writes from index 1, because index 0 only repeats a byte already in baos.
	        	baos.write(buffer, 1, pos-1);
	        	byte[] bytes = baos.toByteArray();
	        	// Drops the trailing CRLF, which may have been split across two buffers.
	        	line = new String(bytes, 0, bytes.length-2, "US-ASCII");
	        } 
		} catch (UnsupportedEncodingException ex) {
		}
        return line;
    }
	
	/**
	 * With remaining -1 the decrement gives -2, which never reaches 0, so reading runs until the
	 * underlying input ends.
	 */
	@Override
	public int read() {
		if ( remaining == 0 ) {
			return -1;
		} else {
			remaining -= 1;
			return readByte();
		} 
	}

	@Override
	public int read(byte[] b) {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] bytes, int off, int length) {
		int result = 0;
		if ( remaining == 0 )
			result = -1;
		else {
			// Caps the request at remaining when it is known: remaining 10 and length 8192 read at
			// most 10 bytes.
			int l = (remaining != -1 && length > remaining ? (int)remaining : length);
			result = readBuffered(bytes, off, l);
			if (remaining != -1) remaining -= result;
		}
		return result;
	}

	/**
	 * One multipart section, holding its headers and its Content-Disposition parameters; its
	 * content is read on demand from the enclosing request stream.
	 */
	public class Part {
		private Properties headers;	
		private Properties disposition;

		/**
		 * Strips one pair of surrounding double quotes and leaves other values unchanged.
		 */
		private String unquote(String s) {
		    if ( s == null || s.charAt( 0 ) != '"' || s.charAt( s.length() - 1 ) != '"' )
		      return s;
		    return s.substring( 1, s.length() - 1 );
		}

		/**
		 * Reads lines until a blank line or end of input, stores lower-cased header names, then
		 * derives the disposition parameters.
		 */
		private void parseHeaders(){
			headers = new Properties();
			
			String line = readLine();
            Log.d(TAG , ": "+line);
			while (line != null && line.trim().length() > 0) {
				int p = line.indexOf( ':' );
				if ( p != -1 ) {
					headers.put( line.substring(0,p).trim().toLowerCase(), line.substring(p+1).trim());
				}
				line = readLine();
                Log.d(TAG , toString()+": "+line);
			}
			parseDisposition();
		}
		
		/**
		 * Splits on ; and keeps each name=value pair with the value unquoted, so the bare
		 * form-data token is dropped. For example, 'form-data; name="f"; filename="a.txt"' gives
		 * name f and filename a.txt.
		 */
		private void parseDisposition() {
			disposition = new Properties();
			
			String value = headers.getProperty("content-disposition");
			if (value != null) {
		      StringTokenizer st = new StringTokenizer( value , ";" );
		      while ( st.hasMoreTokens()) {
		        String token = st.nextToken().trim();
		        int p = token.indexOf( '='  );
		        if ( p != -1 ) {
		          value = unquote(token.substring( p+1 ));
		          disposition.put(token.substring( 0, p ), value );
		        }
		      }
		    }
		}
		
		public String getName(){
			return disposition.getProperty("name");
		}

		/**
		 * The finally block closes the file even if writeTo fails partway.
		 */
		public void saveTo(File dst) throws IOException{
			OutputStream out = new FileOutputStream(dst);
		    try {
		      writeTo(out);
		    } finally {
		      out.close();
		    }
		}
		
		/**
		 * Copies content to out until the delimiter is matched, holding back in skip any bytes
		 * that might start it. A partial match that breaks is replayed from skip, one byte per
		 * loop turn, before new input is read. After a full match, CRLF means another part follows
		 * and --CRLF closes the body and sets finished. End of input before that gives an
		 * EOFException.
		 */
		public void writeTo(OutputStream out) throws IOException{
			byte skip[] = new byte[delimiter.length];
		    int skipLength = -1;
		    int skipPos = 0;
		    int pos = 0;
		    while (true) {
		      // bytes held back as a partial delimiter match are written out once the match breaks
		      if (skipPos < skipLength) {
		        out.write(skip[skipPos]);
		        skipPos++;
		        continue;
		      }
		      int b = read();
		      if (b == -1) {
		        throw new EOFException();
		      }
		      if (b == delimiter[pos]) {
		        skip[pos++] = (byte) b;
		      } else if (pos > 0 && b == delimiter[0]) {
		        out.write(skip, 0, pos);
		        skip[0] = (byte) b;
		        pos = 1;
		      } else if (pos > 0) {
		        // The breaking byte is replayed as well: after a held CR LF, an x writes CR, LF
		        // and x.
		        skip[pos] = (byte) b;
		        skipLength = pos + 1;
		        skipPos = 0;
		        pos = 0;
		      } else {
		        out.write(b);
		      }
		      if (pos == delimiter.length) {
		        int b1 = read();
		        // After the closing --, the CRLF check below applies to the byte that follows.
		        if (b1 == '-' && read() == '-') {
		          finished = true;
		          b1 = read();
		        }
		        if (b1 != '\r' || read() != '\n')
		          throw new IOException("The boundary must be followed immediately either by another CRLF");
		        return;
		      }
		    }
		}
		
		public String getFileName() {
			return disposition.getProperty("filename");
		}
		
		/**
		 * Holds the whole part content in memory.
		 */
		public byte[] getBytes2() throws IOException{
			ByteArrayOutputStream boas = new ByteArrayOutputStream();
			writeTo(boas);
	    	return boas.toByteArray();
		}
		
		/**
		 * Decodes with the platform default charset.
		 */
		public String getString() throws IOException{
			byte data[] = getBytes2();
			return new String(data);
		}
		
	}

}
