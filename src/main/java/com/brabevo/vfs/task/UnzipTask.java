/*
 * Extracts the first source zip archive with zip4j into the folder that holds it and reports
 * zip4j's progress as TransferStats. If the archive is encrypted and no password is known yet, the
 * worker thread waits on this object until setPassword or cancel calls notifyAll. While it waits,
 * the monitor is put in state 4, which getStats reports as paused. Cancel sets done, which ends
 * the wait and skips extraction if extractAll has not begun.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.net.URI;

public class UnzipTask extends TransferTask {
	private net.lingala.zip4j.core.ZipFile zipFile;
	private net.lingala.zip4j.progress.ProgressMonitor progressMonitor;
	private boolean done;
	private char[] password;

	public UnzipTask(URI[] sources, URI target) {
		this.sources = sources;
		this.target = target;
	}
	
	private void extract(URI file, URI target) throws net.lingala.zip4j.exception.ZipException {
		zipFile = new net.lingala.zip4j.core.ZipFile(file.getPath());
		progressMonitor = zipFile.getProgressMonitor();
		final FileObject fileObject = FileSystemRegistry.getFileSystem().resolve(target);

		try {
			if (zipFile.isEncrypted()) {
				if (password == null) {
					// Blocks until a password is supplied or the task is done
					waitForPassword();
					zipFile.setPassword(password);
				}
			}
		} catch (net.lingala.zip4j.exception.ZipException e) {
			throw e;
		}

		if (!done) {
			zipFile.extractAll(target.getPath());
			FileSystemRegistry.getFileSystem().setFlags(fileObject, 2);
		}
	}

	private synchronized void waitForPassword() {
		zipFile.getProgressMonitor().setState(4);
		try {
			while (!done && password == null) {
				// Looping, rather than waiting once, keeps the thread parked through spurious
				// wakeups until a password arrives or the task is cancelled.
				wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public synchronized void setPassword(char[] password) {
		this.password = password;
		notifyAll();
	}

	@Override
	public synchronized void cancel() {
		super.cancel();
		done = true;
		notifyAll();
	}

	private TransferStats idleStatus() {
		return new TransferStats(0, -1, -1, -1, "IDLE", -1, -1);
	}
	
	private TransferStats progressStatus() {
		String name = progressMonitor.getFileName();
		if (name != null) {
			// Only the last path segment is shown, for example "docs/a.txt" becomes "a.txt".
			int i = name.lastIndexOf('/');
			if (i != -1) {
				name = name.substring(i + 1);
			}
		}
		long wc = progressMonitor.getWorkCompleted();
		long tw = progressMonitor.getTotalWork();
		return new TransferStats(3, -1, -1, -1, name, tw, wc);
	}

	@Override
	public TransferStats getStats() {
		// The monitor exists only once extract has started, so earlier polls report idle.
		if (progressMonitor == null) {
			return idleStatus();
		} else {
			int r = progressMonitor.getState();
			switch (r) {
			case 1:
				return progressStatus();
			case 4:
				// Waiting for a password: reported as paused, so the dialog asks for it.
				return new TransferStats(STATE_PAUSED, -1, -1, -1, null, -1, -1);
			default:
				return idleStatus();
			}
		}
	}

	/**
	 * Archive extraction
	 */
	@Override
	public void run() {
		try {
			URI src = sources[0]; // We assume our input is only zip file.
			// Same rule as UriHelper.parentUri: "/x/a.zip" resolves to "/x/", so the archive is
			// unpacked beside itself.
			URI dest = (src.getPath().endsWith("/")) ? src.resolve("..") : src.resolve(".");
			extract(src, dest);
		} catch (net.lingala.zip4j.exception.ZipException e) {
			// The runner that called run() shows the failure.
			throw new RuntimeException(e);
		}
	}

}
