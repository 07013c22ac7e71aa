/*
 * Runs a zip operation as a BaseFileTaskDialog, but asks for the archive settings before any work
 * starts. While no ZipParameters are held, startTask shows the nested ParametersDialog with this
 * fragment as its target instead of starting the task. That dialog derives a default archive path
 * from the URIs and collects the name, password and compression choices. On OK it calls startZip,
 * which stores the destination and parameters and starts the base task; createTask then turns them
 * and the URIs into a vfs ZipTask. Cancel, a back press or an outside tap on the dialog calls
 * notifyFinished, which dismisses this fragment.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.util.FileIcons;
import com.brabevo.vfs.task.TransferTask;
import com.brabevo.vfs.task.ZipTask;
import com.brabevo.vfs.util.UriUtils;

import net.lingala.zip4j.model.ZipParameters;

import java.io.File;
import java.net.URI;
import java.util.Arrays;

/**
 * uris, titleRes, progressFormatRes and countPluralRes are inherited fields that this class fills.
 */
public class ZipRequestTask extends BaseFileTaskDialog {
    public static final String TAG = ZipRequestTask.class.getSimpleName();

    /**
     * Both fields stay null until startZip runs; a null zipParameters is what makes startTask show
     * the dialog.
     */
    private String destinationPath;
    private ZipParameters zipParameters;

    /**
     * Sets the inherited uris directly on the new instance; no fragment arguments are written.
     */
    public static ZipRequestTask newInstance(Uri[] uris) {
        ZipRequestTask fragment = new ZipRequestTask();
        fragment.uris = uris;
        return fragment;

    }

    /**
     * Called by ParametersDialog on OK. createTask reads both fields, so they are stored before
     * super.startTask, which bypasses this class's override.
     */
    private void startZip(String destinationPath, ZipParameters zipParameters) {
        this.destinationPath = destinationPath;
        this.zipParameters = zipParameters;

        super.startTask();
    }

    /**
     * Ends the whole request when the user backs out of the parameters dialog.
     */
    private void notifyFinished() {
        dismiss();
    }

    /**
     * Resource ids the base class uses for its title, progress text and item count.
     */
    @Override
    protected void initStrings() {
        titleRes = R.string.zip_task_title;
        progressFormatRes = R.string.zip_task_progress;
        countPluralRes = R.plurals.zip_task_count;
    }

    /**
     * Each android Uri is converted through its string form, and URI.create throws
     * IllegalArgumentException for a string java.net.URI cannot parse. destinationPath and
     * zipParameters must already be set by startZip.
     */
    @Override
    protected TransferTask createTask() {
        URI[] javaUris = new URI[uris.length];
        for (int i = 0; i < uris.length; ++i) {
            javaUris[i] = URI.create(uris[i].toString());
        }
        return new ZipTask(destinationPath,  javaUris, zipParameters);
    }

