/*
 * Shows a dialog that collects the settings for zipping one or more URIs: an editable archive
 * name, an optional password with a show-password checkbox, a compression spinner inside an
 * expandable section, and an encryption spinner. onCreate unpacks the URIs from the fragment
 * arguments, picks the mode and works out a default archive path, and setupViews then puts that
 * path's name into the name field. The host activity becomes the ZipParametersListener in onAttach
 * and is dropped in onDetach. On OK, the spinner positions and the password become a zip4j
 * ZipParameters, the typed name is joined to the default path's directory, and the result goes to
 * the single-URI or multiple-URI callback; Cancel reports onDialogCancelled.
 */
package com.brabevo.ubiquity.dialogs;

import android.app.Activity;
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
import com.brabevo.vfs.util.UriUtils;

import net.lingala.zip4j.model.ZipParameters;

import java.io.File;
import java.util.Arrays;

/**
 * Build it through newInstance: onCreate reads the URIs from the "data" argument, and without
 * arguments uris, mode and defaultName keep their default values.
 */
public class ZipParametersDialog extends DialogFragment {

    /**
     * onAttach casts the host activity to this type, so a host that does not implement it makes
     * onAttach throw ClassCastException.
     */
    public interface ZipParametersListener {
        /**
         * Used in mode 1 and given only the first URI; destPath is the full path of the archive to
         * create.
         */
        void onSingleUriConfirmed(String destPath, Uri uri, ZipParameters zipParameters);
        /**
         * Used in every other mode and given the whole array, in the order passed to newInstance.
         */
        void onMultipleUrisConfirmed(String destPath, Uri[] uris, ZipParameters zipParameters);
        void onDialogCancelled(DialogFragment dialog);
    }

    /**
     * Set in onAttach and cleared in onDetach; the button handlers call it without a null check,
     * so they assume the fragment is attached.
     */
    private ZipParametersListener listener;

    /**
     * Copied from the arguments in onCreate; stays null when the "data" entry is missing.
     */
    private Uri[] uris;

    /**
     * Set once in onCreate; onPositiveClicked uses it to choose the listener callback.
     */
    private int mode;
    /**
     * Full suggested archive path, e.g. /sdcard/docs/report.zip. The archive is written to this
     * path's directory, and its last segment fills the name field.
     */
    private String defaultName;

    /**
     * Theme colorAccent, used to tint the expand icon while it is pressed.
     */
    private int accentColor;

    private Uri resolveDirectory(Uri uri) {
        return UriUtils.getParentUri(uri);
    }

    public static ZipParametersDialog newInstance(Uri[] uris) {
        Bundle args = new Bundle();
        args.putParcelableArray("data", uris);

        ZipParametersDialog fragment = new ZipParametersDialog();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns everything before the last '/', so "/sdcard/docs/report.zip" gives "/sdcard/docs". A
     * name with no '/' makes lastIndexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    private String parentPath(String name) {
        return name.substring(0, name.lastIndexOf('/'));
    }

    /**
     * The typed name replaces only the last segment of defaultName: with default
     * /sdcard/docs/report.zip and input backup.zip, destPath is /sdcard/docs/backup.zip. The text
     * is used as typed, so an entry without .zip gives an archive without that extension.
     */
    private void onPositiveClicked(DialogInterface dialog1) {
        AlertDialog dialog = (AlertDialog)dialog1;
        ZipParameters zipParameters = new ZipParameters();
        readCompressionOptions(dialog, zipParameters);
        readPassword(dialog, zipParameters);

        EditText fileName = (EditText) dialog.findViewById(android.R.id.text1);
        String destPath = parentPath(defaultName) + "/" + fileName.getText().toString();
        if (mode == 1) {
            listener.onSingleUriConfirmed(destPath, uris[0], zipParameters);
        } else {
            listener.onMultipleUrisConfirmed(destPath, uris, zipParameters);
        }
    }

    /**
     * Position 0 sets method 0 and no level. Positions 1 to 5 set method 8 with levels 5, 1, 3, 7
     * and 9. Any other position falls back to the values of position 1.
     */
    private void readCompressionOptions(AlertDialog dialog, ZipParameters zipParameters) {
        Spinner options = (Spinner) dialog.findViewById(R.id.spinner2);
        switch(options.getSelectedItemPosition()) {
            case 0:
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
     * Preselects the part of the name before the extension, so typing replaces only the base name:
     * for "docs.zip" the selection is 0 to 4, and a name with no '.' is selected whole.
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
        // The listener fires only on later changes, so the checkbox's starting state is applied
        // once here.
        setPasswordVisible(password, checkBox.isChecked());

        final View advancedProperties = dialogLayout.findViewById(R.id.advanced_properties);
        final ImageView expandIcon;

            View expandButton = dialogLayout.findViewById(R.id.expand);
            expandIcon = (ImageView) expandButton.findViewById(R.id.expand_icon);

            // Tints the icon with the accent colour on press and clears the tint on release.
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

                    // Returning false leaves the event unconsumed, so the click listener set below
                    // still gets the tap.
                    return false;
                }
            });
            expandButton.setOnClickListener(new FileIcons.ExpandToggleListener(expandIcon, advancedProperties));

