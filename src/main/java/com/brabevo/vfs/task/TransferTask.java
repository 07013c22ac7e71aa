/*
 * Base for tasks that walk a set of URIs in two passes and report progress. run goes to
 * STATE_QUEUED, then a counting pass (transferAll) tallies files and bytes. It then sets
 * STATE_RUNNING and STATE_PREPARE and calls transferSources, which sends folders to
 * transferDirectory and files to transferFile for subclasses to override. It ends in
 * STATE_FINISHEG or STATE_CANCELED. Errors and conflicts pause the worker on stateLock in
 * STATE_PAUSED until another thread answers with setResult. cancel only sets a flag, which the
 * loops check between entries and chunks.
 */
package com.brabevo.vfs.task;

import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TransferTask implements Runnable {
	public static final String TAG = TransferTask.class.getSimpleName();

	/**
	 * onProgress fires on each state change, each file start and each copied chunk.
	 */
	public static interface TransferListener {
		public void onProgress();
		public void onFinished();
	}

	/**
	 * Returns an answer code. handleError treats only OVERWRITE as leave to go on with the next
	 * entry.
	 */
	public static interface ErrorHandler {
		public int onError(FileObject source, Exception e);
	}

	private class DefaultErrorHandler implements ErrorHandler {

		private void waitWhilePaused() {
			synchronized (stateLock) {
				while (state == STATE_PAUSED) {
					try {
						stateLock.wait();
					} catch (InterruptedException interEx) {
						// An interrupt sets state to STATE_CANCELED, which ends the wait loop.
						state = STATE_CANCELED;
					}
				}
			}			
		}

		@Override
		public int onError(FileObject source, Exception e) {
			// Pauses only while no answer is stored. A kept answer from an earlier setResult is
			// reused without asking.
			if (result == 0) {
				failure = new TaskFailure(source, RESULT_ERROR, e);
				savedState = state;
				setState(STATE_PAUSED);
				waitWhilePaused();
			}
			state = savedState;
			int result = TransferTask.this.result;
			// A one-time answer is cleared, so the next error pauses again.
			if (!keepResult) {
				TransferTask.this.result = 0;
			}
			return result;
		}
	}

	/**
	 * Records why the task paused: the entry, a code and the exception if there is one. The code
	 * is OVERWRITE for a file clash, 2 from SyncTask for a folder clash, or RESULT_ERROR for an
	 * error. It is read through getFailure.
	 */
	public static class TaskFailure {
		public final FileObject source;
		public final int code;
		public final Exception cause;

		TaskFailure(FileObject source, int code) {
			this.source = source;
			this.code = code;
			this.cause = null;
		}

		TaskFailure(FileObject source, int code, Exception e) {
			this.source = source;
			this.code = code;
			this.cause = e;
		}
	}

	public static final int STATE_INIT = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_PREPARE = 3;
	public static final int STATE_FINISHEG = 4;
	public static final int STATE_CANCELED = 5;
	public static final int STATE_PAUSED = 8;

	public static final int RESULT_NONE = 0;
	public static final int RESULT_ERROR = 3;

	/**
	 * Answer codes for setResult. OVERWRITE means go on: overwrite, merge, or continue after an
	 * error. OVERWRITE_CANCEL cancels. For errors, any other value also leads callers to cancel.
	 */
	public static final int OVERWRITE = 1;
	public static final int OVERWRITE_CANCEL = 2;

	/** Source uris. */
	protected URI[] sources;

	/** Target uri. */
	URI target;

	/**
	 * state, result, keepResult and savedState are written by both the worker and the answering
	 * thread. Only the pause wait and its wakeup use stateLock.
	 */
	int state = STATE_INIT;
	int result = RESULT_NONE;
	boolean keepResult = true;
	TaskFailure failure;
	boolean preserve;
	int savedState;

	private TransferListener listener;

	final Object stateLock = new Object();
	/**
	 * An AtomicBoolean, so cancel can be called from any thread. No code here ever clears it.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean();

	private ErrorHandler errorHandler = new DefaultErrorHandler();

	public TransferTask() {}

	public TransferTask(URI[] sources) {
		this(sources, false);
	}

	public TransferTask(URI[] sources, boolean preserve) {
		this();
		this.sources = sources;
		this.preserve = preserve;
	}

	/** Current transfer info. */
	private int startedCount = 0;
	/**
	 * fileCount and totalBytes come from the counting pass. startedCount counts beginFile calls.
	 */
	private int fileCount = 0;
	private String currentFile;
	private long startTime;

	/**
	 * -1 means the size is unknown.
	 */
	private long currentFileSize = -1;
	/** Bytes transferred for current file. */
	private long fileBytes = -1;

	/** Speed (bytes per second). */
	private int speed;
	private long totalBytes;

	/** Used for speed sampling/smoothing. */
	private long transferStart;
	/**
	 * speedSamples is capped at four. smoothedSpeed carries the last averaged value into the next
	 * sample.
	 */
	private int speedSamples = 0;
	private long sampleTime;
	private int smoothedSpeed = 0;
	private long sampleBytes;
	private long bytesDone;

	private final Object lock = new Object();

	public class TransferStats {
		public int state;
		public long startTime;

		public int fileCount;
		public int startedCount;
		public String currentFile;
		public long currentFileSize;
		public long currentFileBytes;

		public long totalBytes;
		public long bytesDone;

		/** Speed in bytes per second. */
		public int getSpeed() {
			return TransferTask.this.getSpeed();
		}

		/** Remaining time in seconds. */
		public int getRemainingTime() {
			return TransferTask.this.getRemainingTime();
		}

		public TransferStats() {}

		TransferStats(int state, long startTime, int fileCount, int startedCount,
				String currentFile, long currentFileSize, long currentFileBytes) {
			this.state = state;
			this.startTime = startTime;
			this.fileCount = fileCount;
			this.startedCount = startedCount;
			this.currentFile = currentFile;
			this.currentFileSize = currentFileSize;
			this.currentFileBytes = currentFileBytes;
		}
	}

	private void updateSpeed(long chunk) {
		bytesDone += chunk;

		long now = System.currentTimeMillis();

		// True as long as no bytes have been counted, such as on copyStream's opening
		// updateSpeed(0). This starts the sampling clock.
		if (bytesDone == 0) {
			transferStart = now;
			sampleTime = now;
		}

		long elapsed = now - sampleTime;
		// Samples at most once per second; calls in between only add to bytesDone.
		if (elapsed >= 1000) {

			// Weighted moving average over up to four samples.
			if (speedSamples < 4) {
				speedSamples++;
			}

			long increment = bytesDone - sampleBytes;

			// Speed is in bytes per second.
			speed = (int) (increment * 1000 / elapsed);
			// Example: with smoothedSpeed 1000 and speedSamples now 2, (1 * 1000 + 1500) / 2 =
			// 1250. Once four samples exist, the old value weighs 3 to 1.
			int total = (speedSamples - 1) * smoothedSpeed + speed;
			speed = total / speedSamples;
			smoothedSpeed = speed;

			sampleBytes = bytesDone;
			sampleTime = now;
		}
	}

	private void countFile(FileObject fo) throws IOException {
		fileCount++;
		try {
			// Providers without a length throw UnsupportedOperationException. The file still
			// counts but adds no bytes.
			totalBytes += fo.getLength();
		} catch (UnsupportedOperationException unsuppEx) {
		}
	}

	private void transferEntry(FileObject fo) throws IOException {
		if (fo.isFolder()) {
			transferDirectory(fo);
		} else {
			transferFile(fo);
		}
	}

	/**
	 * By default this does nothing, so folders are walked but files ignored unless a subclass
	 * overrides it.
	 */
	protected void transferFile(FileObject fo) throws IOException {}

	public boolean isCancelled() {
		return cancelled.get();
	}

	public void cancel() {
		cancelled.set(true);
	}

	protected void transferDirectory(FileObject directory) throws IOException {
		FileObject[] children = directory.getChildren();
		// A null listing is treated as an empty folder.
		if (children != null) {
			for (FileObject child : children) {
				try {
					transferEntry(child);
				} catch (IOException ex) {
					// The failing child is reported. Any answer other than going on cancels the
					// whole task.
					if (!handleError(child, ex)) {
						cancel();
					}
				}
				if (isCancelled()) {
					break;
				}
			}
		}
	}

	protected void notifyProgress() {
		if (listener != null) {
			listener.onProgress();
		}
	}

	protected void setState(int state) {
		this.state = state;
		notifyProgress();
	}

	protected void setFileBytes(long fileBytes) {
		synchronized (lock) {
			this.fileBytes = fileBytes;
		}
		if (listener != null) {
			listener.onProgress();
		}
	}

	/**
	 * Copies the fields at call time. Speed and remaining time are read live through the inner
	 * class getters.
	 */
	public TransferStats getStats() {
		TransferStats stats = new TransferStats();
		stats.state = state;
		stats.fileCount = fileCount;
		stats.startedCount = startedCount;
		stats.currentFile = currentFile;
		stats.currentFileSize = currentFileSize;
		stats.currentFileBytes = fileBytes;
		stats.totalBytes = totalBytes;
		stats.bytesDone = bytesDone;
		stats.startTime = startTime;
		return stats;
	}

	public void setListener(TransferListener listener) {
		this.listener = listener;
	}

	public void notifyDone() {
		if (listener != null) {
			listener.onFinished();
		}
	}

	private void dispatchEntry(FileObject fo) throws IOException {
		if (fo.isFolder()) {
			walkDirectory(fo);
		} else {
			countFile(fo);
		}
	}

	private void walkDirectory(FileObject fo) throws IOException {
		FileObject[] children = fo.getChildren();
		if (children != null) {
			for (FileObject child : children) {
				dispatchEntry(child);
				if (isCancelled()) {
					break;
				}
			}
		}
		notifyProgress();
	}

	public void beginFile(FileObject source) throws IOException {
		synchronized (lock) {
			startedCount++;
			currentFile = source.getName();
			try {
				currentFileSize = source.getLength();
			} catch (UnsupportedOperationException unsuppEx) {
				currentFileSize = -1;
			}
			// Stays -1 until copyStream starts on this file.
			fileBytes = -1;
		}
		if (listener != null) {
			listener.onProgress();
		}
	}

	@Override
	public void run() {
		if (!isCancelled()) {
			setState(STATE_QUEUED);
		}

		// First pass counts the files and bytes to transfer.
		if (!isCancelled()) {
			// Errors in this pass are only printed. The transfer pass meets them again.
			transferAll(sources);
		}

		// STATE_RUNNING and STATE_PREPARE are set back to back, so listeners see both before any
		// transfer.
		if (!isCancelled()) {
			setState(STATE_RUNNING);
		}

		if (!isCancelled()) {
			setState(STATE_PREPARE);
		}

		if (!isCancelled()) {
			// startTime marks the start of the transfer pass, not of the counting pass.
			startTime = System.currentTimeMillis();
			transferSources();
		}

		if (!isCancelled()) {
			setState(STATE_FINISHEG);
		}

		// Checked on its own, so a cancel at any step, even before run, ends in STATE_CANCELED.
		if (isCancelled()) {
			setState(STATE_CANCELED);
		}
	}

	protected void transferSources() {
		for (URI uri : sources) {
			FileObject source = FileSystemRegistry.getFileSystem().resolve(uri);
			try {
				transferEntry(source);
			} catch (IOException ex) {
				if (!handleError(source, ex)) {
					cancel();
				}
			}
			if (isCancelled()) {
				break;
			}
		}
	}

	/* Looks up the same named target in the target tree. */
	protected boolean hasSameNameIn(FileObject source, FileObject[] targets) throws IOException {
		String name = source.getName();
		for (FileObject fo : targets) {
			// Exact, case-sensitive name match.
			if (fo.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	protected void copyStream(InputStream in, OutputStream out) throws IOException {
		long fileByteCount = 0;
		byte[] buffer = new byte[8192];
		int read;
		// Resets the per-file counter to 0, and may start the speed clock, before the first chunk.
		updateSpeed(0);
		setFileBytes(0);
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			fileByteCount += read;
			updateSpeed(read);
			setFileBytes(fileByteCount);
			// Cancel is checked after each chunk is written, so up to one 8192-byte buffer follows
			// the request. The partial output is left for the caller to remove.
			if (isCancelled()) {
				break;
			}
		}
		setFileBytes(fileByteCount);
	}

	protected void closeQuietly(OutputStream os) {
		try {
			os.close();
		} catch (IOException ex) {
			// Ignore.
		}
	}

	protected void closeQuietly(InputStream is) {
		try {
			is.close();
		} catch (IOException ex) {
			// Ignore.
		}
	}

	protected void transferAll(URI[] uris) {
		for (URI uri : uris) {
			FileObject source = FileSystemRegistry.getFileSystem().resolve(uri);
			try {
				dispatchEntry(source);
			} catch (IOException ex) {
				// Errors are handled during the transfer pass.
				ex.printStackTrace();
			}
			notifyProgress();
		}
	}

	/**
	 * Lets the {@link ErrorHandler} decide how to go on, or pauses the task
	 * until {@link #setResult} is called when there is none.
	 * 
	 * @return Whether or not to continue to process other files
	 */
	boolean handleError(FileObject source, Exception e) {
		int result;
		// errorHandler starts as DefaultErrorHandler, and the pause logic in both branches
		// matches.
		if (errorHandler != null) {
			result = errorHandler.onError(source, e);
		} else {
			if (TransferTask.this.result == RESULT_NONE) {
				failure = new TaskFailure(source, RESULT_ERROR, e);
				savedState = state;
				setState(STATE_PAUSED);
				waitWhilePaused();
			}
			state = savedState;
			result = TransferTask.this.result;
			if (!keepResult) {
				TransferTask.this.result = 0;
			}
		}
		// Only OVERWRITE means go on; callers cancel the task otherwise.
		return result == OVERWRITE;
	}

	/** Sets the code for conflict resolution. */
	public void setResult(int action, int result, boolean keepResult) {
		// The base stores only error answers; any action resumes a pause. The state restore and
		// the wakeup run under stateLock, so waitWhilePaused sees the change.
		switch (action) {
			case RESULT_ERROR:
				this.result = result;
				this.keepResult = keepResult;
				break;
		}
		synchronized (stateLock) {
			if (state == STATE_PAUSED) {
				state = savedState;
				stateLock.notifyAll();
			}
		}
	}

	protected boolean sameServer(FileObject source, FileObject target) {
		URI sourceUri = source.getUri();
		URI targetUri = target.getUri();
		// Same scheme and same authority. Objects.equals is used because a URI may have no
		// authority.
		return sourceUri.getScheme().equals(targetUri.getScheme())
				&& Objects.equals(sourceUri.getAuthority(), targetUri.getAuthority());
	}

	public TaskFailure getFailure() {
		return failure;
	}

	void waitWhilePaused() {
		synchronized (stateLock) {
			// The loop guards against spurious wakeups. setResult restores the state and notifies.
			while (state == STATE_PAUSED) {
				try {
					stateLock.wait();
				} catch (InterruptedException interEx) {
					state = STATE_CANCELED;
				}
			}
		}
	}

	String stripExtension(String filename) {
		// Only the last dot counts, so a.b.c gives a.b. A name with no dot throws
		// IllegalArgumentException.
		int pos = filename.lastIndexOf('.');
		if (pos == -1) {
			throw new IllegalArgumentException();
		}
		return filename.substring(0, pos);
	}

	/** Speed in bytes per second. */
	private int getSpeed() {
		return speed;
	}

	/** Remaining time in seconds. */
	private int getRemainingTime() {
		// Example: 10,000,000 bytes left at 500,000 bytes per second gives 20. Before the first
		// speed sample this returns 0.
		return speed > 0 ? (int) ((totalBytes - bytesDone) / speed) : 0;
	}
}