    /**
     * Once startZip has stored parameters, later calls start the task straight away.
     */
    @Override
    protected void startTask() {
        if(zipParameters != null) {
            super.startTask();
        } else {
            // Ask for the archive parameters first; the dialog calls back into startZip
            ParametersDialog dialog = ParametersDialog.newInstance(uris);
            // The dialog never reads the request code; it reaches this fragment through
            // getTargetFragment and casts it to ZipRequestTask.
            dialog.setTargetFragment(this, 1);
            dialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Reports to its target fragment rather than to an activity: every handler casts
     * getTargetFragment to ZipRequestTask, so it must be shown with such a target, as startTask
     * does.
     */
    public static class ParametersDialog extends DialogFragment {

        /**
         * Read from the "data" argument in onCreate, not from the target fragment's fields.
         */
        private Uri[] uris;

        private int mode;
        /**
         * Suggested full archive path, e.g. /storage/music/album.zip; its directory is kept and
         * its last segment can be edited.
         */
        private String defaultName;

        /**
         * Accent colour that tints the expand icon while it is pressed.
         */
        private int accentColor;

        /**
         * The first URI's parent is where the default archive goes, and for several URIs it also
         * supplies the name.
         */
        private Uri resolveDirectory(Uri uri) {
            return UriUtils.getParentUri(uri);
        }

        /**
         * The URIs travel in the fragment arguments under "data", which onCreate reads back.
         */
        public static ParametersDialog newInstance(Uri[] uris) {
            Bundle args = new Bundle();
            args.putParcelableArray("data", uris);

            ParametersDialog fragment = new ParametersDialog();
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * "/storage/music/album.zip" gives "/storage/music"; a string with no '/' makes
         * substring(0, -1) throw.
         */
        private String parentPath(String name) {
            return name.substring(0, name.lastIndexOf('/'));
        }

        /**
         * With default /storage/music/album.zip and input mix.zip, destPath becomes
         * /storage/music/mix.zip.
         */
        private void onPositiveClicked(DialogInterface dialog1) {
            AlertDialog dialog = (AlertDialog)dialog1;
            ZipParameters zipParameters = new ZipParameters();
            readCompressionOptions(dialog, zipParameters);
            readPassword(dialog, zipParameters);

            EditText fileName = (EditText) dialog.findViewById(android.R.id.text1);
            // startZip stores the path and parameters and then starts the zip task.
            String destPath = parentPath(defaultName) + "/" + fileName.getText().toString();
            ((ZipRequestTask)getTargetFragment()).startZip(destPath, zipParameters);
        }

        /**
         * Position 1, the preset, and any unknown position both give method 8 with level 5.
         * Positions 2 to 5 keep method 8 with levels 1, 3, 7 and 9.
         */
        private void readCompressionOptions(AlertDialog dialog, ZipParameters zipParameters) {
            Spinner options = (Spinner) dialog.findViewById(R.id.spinner2);
            switch(options.getSelectedItemPosition()) {
                case 0:
                    // Position 0 is the only case that sets a single value and never calls
                    // setCompressionLevel.
                    zipParameters.setCompressionMethod(0);
                    break;
                case 1:
                    zipParameters.setCompressionMethod(8);
                    zipParameters.setCompressionLevel(5);
                    break;
                case 2:
                    zipParameters.setCompressionMethod(8);
                    zipParameters.setCompressionLevel(1);
                    break;
                case 3:
                    zipParameters.setCompressionMethod(8);
                    zipParameters.setCompressionLevel(3);
                    break;
                case 4:
                    zipParameters.setCompressionMethod(8);
                    zipParameters.setCompressionLevel(7);
                    break;
                case 5:
                    zipParameters.setCompressionMethod(8);
                    zipParameters.setCompressionLevel(9);
                    break;
                default:
                    zipParameters.setCompressionMethod(8);
                    zipParameters.setCompressionLevel(5);
                    break;
            }
        }

        /**
         * For album.zip the field shows the whole name with "album" (0 to 5) selected, so typing
         * keeps the extension; a name with no '.' is selected whole.
         */
        private void setupViews(View dialogLayout) {
            String defaultNameTitle = UriUtils.getName(defaultName);
            EditText fileName = (EditText) dialogLayout.findViewById(android.R.id.text1);
            fileName.setText(defaultNameTitle);

            int extOffset = defaultNameTitle.lastIndexOf('.');
            fileName.setSelection(0, extOffset == -1 ? defaultNameTitle.length() : extOffset);

            final EditText password = (EditText) dialogLayout.findViewById(android.R.id.text2);

            CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkBox);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setPasswordVisible(password, isChecked);
                }
            });
            // Applies the checkbox's starting state, since the listener covers only later toggles.
            setPasswordVisible(password, checkBox.isChecked());

            final View advancedProperties = dialogLayout.findViewById(R.id.advanced_properties);
            final ImageView expandIcon;

            View expandButton = dialogLayout.findViewById(R.id.expand);
            expandIcon = (ImageView) expandButton.findViewById(R.id.expand_icon);


            // Tints on press and clears on release; the return value does not consume the event.
            expandButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            expandIcon.setColorFilter(accentColor);
                            break;
                        case MotionEvent.ACTION_UP:
                            expandIcon.setColorFilter(null);
                            break;
                    }

