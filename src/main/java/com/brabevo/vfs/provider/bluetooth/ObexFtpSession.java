/*
 * Issues OBEX folder-browsing commands over the streams held by ObexSession. Each method builds
 * one packet with RequestBuilder, writes it with sendPacket and returns the reply from
 * readResponse, which also follows continue replies. connect2 has to succeed first: it stores the
 * connection id from a 0xA0 reply in the inherited connectionId field. Every other method copies
 * four bytes from that field into its request, so with no id set, appendConnectionId fails on the
 * null array.
 */
package com.brabevo.vfs.provider.bluetooth;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ObexFtpSession 
	extends ObexSession {

	public static boolean debug = false;
	public static final String TAG = ObexFtpSession.class.getSimpleName();
	
	/**
	 * Sent as the Target header of the connect request; only a 0xA0 reply to it yields a
	 * connection id.
	 */
	private static final UUID FTP_TARGET = UUID.fromString("F9EC7BC4-953C-11D2-984E-525400DC9E09");
	
	/**
	 * Written big-endian into bytes 5 and 6 of the connect request by the matching RequestBuilder
	 * constructor; 2048 becomes 0x08 0x00.
	 */
	int maxPacketSize = 2048;
	
	public ObexFtpSession(InputStream input, OutputStream output) {
		super(input, output);
	}
	
	public Response makeDirectory(String path) 
		throws IOException {
		if(debug) Log.d(TAG, "mkdir("+path+")");
		// The second argument lands in byte 3, which in an OBEX SETPATH request is the flags byte.
		// A value of 0 leaves the no-create bit clear, so the named folder may be created.
		RequestBuilder request = new RequestBuilder((byte)0x85, (byte)0, (byte)0);
		request.appendConnectionId(connectionId);
		request.appendName(path);
		sendPacket(request.getBuffer(), request.size());
		return readResponse();
	}
	
	public Response deleteFile(String fileName)
		throws IOException {
		if(debug) Log.d(TAG, "delete("+fileName+")");
		// A final PUT (0x82) with a Name header and no Body header asks the server to delete that
		// object.
		RequestBuilder request = new RequestBuilder((byte)0x82);
		request.appendConnectionId(connectionId);
		request.appendName(fileName);
		sendPacket(request.getBuffer(), request.size());
		return readResponse();
	}
	
	public Response connect2() 
		throws IOException {
		if(debug) Log.d(TAG, "connect()");
		
		RequestBuilder request = new RequestBuilder((byte)0x80, (byte)0, maxPacketSize);
		request.appendTarget(FTP_TARGET);
		sendPacket(request.getBuffer(), request.size());
		
		Response response = readResponse();
		if(response.getOpcode() == (byte)0xA0) {
			connectionId = response.getConnectionId();
		}
		return response;
	}
	
	public Response listFolder(String path)
		throws IOException {
		if(debug) Log.d(TAG, "getFolderListing("+path+")");
		RequestBuilder request = new RequestBuilder((byte)0x83);
		request.appendConnectionId(connectionId);
		// The Type header turns this GET into a folder-listing request; the listing arrives as
		// body data, possibly over several continue replies joined by readResponse.
		request.appendType("x-obex/folder-listing");
		request.appendName(path);
		sendPacket(request.getBuffer(), request.size());
		return readResponse();
	}
	
	public Response disconnect2() 
		throws IOException {
		if(debug) Log.d(TAG, "disconnect()");
		RequestBuilder request = new RequestBuilder((byte)0x81);
		request.appendConnectionId(connectionId);
		sendPacket(request.getBuffer(), request.size());
		return readResponse();
	}
	
	public Response changeDirectory(String path)
		throws IOException {
		if(debug) Log.d(TAG, "setPath("+path+")");
		RequestBuilder request;
		
		// For "..", flags 0x03 means back up one level, and no Name header is sent. For "/", an
		// empty Name header returns to the root. Any other value descends into that child with
		// flags 0x02, so no folder is created.
		switch(path) {
		case "..":
			request = new RequestBuilder((byte)0x85, (byte)0x03, (byte)0);
			request.appendConnectionId(connectionId);
			break;
		case "/":
			request = new RequestBuilder((byte)0x85, (byte)0x02, (byte)0);
			request.appendConnectionId(connectionId);
			request.appendName(null);
			break;
		default:
			request = new RequestBuilder((byte)0x85, (byte)0x02, (byte)0);
			request.appendConnectionId(connectionId);
			request.appendName(path);
			break;
		}
		sendPacket(request.getBuffer(), request.size());
		return readResponse();
	}
}
