/*
 * Runs one operation on every source of a UnionFile through a private single-thread pool. flush
 * deletes each source, rename renames each source, and listMerged lists each source's children and
 * merges them by name. Each method submits one task per source in list order, then blocks on the
 * futures in that same order, so the caller sees a synchronous call. Failures surface as
 * IOException, except in listMerged, where a source whose listing fails is skipped.
 */
package com.brabevo.vfs.provider.union;

import com.brabevo.vfs.FileHandle;
import com.brabevo.vfs.FileObject;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UnionExecutor implements FileHandle {
			
	
	public UnionExecutor(URI uri, Properties properties) {
	}

	/**
	 * Each instance builds its own pool. UnionFile creates a new executor for every operation, so
	 * no pool is shared between calls.
	 */
	private ExecutorService executor = newExecutor();

	private static ExecutorService newExecutor() {
		// One thread and an unbounded FIFO queue make tasks run one at a time in submission order,
		// so sources are handled first to last rather than in parallel.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = Executors.defaultThreadFactory().newThread(r);
						// Daemon threads keep a leftover pool from holding the process open.
						t.setDaemon(true);
						return t;
					}
				});
		// Lets the single core thread end after 60 idle seconds, so an idle pool releases its
		// thread without a shutdown call.
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}
	
	public void flush(final FileObject fo) throws IOException {

		List<Future<Void>> results = new LinkedList<Future<Void>>();
		
		// Any FileObject that is not a UnionFile fails here with ClassCastException.
		UnionFile unionFile = (UnionFile) fo;		
				
		for (final FileObject child : unionFile.sources) {

			Future<Void> future = executor.submit(new Callable<Void>() {
				@Override
				public Void call() throws IOException {
					return doDelete();
				}

				protected Void doDelete() throws IOException {
					child.delete();	
						
					return null;
				}
			});
			results.add(future);
		}
		
		
		try {
			for (Future<Void> future : results) {
				// Waiting in order means the first failing source ends the wait. Tasks already
				// queued behind it still run.
				future.get();
			}
		} catch (ExecutionException | InterruptedException ex) {
			// The new IOException holds only the message, not the cause.
			throw new IOException(ex.getMessage());
		}
	}

	public void rename(final FileObject fo, final String newName )	throws IOException {

		List<Future<Void>> results = new LinkedList<Future<Void>>();
		
		UnionFile unionFile = (UnionFile) fo;
				
		for (final FileObject child : unionFile.sources) {

			Future<Void> future = executor.submit(new Callable<Void>() {
				@Override
				public Void call() throws IOException {
					return doRename();
				}

				protected Void doRename() throws IOException {
					child.rename(newName);
					
					return null;
				}
			});
			results.add(future);
		}

				
		try {
			for (Future<Void> future : results) {
				future.get();
			}
		} catch (ExecutionException | InterruptedException ex) {
			throw new IOException(ex.getMessage());
		}
	}


	/**
	 * Merges children by getName(). The first source to list a name keeps it as primary. A second
	 * listing wraps both in a UnionFile, and further ones are added with addSource. Map order
	 * makes the result order unspecified. No sources gives an empty array.
	 */
	public FileObject[] listMerged(final FileObject fo) throws IOException {

		final Map<String, FileObject> files = new HashMap<String, FileObject>();
		List<Future<FileObject[]>> results = new LinkedList<Future<FileObject[]>>();

		UnionFile unionFile = (UnionFile) fo;

		for (final FileObject child : unionFile.sources) {

			Future<FileObject[]> future = executor.submit(new Callable<FileObject[]>() {
				@Override
				public FileObject[] call() throws IOException {
					return doList();
				}

				protected FileObject[] doList() throws IOException {
					return child.getChildren();
				}
			});
			results.add(future);
		}

		try {

			// Futures are read in source order, not completion order, so the earliest source in
			// the list always becomes the primary of a merged entry.
			for (Future<FileObject[]> future : results) {
				try {
					FileObject[] children = future.get();

					for (FileObject fo2 : children) {
						FileObject existing = files.get(fo2.getName());
						if (existing == null) {
							files.put(fo2.getName(), fo2);
						} else if (existing instanceof UnionFile) {
							((UnionFile) existing).addSource(fo2);
						} else {
							// Example: sources A, B and C all list x. A's x is stored, B's x turns
							// it into UnionFile(A.x, B.x), and C's x is appended with addSource.
							files.put(fo2.getName(), new UnionFile(existing, fo2));
						}
					}

				} catch (ExecutionException ignored) {
				}

			}

		} catch (InterruptedException ex) {
			throw new IOException(ex.getMessage());
		}

		return files.values().toArray(new FileObject[files.size()]);
	}

	
}
