/*
 * Writes a file on an SMB share given as a URL string. The constructor parses the URL and builds
 * an SmbFile with credentials taken as in SmbFileObject: from the user info, from a stored
 * password, or anonymous. It opens the jcifs output stream at once. Writes and flush pass straight
 * through, and close also tells the registered file system about the new file.
 */
package com.brabevo.vfs.provider.smb;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

public class SmbOutputStream
		extends OutputStream
{
	private URI uri;
	private OutputStream out;

	public SmbOutputStream (String url)
			throws IOException, URISyntaxException
	{
		super ();
		// A malformed URL fails here with URISyntaxException, before any connection is made.
		this.uri = new URI (url);
		SmbFile connection = createConnection (uri);
		// Because the stream opens in the constructor, a missing stored password surfaces as
		// IntentIOException from new SmbOutputStream.
		out = connection.getOutputStream ();
	}

	/**
	 * The same credential rules as SmbFileObject, but nothing is cached since each stream connects
	 * once.
	 */
	private SmbFile createConnection (URI uri)
			throws IntentIOException, MalformedURLException
	{
		String userInfo = uri.getUserInfo ();
		if (userInfo != null) {
			int i = userInfo.indexOf (':');
			String password = (i < 0) ? null : userInfo.substring (i + 1);
			if (password == null) {
				Context context = ((FileSystemManager) FileSystemRegistry.getFileSystem()).getContext();
				String account = uri.getRawAuthority ();
				password = AccountDb.getInstance(context).getPassword(new Account2(account, uri.getScheme()));
				if (password == null) {
					Intent intent = new Intent (context, AuthenticatorActivity.class);
					intent.setData(Uri.parse(uri.toString ()));
					throw new IntentIOException ("No account", intent);
				} else {
					userInfo = userInfo+":"+password;
				}
			}
		}
		if (userInfo == null) {
			return new SmbFile(toUrlString(uri), NtlmPasswordAuthentication.ANONYMOUS);
		} else {
			return new SmbFile(toUrlString(uri), new NtlmPasswordAuthentication(userInfo));
		}

	}

	/**
	 * Joins the decoded URI parts, so percent-escapes reach jcifs as literal characters.
	 */
	private String toUrlString (URI uri) {
		StringBuilder sb = new StringBuilder ();
		sb.append (uri.getScheme ());
		sb.append (':');
		String part;
		part = uri.getAuthority ();
		if (part != null) {
			sb.append ("//");
			sb.append (part);
		} else {
			sb.append ("//");
		}
		part = uri.getPath ();
		if (part != null) {
			sb.append (part);
		}
		part = uri.getQuery ();
		if (part != null) {
			sb.append ('?');
			sb.append (part);
		}
		part = uri.getFragment ();
		if (part != null) {
			sb.append ('#');
			sb.append (part);
		}
		return sb.toString ();
	}

	// OutputStream

	@Override
	public void close ()
			throws IOException
	{
		// The stream is closed before the file is flagged; if close throws, no notification is
		// sent.
		out.close ();
		// The SmbFileObject is built from the URI only and opens no connection here.
		SmbFileObject file = new SmbFileObject (uri);
		FileSystemRegistry.getFileSystem().setFlags(file, 1);
	}


	@Override
	public void flush ()
			throws IOException
	{
		out.flush ();
	}


	@Override
	public void write (int b)
			throws IOException
	{
		out.write (b);
	}


	@Override
	public void write (byte[] b)
			throws IOException
	{
		out.write (b);
	}


	@Override
	public void write (byte[] b, int ofs, int len)
			throws IOException
	{
		out.write (b, ofs, len);
	}
}
