/*
 * Uploads a file by collecting written bytes in a 1024-byte buffer and sending them as OBEX PUT
 * packets. A full buffer or a flush goes out with opcode 2 and a Body header (0x48). close sends
 * whatever is left with opcode 0x82 and an End-of-Body header (0x49). Every packet is written and
 * its reply passed to provider.checkResponse while holding the session's lock. After the final
 * packet, close sets flag 1 on the written file through FileSystemRegistry. Whether that succeeds
 * or not, it returns the provider to ConnectionCache.
 */
package com.brabevo.vfs.provider.bluetooth;

import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * {@link OutputStream} implementation that works with the OBEX protocol.
 * Buffered data is sent to the device with PUT requests.
 */
public class ObexOutputStream 
	extends OutputStream {
	private final BluetoothFile connection;
	private final String path;
	private final ObexConnection provider;
	private final ObexSession session;
	private byte[] buffer;
	private int count;
	
	public ObexOutputStream(BluetoothFile connection, String path, ObexConnection provider) {
		this.connection = connection;
		this.path = path;
		this.provider = provider;
		this.session = provider.session;
		this.buffer = new byte[1024];
	}
	
	private void sendPacket(byte opcode) 
		throws IOException {		
		// Holding the session lock keeps each request and the read of its reply together against
		// other code that locks the same session.
		synchronized(session) {
			writePacket(opcode);
			provider.checkResponse(session.readPacket());
		}
	}
	
	private void writePacket(byte opcode) 
		throws IOException {
		// Any opcode other than 2 counts as final. Every packet repeats the connection id and Name
		// header, and count is reset afterwards so the buffer can be refilled.
		boolean isFinalPacket = opcode != 2;
		ObexSession.RequestBuilder request = new ObexSession.RequestBuilder(opcode);
		
		request.appendConnectionId(session.connectionId);
		request.appendName(path);
		request.appendBody(isFinalPacket ? (byte)0x49 : (byte)0x48, buffer, count);
		session.sendPacket(request.getBuffer(), request.size());
		count = 0;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close()
		throws IOException {
		try {
			// The final packet is sent even when count is 0; it then carries an empty End-of-Body
			// header.
			sendPacket((byte)0x82);
			URI uri = UriHelper.resolveUri(connection.getUri(), path);
			BluetoothFile file = new BluetoothFile(uri);
			FileSystemRegistry.getFileSystem().setFlags(file, 1);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		} finally {
			ConnectionCache.getInstance().putConnection(connection.getUri().getAuthority(), provider);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	@Override	
	public void flush()
		throws IOException {
		// An empty buffer sends nothing, so flush never produces a body-less continuation packet.
		if(count != 0) {
			sendPacket((byte)2);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */	
	@Override
	public void write(int oneByte)
		throws IOException {
		// A full buffer is sent only when the next byte arrives. After exactly 1024 writes, the
		// data stays buffered and goes out with the final header at close.
		if(count == buffer.length) {
			sendPacket((byte)2);
		}
		buffer[count++] = (byte)oneByte;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] data)
		throws IOException {
		write(data, 0, data.length);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */	
	@Override
	public void write(byte[] data, int offset, int length)
		throws IOException {
		// For example, 2500 bytes into an empty buffer: 1024 are copied and sent on the next pass,
		// then another 1024 are copied and sent, and 452 stay buffered for flush or close.
		while(length > 0) {
			if(count == buffer.length) {
				sendPacket((byte)2);
			}
			int n = Math.min(buffer.length - count, length);
			System.arraycopy(data, offset, buffer, count, n);
			count += n;
			offset += n;
			length -= n;
		}
	}
}
