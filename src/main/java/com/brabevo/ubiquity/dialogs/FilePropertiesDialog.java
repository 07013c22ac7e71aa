/*
 * Shows a file's name, size, modification time and URI in a dialog, with a collapsible section
 * that computes MD5 and SHA-1 checksums and lets the user copy them. newInstance stores the URI in
 * the arguments, and onCreate reads it along with the theme's accent color. onCreateDialog
 * inflates the layout and wires it through setupExpandToggle, which also starts FileInfoTask.
 * ChecksumTask hashes the file only when the section is first opened on a given view. Both
 * background tasks hold the view through a WeakReference and bind results only if it still exists
 * when they finish.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.task.BackgroundTask;
import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.util.FileIcons;
import com.brabevo.util.FormatUtils;
import com.brabevo.vfs.FileObject;
import com.brabevo.vfs.FileSystemRegistry;
import com.brabevo.vfs.task.DigestTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class FilePropertiesDialog extends DialogFragment {
	public static final String TAG = FilePropertiesDialog.class.getSimpleName();
	/**
	 * When true, attribute read failures in FileInfoTask print stack traces; otherwise they pass
	 * silently.
	 */
	public static boolean DEBUG = false;

	private Uri fileUri;
	/**
	 * The last copy toast, kept so the next copy can cancel it.
	 */
	private Toast toast;
	private int accentColor;
	/**
	 * Whether checksums were started for the current view; setupExpandToggle resets it for each
	 * new view.
	 */
	private boolean expanded;

	public static FilePropertiesDialog newInstance(Uri uri) {
		FilePropertiesDialog dialog = new FilePropertiesDialog();

		Bundle args = new Bundle();
		args.putParcelable("uri", uri);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Wires the toggle that shows or hides the advanced section and swaps the arrow icon, then
	 * starts loading file info for this view.
	 */
	private void setupExpandToggle(View root) {
		// fresh views have no checksums bound yet
		expanded = false;
		final View expand = root.findViewById(R.id.expand);
		final ImageView icon = ((ImageView) expand.findViewById(R.id.expand_icon));
		final View advanced = root.findViewById(R.id.advanced_properties);

		expand.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						icon.setColorFilter(accentColor);
						break;
					case MotionEvent.ACTION_UP:
						icon.setColorFilter(null);
						break;
				}
				// Returning false leaves the event unconsumed so the click listener still fires;
				// the icon carries the accent tint only while pressed.
				return false;
			}
		});
		expand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Resources.Theme theme = view.getContext().getTheme();
				if (advanced.getVisibility() == View.GONE) {
					advanced.setVisibility(View.VISIBLE);
					icon.setImageResource(FileIcons.resolveAttr(theme, R.attr.ic_expand_less_24dp));
					// checksums are only computed the first time the section is opened
					if (!expanded) {
						bindChecksums(advanced);
						expanded = true;
					}
				} else {
					advanced.setVisibility(View.GONE);
					icon.setImageResource(FileIcons.resolveAttr(theme, R.attr.ic_expand_more_24dp));
				}
			}
		});
		// Info is loaded again for every new view, since each dialog creation calls this method.
		new FileInfoTask(root, fileUri).executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies the text of the view with resId inside the given section. An earlier toast is
	 * cancelled so rapid copies show one message.
	 */
	private void copyToClipboard(View view, int resId) {
		Context context = view.getContext();
		TextView checksum = (TextView) view.findViewById(resId);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("checksum", checksum.getText());
		clipboard.setPrimaryClip(clip);
		if (toast != null) {
			toast.cancel();
		}
		toast = android.widget.Toast.makeText(context, "Copied to clipboard", android.widget.Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * root is captured so a click copies the checksum text view inside the same section.
	 */
	private void bindCopyButton(final View root, int buttonId, final int textId) {
		Button md5Copy = ((Button) root.findViewById(buttonId));
		md5Copy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				copyToClipboard(root, textId);
			}
		});
	}

	/**
	 * Copy buttons are wired before hashing starts; showChecksums enables each one only when its
	 * digest exists.
	 */
	private void bindChecksums(View root) {
		bindCopyButton(root, R.id.md5_button, R.id.md5_checksum);
		bindCopyButton(root, R.id.sha1_button, R.id.sha1_checksum);

		new ChecksumTask(root, fileUri)
				.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View root = layoutInflater.inflate(R.layout.dialog_file_properties, null);

		setupExpandToggle(root);

		builder.setTitle(R.string.file_details)
				.setView(root)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileUri = getArguments().getParcelable("uri");
		// Retaining the instance keeps fileUri and accentColor across configuration changes.
		setRetainInstance(true);

		Resources.Theme theme = getContext().getTheme();
		TypedValue typedValue = new TypedValue();
		// Resolved once here so the touch listener can tint the icon without a theme lookup on
		// every press.
		theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
		accentColor = typedValue.data;
	}

	/**
	 * Reads file attributes off the UI thread into its own fields, then binds them in
	 * onPostExecute.
	 */
	private class FileInfoTask extends BackgroundTask<Void, Long, Void> {
		private Uri fileUri;
		private WeakReference<View> viewRef;
		private long lastModified, size;
		private String name;
		private Uri displayUri;
		private boolean isDirectory;

		FileInfoTask(View view, Uri fileUri) {
			this.fileUri = fileUri;
			this.viewRef = new WeakReference<>(view);
		}

		/**
		 * Directories show their child count; files show a formatted size followed by the raw byte
		 * count. The date uses medium date and time styles in the default locale.
		 */
		private void bindViews(View root) {
			((TextView) root.findViewById(R.id.name)).setText(name);
			TextView size = (TextView) root.findViewById(R.id.size);
			if (isDirectory) {
				size.setText(root.getContext().getString(R.string.file_properties_directory_size, this.size));
			} else {
				size.setText(root.getContext().getString(R.string.file_properties_file_size,
						FormatUtils.formatSize(this.size), this.size));
			}
			DateFormat format = DateFormat.getDateTimeInstance(
					java.text.DateFormat.MEDIUM,
					java.text.DateFormat.MEDIUM, Locale.getDefault());
			((TextView) root.findViewById(R.id.last_modified)).setText(format.format(new Date(lastModified)));
			((TextView) root.findViewById(R.id.uri)).setText(displayUri.toString());
		}

		private void loadFileInfo() {
			// Each attribute is read in its own try, so one failure does not stop the rest. A
			// failed read keeps the field's default, such as lastModified 0 or isDirectory false.
			FileObject file = FileSystemRegistry.getFileSystem().resolve(URI.create(fileUri.toString()));

			try {
				name = file.getName();
			} catch (IOException e) {
				if (DEBUG) e.printStackTrace();
			}
			try {
				isDirectory = file.isFolder();
			} catch (IOException e) {
				if (DEBUG) e.printStackTrace();
			}
			try {
				// For a directory the size is its child count, otherwise the byte length; -1 marks
				// an unsupported or failed read.
				size = isDirectory ? file.getChildren().length : file.getLength();
			} catch (UnsupportedOperationException | IOException e) {
				size = -1L;
			}
			try {
				lastModified = file.getLastModified();
			} catch (IOException e) {
				if (DEBUG) e.printStackTrace();
			}

			// shown URI keeps only scheme, authority and path
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme(fileUri.getScheme());
			uriBuilder.authority(fileUri.getAuthority());
			uriBuilder.path(fileUri.getPath());
			displayUri = uriBuilder.build();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			loadFileInfo();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// If the view was collected after the dialog closed, the results are dropped.
			View view = viewRef.get();
			if (view != null) {
				bindViews(view);
			}
		}
	}

	/**
	 * Computes the digests with DigestTask off the UI thread and shows its progress and results in
	 * the advanced section.
	 */
	private class ChecksumTask extends BackgroundTask<Void, Long, Void> {
		private WeakReference<View> viewRef;
		private final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

		@Override
		protected void onPreExecute() {
			// Shows the calculating text and hides both percentages until a progress update
			// arrives.
			View view = viewRef.get();
			if (view != null) {
				ChecksumViews views = ((ChecksumViews) view.getTag());
				views.md5Size.setText(R.string.file_properties_calculating);
				views.md5Percent.setVisibility(View.INVISIBLE);
				views.sha1Size.setText(R.string.file_properties_calculating);
				views.sha1Percent.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Caches the progress-row views of both digests; it is stored as the root's tag so later
		 * callbacks skip the lookups.
		 */
		private class ChecksumViews {
			View root;
			TextView md5Size, md5Percent;
			ProgressBar md5Bar;
			TextView sha1Size, sha1Percent;
			ProgressBar sha1Bar;

			public ChecksumViews(View root) {
				this.root = root;
				View md5Progress = root.findViewById(R.id.md5_progress);
				md5Size = (TextView) md5Progress.findViewById(android.R.id.text1);
				md5Percent = (TextView) md5Progress.findViewById(android.R.id.text2);
				md5Bar = (ProgressBar) md5Progress.findViewById(android.R.id.progress);
				View sha1Progress = root.findViewById(R.id.sha1_progress);
				sha1Size = (TextView) sha1Progress.findViewById(android.R.id.text1);
				sha1Percent = (TextView) sha1Progress.findViewById(android.R.id.text2);
				sha1Bar = (ProgressBar) sha1Progress.findViewById(android.R.id.progress);
			}
		}

		DigestTask hasher;

		ChecksumTask(View view, Uri fileUri) {
			viewRef = new WeakReference<>(view);
			// The tag must be set here, before execution, because onPreExecute and
			// onProgressUpdate read it back with getTag.
			view.setTag(new ChecksumViews(view));
			URI uri = URI.create(fileUri.toString());
			hasher = new DigestTask(uri);
		}

		/**
		 * Writes two upper-case hex chars per byte, high nibble first. Masking with 0xFF turns a
		 * signed byte such as -1 into 255, giving "FF" rather than a negative index.
		 */
		private String toHex(byte[] data) {
			char[] hexChars = new char[data.length * 2];
			for (int j = 0; j < data.length; j++) {
				int v = data[j] & 0xFF;
				hexChars[j * 2] = HEX_DIGITS[v >>> 4];
				hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
			}
			return new String(hexChars);
		}

		/**
		 * Hides both progress rows. For each digest that is non-null, it shows the hex text and
		 * enables the copy button.
		 */
		private void showChecksums(View view) {
			view.findViewById(R.id.md5_progress).setVisibility(View.GONE);
			if (hasher.getMd5() != null) {
				TextView textView = (TextView) view.findViewById(R.id.md5_checksum);
				textView.setText(toHex(hasher.getMd5()));
				textView.setVisibility(View.VISIBLE);
				view.findViewById(R.id.md5_button).setEnabled(true);
			}
			view.findViewById(R.id.sha1_progress).setVisibility(View.INVISIBLE);
			if (hasher.getSha1() != null) {
				TextView textView = ((TextView) view.findViewById(R.id.sha1_checksum));
				textView.setVisibility(View.VISIBLE);
				textView.setText(toHex(hasher.getSha1()));
				view.findViewById(R.id.sha1_button).setEnabled(true);
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			hasher.run();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			View view = viewRef.get();
			if (view != null) {
				showChecksums(view);
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			View view = viewRef.get();
			if (view != null) {
				// values carry bytes done, then the total. Both rows get the same figures, so 5 MB
				// of 20 MB gives 25% on each bar. A total of 0 or less is skipped, which leaves
				// the bars as they were.
				long done = values[0];
				long total = values[1];
				int percent;
				if (total > 0) {
					ChecksumViews views = ((ChecksumViews) view.getTag());
					percent = Math.round(100 * done / (float) total);
					String size = FormatUtils.formatSize(done);
					String fullSize = FormatUtils.formatSize(total);
					views.md5Size.setText(getString(R.string.file_properties_progress_size, size, fullSize));
					views.md5Percent.setText(getString(R.string.file_properties_progress_percent, percent));
					views.md5Percent.setVisibility(View.VISIBLE);
					views.md5Bar.setIndeterminate(false);
					views.md5Bar.setProgress(percent);
					views.sha1Size.setText(getString(R.string.file_properties_progress_size, size, fullSize));
					views.sha1Percent.setText(getString(R.string.file_properties_progress_percent, percent));
					views.sha1Percent.setVisibility(View.VISIBLE);
					views.sha1Bar.setIndeterminate(false);
					views.sha1Bar.setProgress(percent);
				}
			}
		}
	}
}
