/*
 * Presents several same-named file objects as one, with the first source as primary. Reads,
 * metadata, child resolution and writes go to the primary alone, while delete, rename and listing
 * go through a fresh UnionExecutor that reaches every source. The URI keeps the primary's scheme,
 * authority and path, and adds one u query parameter per further source holding that source's
 * URL-encoded URI. The URI constructor reverses this by resolving each part through the registry
 * file system, and addSource appends a parameter so the URI keeps matching the source list.
 */
package com.brabevo.vfs.provider.union;

import android.util.Log;

import com.brabevo.vfs.AbstractFileObject;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.util.UriHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnionFile extends AbstractFileObject {

	public static String TAG27 = UnionFile.class.getSimpleName();
	/**
	 * Package-private so UnionExecutor can walk it. Index 0 is the primary, and later entries keep
	 * the order they were added in.
	 */
	List<FileObject> sources = new ArrayList<FileObject>();
	private FileObject primary;
		
	/**
	 * Called by listMerged when a second source lists the same name; the lower object becomes
	 * primary.
	 */
	UnionFile(FileObject lowerFileObject, FileObject upperFileObject) {
		super(lowerFileObject.getUri());
		sources.add(lowerFileObject);
		sources.add(upperFileObject);
		primary = lowerFileObject;
	
		try {
			// Encoding stops the nested URI's own separators, such as '&' or '=', from splitting
			// the query; for example, a '&' inside a source URI travels as %26.
			String u = URLEncoder.encode(upperFileObject.getUri().toString(), "UTF-8");
			this.uri = new URI(primary.getUri().getScheme(), primary.getUri().getAuthority(), primary.getUri().getPath(), "u=" + u, null);
			Log.d(TAG27, "query    " + uri.getQuery());
			Log.d(TAG27, "rawQuery " + uri.getRawQuery());
		} catch (URISyntaxException e) {
			// On either failure the URI stays the lower object's URI set by super, without the
			// upper source.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	
	public UnionFile(URI uri) {
		super(uri);
				
		try {

			Map<String, List<String>> parsed = UriHelper.parseQuery(this.uri);

			URI primaryUri = new URI(uri.getScheme(), uri.getAuthority(),
					uri.getPath(), null, null);
			// The primary's URI is the union URI with its query and fragment removed.
			primary = FileSystemRegistry.getFileSystem().resolve(primaryUri);

			sources.add(primary);

			// With no u parameter, the primary is the only source.
			List<String> raws = parsed.get("u");
			if (raws != null) {
				for (String raw : raws) {
					URI puri = URI.create(URLDecoder.decode(raw, "UTF-8"));
					FileObject resolved = FileSystemRegistry.getFileSystem()
							.resolve(puri);
					sources.add(resolved);
				}
			}

		} catch (UnsupportedEncodingException | URISyntaxException ex) {
			// Decoding and syntax errors are rethrown as IllegalArgumentException.
			throw new IllegalArgumentException(ex.getMessage());
		}
	}


	@Override
	public FileObject resolveChild(String name) throws IOException {
		return primary.resolveChild(name);	
	}
	
	@Override
	public InputStream openInputStreamAt(long position) throws IOException {
		return primary.openInputStreamAt(position);
	}

	@Override
	public boolean exists() throws FileNotFoundException {
		return primary.exists();
	}

	@Override
	public long getLength() throws IOException {
		return primary.getLength();
	}

	void addSource(FileObject fo) {
		sources.add(fo);
		try {
			// The decoded query is extended, so each addSource adds one more u parameter. If
			// building the URI fails, the source is still in the list but missing from the URI.
			this.uri = new URI(uri.getScheme(), uri.getAuthority(),	uri.getPath(), uri.getQuery() + "&u=" + URLEncoder.encode(fo.getUri().toString(),	"UTF-8"), null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Goes through UnionExecutor.rename, which calls rename on every source with the same
	 * name.
	 */
	@Override
	public void rename(String newName) throws IOException {										
		createOperations().rename(this, newName);
	}	
	
	@Override
	public OutputStream openOutputStream(String name) throws IOException {				
		return primary.openOutputStream(name);
	}

	@Override
	public FileObject[] getChildren() throws IOException {		
		return createOperations().listMerged(this);
	}

	@Override
	public String getName() throws IOException {
		return primary.getName();
	}

	@Override
	public boolean isFolder() throws IOException {
		return primary.isFolder();
	}

	@Override
	public long getLastModified() throws IOException {
		return primary.getLastModified();
	}

	@Override
	public boolean canExecute() throws IOException {
		return primary.canExecute();
	}

	@Override
	public String getPath() {
		return primary.getPath();
	}

	@Override
	public boolean isHidden() throws IOException {
		return primary.isHidden();
	}

	/**
	 * Goes through UnionExecutor.flush, which calls delete on every source, lowest first.
	 */
	@Override
	public void delete() throws IOException {
		createOperations().flush(this);
	}

	@Override
	public InputStream openInputStream() throws IOException {
		return primary.openInputStream();
	}
	
	@Override
	public long getSize() throws IOException {
		return primary.getSize();
	}

	@Override
	public long getFileSize() throws IOException {		
		return primary.getFileSize();
	}	
	protected UnionExecutor createOperations() {
		// Builds a new executor, with its own pool, on every call.
		return new UnionExecutor(uri, null);
	}

	public List<FileObject> getSources() {
		// Returns the live list, so changes made through it change the sources.
		return sources;
	}
	
}
