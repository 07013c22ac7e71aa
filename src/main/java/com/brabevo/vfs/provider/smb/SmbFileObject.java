/*
 * Adapts a jcifs SmbFile to the virtual file system's FileObject API. Each object holds a URI and
 * builds its SmbFile lazily in connection(). Credentials come from the URI's user info, with a
 * missing password filled in from AccountDb; when none is stored, an IntentIOException carries an
 * intent for AuthenticatorActivity. Listing, lookup and rename wrap SmbFile handles that already
 * exist. Creating a folder, renaming and deleting each notify the registered file system through
 * setFlags with a distinct code.
 */
package com.brabevo.vfs.provider.smb;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brabevo.account.Account2;
import com.brabevo.account.AccountDb;
import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemManager;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class SmbFileObject
		extends AbstractFileObject
{
	/**
	 * Null until connection() first runs, unless it is set by the private constructor or by
	 * assign.
	 */
	private SmbFile connection;
	/**
	 * Written by both createConnection and connection(). Once set, connection() reuses it instead
	 * of parsing the URI again.
	 */
	private NtlmPasswordAuthentication credentials;


	public SmbFileObject (Uri uri) {
		super (uri);
	}

	public SmbFileObject (URI uri) {
		super (uri);
	}

	/**
	 * Wraps an SmbFile that already exists, so listing results need no new credential lookup.
	 */
	private SmbFileObject (URI uri, SmbFile connection)
	{
		super ();
		this.uri = uri;
		this.connection = connection;
	}

	private SmbFile createConnection (URI uri)
			throws IntentIOException, MalformedURLException
	{
		String userInfo = uri.getUserInfo ();
		if (userInfo != null) {
			int i = userInfo.indexOf (':');
			String password = (i < 0) ? null : userInfo.substring (i + 1);
			if (password == null) {
				Context context = ((FileSystemManager) FileSystemRegistry.getFileSystem()).getContext ();
				String account = uri.getRawAuthority ();
				password = AccountDb.getInstance(context).getPassword(new Account2(account, uri.getScheme()));
				if (password == null) {
					Intent intent = new Intent (context, AuthenticatorActivity.class);
					intent.setData(Uri.parse(uri.toString ()));
					// The intent carries this URI as data so a caller can launch the login screen
					// and retry.
					throw new IntentIOException ("No account", intent);
				} else {
					userInfo = userInfo+":"+password;
				}
			}
		}
		// A URI without user info connects anonymously.
		if (userInfo == null) {
			credentials = NtlmPasswordAuthentication.ANONYMOUS;
		} else {
			credentials = new NtlmPasswordAuthentication(userInfo);
		}
		return new SmbFile (toUrlString (uri), credentials);
	}


	/**
	 * Turns an authentication failure into the same kind of intent-carrying exception used when no
	 * password is stored.
	 */
	private IntentIOException toAuthException (SmbAuthException e) {
		Context context = ((FileSystemManager) FileSystemRegistry.getFileSystem()).getContext();
		Intent intent = new Intent (context, AuthenticatorActivity.class);
		intent.setData(Uri.parse(uri.toString ()));
		return new IntentIOException (e.getMessage (), intent);
	}

	/**
	 * Rebinds this object to the renamed target so later calls use the new location.
	 */
	private void assign (URI uri, SmbFile connection) {
		this.uri = uri;
		this.connection = connection;
	}

	/**
	 * Rebuilds the URL from the decoded URI parts, so escapes become literal characters; the path
	 * "/my%20docs/" is passed to jcifs as "/my docs/". "//" is written even when there is no
	 * authority.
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

	private SmbFile connection ()
			throws IntentIOException, MalformedURLException
	{
		if (this.connection == null) {
			// Credentials set earlier by createConnection are used as they are, without a new
			// lookup.
			if (this.credentials == null) {
				String userInfo = uri.getUserInfo ();
				if (uri.getUserInfo () != null) {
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
					credentials = new NtlmPasswordAuthentication(userInfo);
				} else {
					credentials = NtlmPasswordAuthentication.ANONYMOUS;
				}
			}
			SmbFile file = new SmbFile (toUrlString (uri), credentials);
			this.connection = file;
		}
		return connection;
	}

	// FileObject


	@Override
	public FileObject resolveChild (String name)
			throws IOException
	{
		// Creates a folder on the server, not just a handle: it resolves the encoded name with a
		// trailing slash, calls mkdir, then flags the new object with code 1.
		FileObject res = null;
		try {
			// The trailing "/" marks the child as a folder.
			URI childUri = uri.resolve (Uri.encode (name) + "/");
			SmbFile connection = createConnection (childUri);
			// A failing mkdir throws SmbException, an IOException, so no object is returned or
			// flagged.
			connection.mkdir ();
			res = new SmbFileObject (childUri, connection);
		} catch (MalformedURLException e) {
			throw new IOException (e.getMessage ());
		}
		FileSystemRegistry.getFileSystem().setFlags(res, 1);
		return res;
	}


	@Override
	public InputStream openInputStreamAt (long offset)
			throws IOException
	{
		InputStream in = connection ().getInputStream ();
		// skip may move fewer bytes than asked, so the loop repeats until the full offset is
		// consumed.
		while (offset > 0) {
			offset -= in.skip (offset);
		}
		return in;
	}


	@Override
	public OutputStream openWritableStream (boolean append)
			throws IOException
	{
		// The append flag is passed straight to jcifs.
		return new SmbFileOutputStream (connection (), append);
	}


	@Override
	public long getLength ()
			throws IOException
	{
		return connection ().length ();
	}


	@Override
	public void rename (String name)
			throws SmbException, IntentIOException, MalformedURLException
	{
		try {
			// The local variable connection shadows the field and is the target, while
			// connection() below is the source. After the server-side rename, this object is
			// rebound and flagged with code 2.
			URI childUri = UriHelper.resolvePath (uri, name);
			SmbFile connection = createConnection (childUri);
			connection().renameTo (connection);
			assign (childUri, connection);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException (e.getMessage ());
		}
		FileSystemRegistry.getFileSystem().setFlags(this, 2);
	}


	@Override
	public OutputStream openOutputStream (String name)
			throws IOException
	{
		try {
			// Returns a stream that creates the named child under this URI; a malformed name
			// becomes IllegalArgumentException.
			URI childUri = UriHelper.resolveUri (uri, name);
			return new SmbOutputStream (childUri.toString ());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException (e);
		}
	}


	@Override
	public FileObject[] getChildren ()
			throws IOException
	{
		try {
			SmbFile[] connections;

				connections = connection ().listFiles ();


			SmbFileObject[] files = new SmbFileObject[connections.length];
			for (int i = 0; i < connections.length; i++) {
				SmbFile connection = connections[i];

				// Entries at the root path keep their own URL
				URL url = connection.getURL ();
				if (url.getPath ().equals ("/")) {
					files[i] = new SmbFileObject (url.toURI (), connection);
				} else {


					String name = connection.getName ();
					// jcifs ends folder names with "/"; the child URI keeps that slash so it still
					// denotes a directory.
					if (name.endsWith ("/")) {
						name = name.substring (0, name.length () - 1);
						URI childUri = UriHelper.resolveUri (uri, name + "/");
						files[i] = new SmbFileObject (childUri, connection);
					} else {
						URI childUri = UriHelper.resolveUri (uri, name);
						files[i] = new SmbFileObject (childUri, connection);
					}
				}
			}
			return files;

		} catch (SmbAuthException e) {
			throw toAuthException (e);

		} catch (URISyntaxException | SmbException e) {
			throw new IOException (e.getMessage ());
		}
	}


	@Override
	public FileObject getChild (String name)
			throws IOException
	{
		// Lists every entry and compares names, ignoring a folder's trailing "/", and returns null
		// when none matches. Here an authentication failure is caught as SmbException and becomes
		// a plain IOException.
		FileObject res = null;
		try {
			SmbFileObject f = null;

			SmbFile[] children = connection ().listFiles ();
			for (SmbFile sf : children)
			{
				String sfn = sf.getName ();
				if (sfn.endsWith ("/")) {
					if (sfn.substring (0, sfn.length () - 1).equals (name)) {
						f = new SmbFileObject (uri.resolve (Uri.encode(name) + "/"), sf);
						break;
					}
				} else if (sf.getName ().equals (name)) {
					f = new SmbFileObject (uri.resolve (Uri.encode(name)), sf);
					break;
				}
			}
			res = f;
		} catch (SmbException e) {
			throw new IOException (e.getMessage ());
		}

		return res;
	}


	@Override
	public String getName ()
			throws IntentIOException, MalformedURLException
	{
		// Strips the folder marker, so "docs/" gives "docs".
		String name = connection ().getName ();
		if (name.endsWith ("/")) {
			return name.substring (0, name.length () - 1);
		} else {
			return name;
		}
	}


	@Override
	public boolean isFolder ()
			throws SmbException, IntentIOException, MalformedURLException
	{
		// This and the getters below go through connection(), so the first call can throw
		// IntentIOException when no password is stored.
		return connection ().isDirectory ();
	}


	@Override
	public long getLastModified ()
			throws SmbException, IntentIOException, MalformedURLException
	{
		return connection ().lastModified ();
	}


	@Override
	public boolean isWritable ()
			throws SmbException, IntentIOException, MalformedURLException
	{
		return connection ().canWrite ();
	}


	@Override
	public boolean isHidden ()
			throws IntentIOException, MalformedURLException
	{
		// An SmbException failure while checking is reported as not hidden rather than thrown.
		boolean res = false;
		try {
			res = connection ().isHidden ();
		} catch (SmbException e) {}
		return res;
	}


	@Override
	public void delete ()
			throws SmbException, IntentIOException, MalformedURLException
	{
		// The flag is set only after the server delete succeeds; a failing delete throws first.
		connection ().delete ();
		FileSystemRegistry.getFileSystem().setFlags (this, 3);
	}


	@Override
	public InputStream openInputStream ()
			throws IOException
	{
		return connection ().getInputStream ();
	}
}
