/*
 * Shows a file named by the launching intent's URI. The activity reads the URI, MIME type, name,
 * length and thumbnail extras, hands them to a fragment as arguments and loads a banner ad. The
 * fragment shows a thumbnail or icon and a caption. A background task then resolves the URI
 * through the file system registry, fills in any missing name, type and length, empties the
 * cache's download folder and runs the copy while drawing progress. When the copy needs a
 * password, the task waits on a lock until onActivityResult delivers the answer to request code 1;
 * after a copy, a viewer started with request code 2 returns, the folder is emptied and the
 * activity finishes.
 */
package com.brabevo.ubiquity.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brabevo.task.BackgroundTask;
import com.brabevo.content.FileProvider;
import com.brabevo.events.ProgressCallbacks;
import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.ui.ThemeActivity;
import com.brabevo.util.FormatUtils;
import com.brabevo.util.MimeTypes;
import com.brabevo.textviewer.TextViewerActivity;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.util.FileIcons;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.IntentIOException;
import com.brabevo.vfs.util.FileCopier.CopyFilter;
import com.brabevo.vfs.provider.local.LocalFileObject;
import com.brabevo.vfs.provider.zip.ZipEntryFile;
import com.brabevo.vfs.task.TransferTask;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewFileActivity extends ThemeActivity {

	public static final String TAG = ViewFileActivity.class.getSimpleName();

	/**
	 * These intent extra keys are reused as the fragment's argument keys, so both sides read and
	 * write the same strings.
	 */
	public static String NAME_EXTRA = "name";

	public static String LENGTH_EXTRA = "length";

	public static String THUMBNAIL_EXTRA = "thumbnail";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		// Only on first creation: after a recreation the fragment manager restores the fragment
		// already added, and adding another would start a second download.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			final Uri data = intent.getData();
			final String mimeType = intent.getType();
			final String name = intent.getStringExtra(NAME_EXTRA);
			// -1 marks an unknown length; the download task then asks the resolved file for its
			// length.
			final long length = intent.getLongExtra(LENGTH_EXTRA, -1);
			Bitmap thumbnail = intent.getParcelableExtra(THUMBNAIL_EXTRA);

			ViewFileFragment contentFrag = ViewFileFragment.newInstance(data, mimeType, name, length, thumbnail);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content, contentFrag).commit();
		}

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	public static class ViewFileFragment extends Fragment {

		private static final String NAME_ARG = NAME_EXTRA;

		private static final String LENGTH_ARG = LENGTH_EXTRA;

		private static final String THUMBNAIL_ARG = THUMBNAIL_EXTRA;

        /**
         * Resolves a theme attribute and returns its data field; if the attribute is missing, only
         * a debug line is logged and the untouched TypedValue's data, zero, is returned.
         */
        private int resolveThemeColor(Resources.Theme theme, int resId) {
            TypedValue color = new TypedValue();
            if (!theme.resolveAttribute(resId, color, true)) {
                Log.d(TAG, "attribute not found");
            }
            return color.data;
        }

		/**
		 * Runs the copy off the UI thread. As change listener and copy filter it also receives
		 * progress from the copy, and every route ends in publishProgress and then updateProgress
		 * on the UI thread.
		 */
		private class DownloadTask extends BackgroundTask<Void, Long, Void>
				implements ProgressCallbacks.ChangeListener, CopyFilter {

			private FileObject source;
			/**
			 * Stays null until setPassword runs; download waits on lock for as long as it is null.
			 */
			private char[] password;
			/**
			 * Time of the last drawn progress update, used to hold redraws to one per 100 ms.
			 */
			private long lastProgressTime = 0;
			private final Object lock = new Object();

			private Exception error;

			private ProgressBar progressBar;
			private TextView progressText;
			private TextView percentageText;
			private AtomicBoolean cancelled;

			DownloadTask(View parent) {
				progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
				progressText = (TextView) parent.findViewById(R.id.progress);
				percentageText = (TextView) parent.findViewById(R.id.percentage);
				cancelled = new AtomicBoolean();
			}

			/**
			 * Repeats the copy until it succeeds. An IntentIOException carries an intent that is
			 * started with request code 1; the worker thread then waits on lock for a non-null
			 * password, sets it on the file as a ZipEntryFile and tries again. An interrupt while
			 * waiting leaves the loop without finishing, and any other IOException propagates to
			 * doInBackground.
			 */
			private void download(FileObject file) throws IOException {

				boolean completed = false;
				do {
					try {
						// Reporting 0 only resets the redraw timer in updateProgress; the report
						// after the copy always draws, because its progress equals its total.
						publishProgress(0l, length);
						file.copyFrom(source, new TransferTask() {});
						publishProgress(length, length);
						completed = true;
					}
					catch (IntentIOException e) {
						startActivityForResult(e.getIntent(), 1);

						try {
							synchronized (lock) {
								while (password == null) {
									lock.wait();
								}

								((ZipEntryFile) file).setPassword(password);
							}
						}
						catch (InterruptedException e1) {
							// interrupted while waiting for the password
							break;
						}
					}
				} while (!completed);
			}

			@Override
			protected Void doInBackground(Void... param) {
				boolean completed = true;

				try {

					// resolve
					final URI u = URI.create(data.toString());
					// The registry maps the URI to a FileObject; the fields below are filled in
					// from it only where the arguments left them null or -1.
					final FileObject file = FileSystemRegistry.getFileSystem().resolve(u);

					if (name == null) {
						name = file.getName();
					}

					if (mimeType == null) {
						mimeType = MimeTypes.getMimeType(name);
					}

					if (length == -1) {
						length = file.getLength();
					}

					final File fileCache = ctx.getExternalCacheDir();

					final File downloadCache = new File(fileCache, "download");
					// A missing folder is created; if that fails, the IOException reaches the
					// catch below, which keeps the error and finishes the activity.
					if (!downloadCache.isDirectory() && !downloadCache.mkdirs()) {
						throw new IOException("External cache directory does not exist");
					}

					// delete any previously downloaded files
					for (File oldFile : downloadCache.listFiles()) {
						// Old copies are removed so the folder holds at most the file now being
						// viewed; a failed delete is only logged.
						boolean deleted = oldFile.delete();
						if (!deleted) {
							Log.w(TAG, "Unable to delete file");
						}
					}

					final String downloadName = file.getName();
					final File targetFile = new File(downloadCache, downloadName);
					final String cachePath = downloadCache.getCanonicalPath() + File.separator;
					// The canonical target must lie inside the folder path plus a separator, so a
					// file name that climbs out of the folder, such as one starting with "..", is
					// refused.
					if (!targetFile.getCanonicalPath().startsWith(cachePath)) {
						throw new IOException("Invalid file name: " + downloadName);
					}
					source = new LocalFileObject(targetFile.toURI());

					// File URI of the download folder; the URI of the viewed file is built from it
					// by appending the file's name.
					Uri accessibleViaProvider = Uri.fromFile(downloadCache);
					source = new LocalFileObject(URI.create(accessibleViaProvider.toString()));

					download(file);

					// isCancelled turns true after cancelDownload, which runs when the password
					// screen is cancelled; no viewer is started then.
					if (!isCancelled()) {
						final Uri resultUri = Uri.withAppendedPath(accessibleViaProvider, file.getName());
						try {
							final Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							// The file URI is turned into a content URI with read permission
							// granted, so another app can open the copy.
							intent.setDataAndType(FileProvider.toContentUri(resultUri), mimeType);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivityForResult(intent, 2);
						}
						catch (ActivityNotFoundException e) {
                            // If no app handles the type, the copy opens in the text viewer with
                            // the plain file URI.
                            final Intent intent = new Intent(ctx, TextViewerActivity.class);
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(resultUri, mimeType);
                            startActivityForResult(intent, 2);
                        }
					}
					else {
						completed = false;
					}
				}
				catch (final Exception e) {
					error = e;
					completed = false;
				}

				// On an error or cancel, the host is finished here; the error toast still follows
				// in onPostExecute.
				if (!completed) {
					Activity activity = getActivity();
					if (activity != null) {
						activity.finish();
					}
				}

				return null;
			}

			@Override
			public void onChange(Object source, int property, Object value) {
				// value is taken as the bytes copied so far and shown against the task's length.
				publishProgress(((Long) value), length);
			}

			@Override
			protected void onPostExecute(Void result) {
				if (error != null) {
					String msg = error.getMessage();
					if (msg == null) {
						// Some exceptions carry no message, so the toast falls back to the
						// exception's string form.
						msg = error.toString();
					}
					Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
				}
			}

			/**
			 * Called on the UI thread from onActivityResult; notifyAll under the same lock wakes
			 * the worker waiting in download.
			 */
			public void setPassword(char[] password) {
				synchronized (lock) {
					this.password = password;
					lock.notifyAll();
				}
			}

			/**
			 * Draws only when progress is 0, complete, or at least 100 ms after the last draw; a 0
			 * draws no text. Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25, shown as
			 * "25%" with the bar at 25.
			 */
			protected void updateProgress(Long... progress) {
				long p = progress[0];
				long t = progress[1];

				if (p == 0
						|| p == t
						|| System.currentTimeMillis() - lastProgressTime >= 100) {

					lastProgressTime = System.currentTimeMillis();

					if (p != 0) {

						final String formattedProgress = FormatUtils.formatSize(p);
						final String formattedTotal = FormatUtils.formatSize(t);
						progressText.setText(formattedProgress + " / " + formattedTotal);
						// A zero length skips the percentage so the division cannot be by zero,
						// and the bar is left indeterminate.
						if (length != 0) {
							int percentage = (int) (((p * 100) / length));
							percentageText.setText(String.format(Locale.getDefault(), "%d%%", percentage));
							progressBar.setProgress(percentage);
							progressBar.setIndeterminate(false);
						}
					}
				}
			}

			@Override
			public boolean shouldVisit(FileObject file) {
				Log.d(TAG, "onPreExecuteProgress");
				return true;
			}

			@Override
			public boolean shouldContinue(FileObject file, long currentTransferCurrent) {
				Log.d(TAG, "onExecuteProgress");

				// -1 is reported as the total when the file's length cannot be read.
				long l = -1;
				try {
					l = file.getLength();
				}
				catch (IOException e) {
					// ignore
				}
				publishProgress(currentTransferCurrent, l);
				return true;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			public void afterVisit(FileObject file) {
				Log.d(TAG, "onPostProgress");
			}

			@Override
			protected void onProgressUpdate(Long[] values) {
				updateProgress(values);
			}

			/**
			 * Sets the flag and cancels the task with interruption allowed; doInBackground then
			 * sees isCancelled and skips the viewer.
			 */
			public boolean cancelDownload() {
				this.cancelled.set(true);
				return super.cancel(true);
			}
		}

		/**
		 * Empties the download folder once the viewer has returned. A thrown exception is kept and
		 * shown in onPostExecute through the application context, which outlives the finished
		 * activity.
		 */
		private class CacheCleanTask extends BackgroundTask<Void, Void, Void> {

			private Exception exception;

			@Override
			protected Void doInBackground(Void... param) {
				try {
					File cacheDir = ctx.getExternalCacheDir();

					File downloadDir = new File(cacheDir, "download");
					if (downloadDir.isDirectory()) {
						File[] files = downloadDir.listFiles();
						for (File file : files) {
							boolean deleted = file.delete();
							if (!deleted) {
								Log.w(TAG, "Unable to delete file");
							}
						}
					}
					else {
						Log.w(TAG, "Download cache directory does not exist");
					}
				}
				catch (Exception e) {
					exception = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (exception != null) {
					Toast.makeText(DiagnosticApplication.getAppContext(), exception.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Host activity, set in onCreate; it gives the cache folder, the theme and the toasts'
		 * context.
		 */
		private Context ctx;

		private String name;

		private Uri data;

		private String mimeType;

		private long length;

		private DownloadTask downloadTask;

		/**
		 * Packs the values into the argument bundle that onCreate and onCreateView read; the
		 * thumbnail is stored only when one is given.
		 */
		public static ViewFileFragment newInstance(Uri data, String mimeType,
												   String name, long length, Bitmap thumbnail) {
			ViewFileFragment fragment = new ViewFileFragment();
			Bundle args = new Bundle();
			args.putParcelable("data", data);
			args.putString("type", mimeType);
			args.putString(NAME_ARG, name);
			args.putLong(LENGTH_ARG, length);
			if (thumbnail != null) {
				args.putParcelable(THUMBNAIL_ARG, thumbnail);
			}
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 1 is the password screen; any other code means the viewer has closed.
			if (requestCode == 1) {
				switch (resultCode) {
					case RESULT_OK: {
						// A successful password screen must return its answer as a char array
						// under "password".
						final char[] password = data.getCharArrayExtra("password");
						downloadTask.setPassword(password);
						break;
					}
					case RESULT_CANCELED: {
						downloadTask.cancelDownload();
						break;
					}
				}
			}
			else {
				// The copy is no longer needed once the viewer closes, so the folder is emptied
				// and the host finishes.
				new CacheCleanTask().execute();
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ctx = getActivity();

			Bundle args = getArguments();
			data = args.getParcelable("data");
			mimeType = args.getString("type");
			name = args.getString(NAME_ARG);
			length = args.getLong(LENGTH_EXTRA);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			Bundle args = getArguments();

			final View rootView = inflater.inflate(R.layout.fragment_view_file, container, false);

			ImageView thumbnailView = (ImageView) rootView.findViewById(R.id.thumbnail);
			final Bitmap thumbnail = (Bitmap) args.getParcelable(THUMBNAIL_ARG);
			// Without a thumbnail, the MIME type's icon is shown, tinted with the theme's
			// binary-document color.
			if (thumbnail == null) {
                int colorId = resolveThemeColor(ctx.getTheme(), R.attr.colorBinaryDocument);

                FileIcons fileIcons = new FileIcons();
                int iconId = fileIcons.iconFor(mimeType);
                thumbnailView.setImageResource(iconId);
                thumbnailView.setColorFilter(colorId);
			}
			else {
				thumbnailView.setImageBitmap((Bitmap) args.getParcelable(THUMBNAIL_ARG));
			}

			TextView caption = (TextView) rootView.findViewById(R.id.caption);
			caption.setText(name);

			TextView progress = (TextView) rootView.findViewById(R.id.progress);
			// A URI with a fragment part names an entry inside an archive, so the label says
			// extracting instead of downloading.
			if (data.getFragment() == null) {
				// download
				progress.setText(R.string.downloading);
			}
			else {
				// extract from zip
				progress.setText(R.string.extracting);
			}

			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The task is created here because its constructor looks up the progress views in this
			// view.
			downloadTask = new DownloadTask(view);
			downloadTask.execute();
		}
	}
}