                    // false lets the click listener below still handle the tap.
                    return false;
                }
            });
            expandButton.setOnClickListener(new FileIcons.ExpandToggleListener(expandIcon, advancedProperties));

            // Done last, so the preset wins over whatever the layout selects.
            selectDefaultSpinner(advancedProperties);
        }

        /**
         * Restores the caret or selection that setInputType would otherwise disturb.
         */
        private void setInputTypeKeepSelection(EditText editText, int inputType) {
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();

            editText.setInputType(inputType);
            editText.setSelection(start, end);
        }

        private void setPasswordVisible(EditText password, boolean visible) {
            setInputTypeKeepSelection(password, visible ?
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD :
                    InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        /**
         * Encryption is set only when the password field holds text; the characters are copied
         * into a new array for the parameters.
         */
        private void readPassword(AlertDialog dialog, ZipParameters zipParameters) {
            EditText passwordField = (EditText) dialog.findViewById(android.R.id.text2);

            if(passwordField.getText().length() != 0) {
                zipParameters.setEncryptFiles(true);
                Editable pwd = passwordField.getText();
                char[] charArray = new char[pwd.length()];
                pwd.getChars(0, pwd.length(), charArray, 0);
                zipParameters.setPassword(charArray);

                Spinner options = (Spinner) dialog.findViewById(R.id.spinner1);
                // Position 1 is the only case that also calls setAesKeyStrength; unknown positions
                // fall back to the values of position 0.
                switch(options.getSelectedItemPosition()) {
                    case 0:
                        zipParameters.setEncryptionMethod(0);
                        break;
                    case 1:
                        zipParameters.setEncryptionMethod(99);
                        zipParameters.setAesKeyStrength(1);
                        break;
                    default:
                        zipParameters.setEncryptionMethod(0);
                        break;
                }

            }
        }

        private void selectDefaultSpinner(View advancedProperties) {
            // Position 1 is method 8 with level 5 in readCompressionOptions.
            Spinner compressionOptions = (Spinner) advancedProperties.findViewById(R.id.spinner2);
            compressionOptions.setSelection(1);
        }

        /**
         * Only a local path that is a directory counts; anything else gives mode 2.
         */
        private boolean isSingleDirectory(Uri uri) {
            return new File(uri.getPath()).isDirectory();
        }

        /**
         * Needs at least one URI. /storage/music/album alone gives /storage/music/album.zip;
         * /storage/music/a.mp3 and /storage/music/b.mp3 give /storage/music/music.zip.
         */
        private String defaultArchiveName() {
            Uri firstUri = uris[0];
            Uri dir = resolveDirectory(firstUri);
            Uri fileName = uris.length == 1 ?
                    Uri.withAppendedPath(dir, firstUri.getLastPathSegment()) :
                    Uri.withAppendedPath(dir, dir.getLastPathSegment());
            return fileName.getPath() + ".zip";
        }

        /**
         * Depends on defaultName and accentColor from onCreate, which runs before this.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_zip_parameters, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Zip")
                    .setView(dialogLayout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onPositiveClicked(dialog);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        // The negative button also ends the waiting ZipRequestTask, so leaving the
                        // dialog this way leaves no task fragment open.
                        public void onClick(DialogInterface dialog, int id) {
                            ((ZipRequestTask)getTargetFragment()).notifyFinished();
                        }
                    });

            // The layout is inflated here rather than by the dialog, so its views can be wired
            // before builder.create builds the dialog.
            setupViews(dialogLayout);

            return builder.create();
        }

        /**
         * Covers a back press or an outside tap, which cancel the dialog rather than press a
         * button.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            ((ZipRequestTask)getTargetFragment()).notifyFinished();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if(getArguments() != null) {
                Parcelable[] data = getArguments().getParcelableArray("data");
                // Copies into a real Uri[]; an element that is not a Uri throws
                // ArrayStoreException.
                uris = data == null ? null : Arrays.copyOf(data, data.length, Uri[].class);

                // 1: a single directory, 2: anything else
                if (uris != null && uris.length == 1 && isSingleDirectory(uris[0])) {
                    mode = 1;
                } else {
                    mode = 2;
                }
                defaultName = defaultArchiveName();
            }

            Resources.Theme theme = getContext().getTheme();
            TypedValue tv = new TypedValue();
            // With true, references are followed, so tv.data is the colour itself.
            theme.resolveAttribute(R.attr.colorAccent, tv, true);
            accentColor = tv.data;
        }

    }
}
