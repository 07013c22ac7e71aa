/*
 * Frames OBEX packets over a pair of byte streams. Each packet starts with an opcode byte and a
 * two-byte big-endian length that includes those three bytes. RequestBuilder assembles outgoing
 * packets in a 65535-byte array and leaves bytes 1 and 2 for sendPacket to fill with the final
 * length. Response keeps the opcode and the rest of an incoming packet and walks its headers.
 * readResponse answers a 0x90 (continue) reply with bare GET packets until another opcode arrives,
 * and it gathers the parts in a MultiResponse whose collectBody joins their bodies. connectionId
 * is filled by ObexFtpSession.connect2 and must be set before any request calls
 * appendConnectionId.
 */
package com.brabevo.vfs.provider.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ObexSession {
	public static final String TAG = ObexSession.class.getSimpleName();
	
	byte[] connectionId;
	private OutputStream output;
	private InputStream input;
	/**
	 * readResponse replaces this with a fresh bare GET for each continuation; the initial builder
	 * is never sent.
	 */
	private RequestBuilder lastRequest = new RequestBuilder();
	
	public ObexSession(InputStream input, OutputStream output) {
		this.input = input;
		this.output = output;
	}
	
	public Response readResponse()
		throws IOException {
		Response response = readPacket();
		
		// The follow-up GETs carry only the three-byte prefix. addPart copies each part's opcode,
		// which ends the loop. Replies 0x90, 0x90, 0xA0 give three parts and two extra GETs.
		if(response.getOpcode() == (byte)0x90) {
			response = new MultiResponse(response);
			do {	
				lastRequest = new RequestBuilder((byte)0x83);
				sendPacket(lastRequest.buffer, lastRequest.position);
				((MultiResponse)response).addPart(readPacket());
			} while(((MultiResponse)response).getOpcode() == (byte)0x90);
		}
		return response;
	}
	
	public Response sendAction(String name, String description) 
		throws IOException {
		RequestBuilder request = new RequestBuilder((byte)0x86);
		request.appendConnectionId(connectionId);
		// Adds a one-byte 0x94 header holding action id 1 before the Name and Description headers.
		request.writeOpcode((byte)1);
		request.appendName(name);
		request.appendDescription(description);
		sendPacket(request.getBuffer(), request.size());
		return readResponse();
	}
	
	public Response sendRequest(byte[] body, int length)
		throws IOException {
		// With a null body the packet written is just 0xFF 0x00 0x03.
		length += 3;
		output.write(-1);
		output.write((byte)(length >> 8));
		output.write((byte)length);
		if(body != null && length > 0) {
			output.write(body, 0, length);
		}
		output.flush();
		return readResponse();
	}
	
	public Response readPacket()
		throws IOException {
		int offset = 0;
		Response response = new Response();
		byte[] header = new byte[3];
		
		// A single read may return fewer bytes than asked for, so it loops until all three prefix
		// bytes arrive; end of stream is an error.
		int headerRead = 0;
		while(headerRead < header.length) {
			int r = input.read(header, headerRead, header.length - headerRead);
			if(r < 0) {
				throw new IOException("Unexpected end of stream");
			}
			headerRead += r;
		}
		response.opcode = header[0];
		// For example, prefix bytes 0xA0 0x00 0x08 give a length of 8, and five more bytes are
		// read. packet stays null for a length of 3 or less.
		int packetLength = ((header[1] & 0xff) << 8) | (header[2] & 0xff);
		
		if(packetLength > 3) {
			response.packet = new byte[packetLength - 3];
			while(offset < response.packet.length) {
				 int n = input.read(response.packet, offset, response.packet.length - offset);
				 if(n < 0) {
					 throw new IOException("Unexpected end of stream");
				 }
				 offset += n;
			}
		}
		return response;
	}
	
	public void sendPacket(byte[] packet, int length)
		throws IOException {
		// Overwrites bytes 1 and 2 of the caller's array with the total length, so builders
		// reserve them.
		packet[1] = (byte)(length >> 8);
		packet[2] = (byte)(length);
		output.write(packet, 0, length);
		output.flush();
	}

	public static class Response {
		byte[] packet;
		byte opcode;
		
		public int headerLength(int start) {
			int length = 0;
			
			// The top two bits of the header id choose the encoding. 0x00 (Unicode text) and 0x40
			// (bytes) carry a two-byte length, a 0x80 header is id plus one byte, and a 0xC0
			// header is id plus four bytes.
			switch(packet[start] & 0xC0) {
			case 0x00:
			case 0x40:
				if(start + 2 < packet.length) {
					length = (packet[start+1] & 0xff) << 8 | packet[start+2] & 0xff;
				}
				if(length < 3) {
					length = 0;
				}
				break;
			case 0x80:
				length = 2;
				break;
			case 0xC0:
				length = 5;
				break;
			}
			// A missing, too-small or overrunning length is replaced by the rest of the packet, so
			// header walks always advance and end. In a 20-byte packet, a header at 15 claiming 10
			// bytes yields 5.
			if(length == 0 || length > packet.length - start) {
				length = packet.length - start;
			}
			return length;
		}
		
		private int indexOfHeader(int headerId, int position) {
			int i = position;
			while(i < packet.length) {
				// packet[i] and the id are both sign-extended, so (byte)0xCB passed in as -53
				// matches a stored 0xCB byte.
				if(packet[i] == headerId) {
					break;
				}
				i += headerLength(i);
			}
			return i < packet.length ? i : -1;
		}
		
		public byte[] collectBody() {
			byte[] body = null;
			int i=0;
			
			while(i < packet.length) {
				byte headerId = packet[i];
				int headerLength = headerLength(i);
				// Body data of every body header is joined in order. Headers of 1027 and 503 bytes
				// give 1024 + 500 = 1524 bytes, and null means no body header was found.
				if((headerId == 0x48 || headerId == 0x49) && headerLength >= 3) { // body or end of body
					if(body == null) {
						body = Arrays.copyOfRange(packet, i+3, i+headerLength);
					} else {
						int offset = body.length;
						body = Arrays.copyOf(body, body.length + headerLength - 3);
						System.arraycopy(packet, i+3, body, offset, headerLength - 3);
					}
				}
				i += headerLength;
			}
			return body;
		}
		
		public byte getOpcode() {
			return opcode;
		}
		
		public byte[] getPacket() {
			return packet;
		}
		
		public byte[] getConnectionId() {
			byte[] connectionId = null;
			
			// The search starts at 4 because a connect reply puts version, flags and a two-byte
			// maximum packet size before its headers. The four bytes after 0xCB are the id.
			int i = indexOfHeader((byte)0xCB, 4);
			if(i != -1) {
				connectionId = Arrays.copyOfRange(packet, i+1, i+5);
			}
			return connectionId;
		}
	}
	
	public static class MultiResponse extends Response {
		private List<Response> parts = new LinkedList<Response>();
		
		public MultiResponse(Response firstPart) {
			parts.add(firstPart);
		}
		
		@Override
		public byte[] collectBody() {
			byte[] body = null;
			
			for(Response part : parts) {
				byte[] partBody = part.collectBody();
				if(partBody != null) {
					if(body != null) {
						int offset = body.length;
						body = Arrays.copyOf(body, body.length + partBody.length);
						System.arraycopy(partBody, 0, body, offset, partBody.length);
					} else {
						body = partBody;
					}
				}
			}
			return body;
		}
		
		void addPart(Response part) {
			// The latest part's opcode becomes this response's opcode, which drives the loop in
			// readResponse.
			this.opcode = part.opcode;
			parts.add(part);
		}
	}
	
	public static class RequestBuilder {
		private byte[] buffer;
		private int position;
		
		public RequestBuilder(byte opcode) {
			// 65535 is the largest length the two-byte field can express. Position 3 skips the
			// opcode and the length bytes.
			buffer = new byte[65535];
			buffer[0] = opcode;
			position = 3;
		}
		
		public RequestBuilder() {
			buffer = new byte[65535];
		}
		
		public RequestBuilder(byte opcode, byte versionNumber, byte flags) {
			buffer = new byte[65535];
			buffer[0] = opcode;
			buffer[3] = versionNumber;
			buffer[4] = flags;
			// Headers follow the two extra bytes written at 3 and 4.
			position = 5;
		}
		
		public RequestBuilder(byte opcode, byte versionNumber, int maxPacketSize) {
			buffer = new byte[65535];
			buffer[0] = opcode;
			// Byte 3 is always 0x10 and byte 4 is 0. Bytes 5 and 6 hold maxPacketSize, and headers
			// start at 7.
			buffer[3] = 0x10;
			buffer[4] = 0;
			buffer[5] = (byte)(maxPacketSize >> 8);
			buffer[6] = (byte)maxPacketSize;
			position = 7;
		}
		
		private int putAsciiString(byte[] buffer, int position, String string) {
	        // Writes ISO-8859-1 bytes plus a zero terminator and returns the count.
	        // "x-obex/folder-listing" gives 22 bytes, so its header is 25.
	        byte[] strBytes = string.getBytes(Charset.forName("ISO-8859-1"));
	        System.arraycopy(strBytes, 0, buffer, position, strBytes.length);
	        buffer[position + strBytes.length] = 0;
	        return strBytes.length + 1;
		}
		
		private int putUuid(byte[] buffer, int position, UUID uuid) {
	        int current = 0;
	        long msi = uuid.getMostSignificantBits();
	        // Each half of the UUID is written most significant byte first, 16 bytes in all.
	        for(int i = 56; i >= 0; i -= 8) {
	        	buffer[position + current ++] = (byte)(msi >> i);
	        }
	        long lsi = uuid.getLeastSignificantBits();
	        for(int i = 56; i >= 0; i -= 8) {
	        	buffer[position + current ++] = (byte)(lsi >> i);
	        }
	        return current;
		}
		
		private void writeHeader(byte headerId, int headerLength) {
			// Does not advance position. Callers first write the value at position + 3, then the
			// header, then move past both.
			buffer[position] = headerId;
	        buffer[position + 1] = (byte)(headerLength >> 8);
	        buffer[position + 2] = (byte)headerLength;
		}
		
		/**
		 * Writes UTF-16 big-endian with a two-byte null terminator. "a.txt" takes 12 bytes, giving
		 * a 15-byte header.
		 */
		private int putUnicodeString(byte[] buffer, int position, String string) {
			char[] charArray = string.toCharArray();
			for(int i=0; i < charArray.length; i++) {
				buffer[position ++] = (byte)(charArray[i] >> 8);
				buffer[position ++] = (byte)charArray[i];
			}
			buffer[position++] = 0;
			buffer[position++] = 0;
			return (charArray.length + 1) * 2;
		}

		public int size() {
			return position;
		}
		
		public void writeOpcode(byte actionId) {
			buffer[position++] = (byte)0x94;
			buffer[position++] = actionId;
		}
		
		public void appendBody(byte headerId, byte[] body, int length) {
			int headerLength = length + 3;
			writeHeader(headerId, headerLength);
			// Copies from body[0]. A length of 0 yields a bare three-byte header, which close uses
			// to end an upload.
			if(body != null && length != 0) {
				System.arraycopy(body, 0, this.buffer, position + 3, length);
			}
			position += headerLength;
		}
		
		public void appendDescription(String description) {
			int headerLength = 3;
	        // A null description still emits an empty three-byte Description header.
	        if(description != null) {
	        	headerLength += putUnicodeString(buffer, position+3, description);
	        }
	        writeHeader((byte)0x15, headerLength);
			position += headerLength;
		}

		public void appendTarget(UUID uuid) {
			int headerLength = 3 + putUuid(buffer, position + 3, uuid);
			writeHeader((byte)0x46, headerLength);
			position += headerLength;
		}
		
		public byte[] getBuffer() {
			return buffer;
		}
		
		public void appendType(String type) {
			int headerLength = 3 + putAsciiString(buffer, position + 3, type);
			writeHeader((byte)0x42, headerLength);
			position += headerLength;
		}

		public void appendConnectionId(byte[] connectionId) {
			// A 0xC0-class header has no length field: it is the id followed by four bytes.
			buffer[position++] = (byte)0xCB;
			buffer[position++] = connectionId[0];
			buffer[position++] = connectionId[1];
			buffer[position++] = connectionId[2];
			buffer[position++] = connectionId[3];
		}

		public void appendName(String string) {
			int headerLength = 3;
	        // A null name yields an empty three-byte Name header, which changeDirectory("/")
	        // relies on.
	        if(string != null) {
	        	headerLength += putUnicodeString(buffer, position + 3, string);
	        }
			writeHeader((byte)1, headerLength);
			position += headerLength;
		}
	}
}