        // Runs last, so the compression spinner starts at position 1 whatever the layout selects.
        selectDefaultSpinner(advancedProperties);
    }

    /**
     * The selection is read before setInputType and put back after it, so switching between hidden
     * and visible text keeps the caret where it was.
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
     * An empty field leaves the ZipParameters without any encryption settings. Otherwise the text
     * is copied into a new char array, so the parameters hold their own characters rather than the
     * field's Editable.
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

    /**
     * Position 1 maps to method 8 with level 5 in readCompressionOptions, the same values as the
     * fallback.
     */
    private void selectDefaultSpinner(View advancedProperties) {
        Spinner compressionOptions = (Spinner) advancedProperties.findViewById(R.id.spinner2);
        compressionOptions.setSelection(1);
    }

    /**
     * Checks the URI's path on the local file system, so a path that does not exist there counts
     * as not a directory and leads to mode 2.
     */
    private boolean isSingleDirectory(Uri uri) {
        return new File(uri.getPath()).isDirectory();
    }

    /**
     * Needs at least one element in uris. A single URI names the archive after itself:
     * /sdcard/docs/photos gives /sdcard/docs/photos.zip. Several URIs name it after the first
     * one's parent: /sdcard/docs/a.txt and /sdcard/docs/b.txt give /sdcard/docs/docs.zip.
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
     * Relies on onCreate, which the fragment lifecycle runs first, having set defaultName and
     * accentColor.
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
                    public void onClick(DialogInterface dialog, int id) {
                        // Only this button reports a cancel; onCancel is not overridden, so a back
                        // press or an outside tap sends no callback.
                        listener.onDialogCancelled(ZipParametersDialog.this);
                    }
                });

        setupViews(dialogLayout);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (ZipParametersListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            Parcelable[] data = getArguments().getParcelableArray("data");
            // getParcelableArray is declared to return Parcelable[]. Arrays.copyOf with
            // Uri[].class builds a real Uri[], and any element that is not a Uri throws
            // ArrayStoreException.
            uris = data == null ? null : Arrays.copyOf(data, data.length, Uri[].class);

            // 1: a single directory, 2: anything else
            if (uris != null && uris.length == 1 && isSingleDirectory(uris[0])) {
                mode = 1;
            } else {
                mode = 2;
            }
            // Computed once here; setupViews and onPositiveClicked both read it.
            defaultName = defaultArchiveName();
        }

        Resources.Theme theme = getContext().getTheme();
        TypedValue tv = new TypedValue();
        // Passing true follows attribute references, so tv.data holds the colour value itself.
        theme.resolveAttribute(R.attr.colorAccent, tv, true);
        accentColor = tv.data;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

}
