/*
 * Reads a remote file by sending repeated GET requests (0x83) for the file's name and serving
 * bytes from the first body header in each reply. buffer, offset and remaining point into the
 * current reply packet. opcode holds the id of the last body header taken, and 0x49 (end of body)
 * marks that no more chunks follow. The read and skip methods call fetchNextChunk until bytes are
 * waiting or that mark is reached. close aborts an unfinished transfer and hands the connection
 * back to ConnectionCache.
 */
package com.brabevo.vfs.provider.bluetooth;

import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link InputStream} implementation that works with the OBEX protocol.
 * Each chunk of data is fetched from the device with a GET request.
 */
public class ObexInputStream 
	extends InputStream {
	public static final String TAG = ObexInputStream.class.getSimpleName();
	
	private BluetoothFile connection;
	private ObexConnection provider;
	private ObexSession session;
	private ObexSession.RequestBuilder request;
	
	private byte[] buffer;
	/**
	 * Starts at 0, so the first read fetches a chunk. It becomes 0x48 or 0x49 from a body header,
	 * and 0x49 when a final reply arrives.
	 */
	private byte opcode;
	private int offset;
	private int remaining = 0;
	
	public ObexInputStream(BluetoothFile connection, ObexConnection provider) {
		this.connection = connection;
		this.provider = provider;
		this.session = provider.session;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() {
		return remaining;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// If the end mark was never reached, sendRequest(null, 0) writes the bare packet 0xFF 0x00
		// 0x03, which aborts the OBEX operation, and then reads the server's reply.
		if(opcode != 0x49) {
			session.sendRequest(null, 0);
		}
		
		// The provider is cached under the URI authority, so a later stream to the same device can
		// reuse its session.
		ConnectionCache.getInstance().putConnection(connection.getUri().getAuthority(), provider);
	}
	
	private void sendGetRequest() 
		throws IOException {
		// Every chunk repeats the full GET with the connection id and name.
		request = new ObexSession.RequestBuilder((byte)0x83);
		request.appendConnectionId(session.connectionId);
		request.appendName(UriHelper.getName(connection.getUri()));
		session.sendPacket(request.getBuffer(), request.size());
	}
	
	/**
	 * position is where the body header starts. Its first three bytes are the id and length, so
	 * data begins three bytes later. For example, a header at 10 with length 1027 gives offset 13
	 * and remaining 1024.
	 */
	private void setBuffer(byte[] packet, int position, int length) {
		buffer = packet;
		opcode = packet[position];
		remaining = length - 3;
		offset = position + 3;
	}
	
	private void fetchNextChunk() 
		throws IOException {
		sendGetRequest();
		// readPacket is used rather than readResponse, so a 0x90 reply is not followed
		// automatically; each call consumes exactly one reply.
		ObexSession.Response response = session.readPacket();
		
		switch(response.getOpcode()) {
			case (byte)0x90:
			case (byte)0xA0:
				byte[] packet = response.getPacket();
				// Walks the headers with headerLength and stops at the first body header that is
				// at least three bytes long. A continue reply without such a header leaves
				// remaining at 0, so the caller's loop fetches again.
				for(int i=0; i<packet.length;) {
					byte headerId = packet[i];
					int length = response.headerLength(i);
					
					if((headerId == 0x48 || headerId == 0x49) && length >= 3) { // body
						setBuffer(packet, i, length);
						break;
					}
					i += length;
				}
				// A final response ends the transfer even when it carries no body header.
				if(response.getOpcode() == (byte)0xA0) opcode = 0x49;
				break;
			case (byte)0xE1:
				throw new IOException("Permission denied");
			default:
				throw new IOException("OBEX " + response.getOpcode());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() 
		throws IOException {
		int data = -1;
		
		// Returns -1 only once the end mark is set and the current chunk is used up.
		if(opcode != 0x49 || remaining != 0) {
			while(remaining == 0 && opcode != 0x49) {
				fetchNextChunk();
			}
			if(remaining != 0) {
				data = buffer[offset] & 0xff;
				offset++;
				remaining--;
			}
		}
		return data;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] target)
		throws IOException {
		int n = 0;
		
		if(opcode == 0x49 && remaining == 0) {
			n = -1;
		} else {
			while(remaining == 0 && opcode != 0x49) {
				fetchNextChunk();
			}
			if(remaining != 0) {
				// A call never spans two replies. With 100 bytes left in the chunk and a 4096-byte
				// target, it copies 100.
				n = Math.min(remaining, target.length);
				System.arraycopy(buffer, offset, target, 0, n); 
				offset += n;
				remaining -= n;
			}
		}
		return n;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] target, int targetOffset, int length)
		throws IOException {
		int n = 0;
		
		if(opcode == 0x49 && remaining == 0) {
			n = -1;
		} else {
			while(remaining == 0 && opcode != 0x49) {
				fetchNextChunk();
			}
			if(remaining != 0) {
				// Like read(byte[]), this is limited by what is left of the current chunk rather
				// than by the caller's length alone.
				n = Math.min(remaining, length);
				System.arraycopy(buffer, offset, target, targetOffset, n); 
				offset += n;
				remaining -= n;
			}
		}
		return n;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long n)
		throws IOException {
		long result = 0;
		
		// Skips only within one chunk and fetches a chunk first if the current one is empty. With
		// 50 bytes left, skip(200) returns 50, and it returns 0 at end of stream.
		while(remaining == 0 && opcode != 0x49) {
			fetchNextChunk();
		}
		if(remaining != 0) {
			result = Math.min(remaining, n);
			offset += result;
			remaining -= result;
		}
		return result;
	}
}
