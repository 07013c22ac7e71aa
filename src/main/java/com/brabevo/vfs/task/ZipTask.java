/*
 * Builds the zip archive at zipPath from the source URIs with zip4j, then resolves the finished
 * archive through the file system registry and sets flag 1 on it. Folders are added one by one
 * with their contents, and plain files are added together in a single call. getStats reads the
 * archive's zip4j progress monitor. State 1 yields the current entry name with total and completed
 * work; any other state, or no monitor yet, yields an idle report.
 */
package com.brabevo.vfs.task;

import android.util.Log;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import net.lingala.zip4j.model.ZipParameters;

public class ZipTask extends TransferTask {
	private net.lingala.zip4j.core.ZipFile zipFile;
	private net.lingala.zip4j.progress.ProgressMonitor progressMonitor;
	private URI sourceUri;
	private String zipPath;
	private ZipParameters parameters;

	public ZipTask(String zipPath, URI[] sources, ZipParameters parameters) {
		this.zipPath = zipPath;
		this.sources = sources;
		this.parameters = parameters;
	}
	
	private void zipSingle(URI uri, URI zipFilePath, ZipParameters params) throws net.lingala.zip4j.exception.ZipException {
		File inputFile = new File(uri.getPath());
		net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zipFilePath.getPath());
		// The false and -1 arguments ask zip4j for a single, unsplit archive.
		zipFile.createZipFile(inputFile, params, false, -1L);
	}

	private void zipFiles(net.lingala.zip4j.core.ZipFile zipFile, URI[] sources, ZipParameters params) throws net.lingala.zip4j.exception.ZipException {
		ArrayList<File> input = new ArrayList<File>(sources.length);
		for (URI uri : sources) {
			File file = new File(uri.getPath());
			if (file.isDirectory()) {
				// A folder goes in with its contents; createZipFile would add its bare entry only.
				zipFile.addFolder(file, params);
			} else {
				input.add(file);
			}
		}
		// An empty list is not passed on, so a source set made only of folders makes no extra
		// call.
		if (!input.isEmpty()) {
			zipFile.addFiles(input, params);
		}
	}

	private TransferStats idleStatus() {
		return new TransferStats(0, -1, -1, -1, "IDLE", -1, -1);
	}

	private TransferStats progressStatus() {
		String name = progressMonitor.getFileName();
		if (name != null) {
			int i = name.lastIndexOf('/');
			if (i != -1) {
				name = name.substring(i + 1);
			}
		}
		long wc = progressMonitor.getWorkCompleted();
		Log.d(TAG, "workCompleted " + wc);
		long tw = progressMonitor.getTotalWork();
		Log.d(TAG, "totalWork " + tw);
		return new TransferStats(3, -1, -1, -1, name, tw, wc);
	}

	@Override
	public TransferStats getStats() {
		if (progressMonitor == null) {
			return idleStatus();
		} else {
			int r = progressMonitor.getState();
			switch (r) {
			case 1:
				return progressStatus();
			default:
				return idleStatus();
			}
		}
	}

	@Override
	public void run() {
		try {
			this.zipFile = new net.lingala.zip4j.core.ZipFile(zipPath);
			// Taken before any entries are added, so getStats can follow the work that zipFiles
			// does on this same ZipFile.
			progressMonitor = zipFile.getProgressMonitor();

			if (sourceUri != null) {
				zipSingle(URI.create(sourceUri.toString()), target, parameters);
			} else {
				zipFiles(zipFile, sources, parameters);
			}
			// zip4j reports the archive as a java.io.File, and its URI is used to find the
			// matching FileObject.
			URI uri = zipFile.getFile().toURI();

			FileObject file = FileSystemRegistry.getFileSystem().resolve(uri);
			FileSystemRegistry.getFileSystem().setFlags(file, 1);
		} catch (net.lingala.zip4j.exception.ZipException e) {
			// The runner that called run() shows the failure.
			throw new RuntimeException(e);
		}
	}

}
