/*
 * Computes MD5 and SHA-1 digests of the single file at the given URI in one read pass, keeps them
 * for getMd5 and getSha1, and notifies the listener when done. run overrides the inherited one, so
 * the counting pass and the state changes of TransferTask.run do not happen here.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestTask extends TransferTask {

	private URI uri;
	/**
	 * Both stay null until a digest completes, and also stay null after an error.
	 */
	private byte[] md5;
	private byte[] sha1;

	public DigestTask(URI uri) {
		this.uri = uri;
	}

	private void digestFile(FileObject source) throws IOException, NoSuchAlgorithmException {
		beginFile(source);
		InputStream in = source.openInputStream();
		try {
			computeDigests(in);
		} finally {
			in.close();
		}
		
	}

	private void computeDigests(InputStream in) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		MessageDigest sha1 = MessageDigest.getInstance("SHA1");
		byte[] buffer = new byte[1024];
		int read;
		// Both digests are fed the same chunk, so the file is read only once.
		while ((read = in.read(buffer)) != -1) {
			md5.update(buffer, 0, read);
			sha1.update(buffer, 0, read);
			setState(read);
		}
		this.md5 = md5.digest();
		this.sha1 = sha1.digest();
		notifyDone();
	}

	public byte[] getMd5() {
		return md5;
	}

	public byte[] getSha1() {
		return sha1;
	}

	@Override
	public void run() {
		FileObject source = FileSystemRegistry.getFileSystem().resolve(uri);
		try {
			digestFile(source);
		} catch (NoSuchAlgorithmException | IOException ex) {
			// handleError may block until setResult is called. Any answer other than continue
			// cancels the task.
			if (!handleError(source, ex)) {
				cancel();
			}
		}
	}
}
