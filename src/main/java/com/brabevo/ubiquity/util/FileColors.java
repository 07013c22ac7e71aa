/*
 * Maps a file to a ColorSpec whose color comes from the current theme. The constructor resolves
 * one theme attribute per category once, and colorFor then runs fixed checks in order until one
 * yields a spec. The MIME main type is tried first, with application subtypes split into
 * documents, audio and archives. Next the name's extension is looked up in a small map, then
 * directories get the directory color, and anything left gets the executable or plain file color.
 * Specs are shared per category; only a translucent request builds a new object.
 */
package com.brabevo.ubiquity.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import com.brabevo.ubiquity.R;
import com.brabevo.ubiquity.fragments.FilesFragment;
import com.brabevo.util.MimeTypes;

import java.util.HashMap;

/**
 * FileColors picks a theme color for a file from its MIME type, extension and kind
 *
 */
public class FileColors {

    /**
     * Log tag for unresolved theme attributes and unrecognized MIME types.
     */
    public static final String TAG = FileColors.class.getSimpleName();

    /**
     * ColorSpec for plain files
     */
    private ColorSpec fileColor;
    /**
     * ColorSpec for directories
     */
    private ColorSpec directoryColor;
    /**
     * ColorSpec for audio
     */
    private ColorSpec audioColor;
    /**
     * ColorSpec for video
     */
    private ColorSpec videoColor; 
    /**
     * ColorSpec for images
     */
    private ColorSpec imageColor;
    /**
     * ColorSpec for binary documents
     */
    private ColorSpec binaryColor; 
    /**
     * ColorSpec for text documents
     */
    private ColorSpec textColor;
    /**
     * ColorSpec for executables
     */
    private ColorSpec executableColor;    
    
    /**
     * ColorSpec for compressed files
     */
    private ColorSpec compressedColor;
    /**
     * ColorSpec for encrypted files
     */
    private ColorSpec encryptedColor;
    
    /**
     * file extension to ColorSpec
     */
    private HashMap<String, ColorSpec> extensionColors;

    /**
     * ColorSpec
     */
    public static class ColorSpec {
        /**
         * ARGB value as resolved from the theme, with alpha in the top byte.
         */
        public final int color;
        /**
         * Extra bits carried with the color; every spec built here uses 0, and the translucent
         * copy keeps the source spec's value.
         */
        public final int flags;

        public ColorSpec (int color, int flags) {
            this.color = color;
            this.flags = flags;
        }
    }

    /**
     * Resolves with references followed, so an attribute that points at a color resource yields
     * the final color value. A missing attribute is only logged, and the fresh TypedValue's data,
     * 0, is returned, which reads as fully transparent black.
     */
    private int resolveAttr(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            Log.d(TAG, "attribute not found");
        }
        return value.data; 
    }

    /**
     * Text before the first slash; for example "image/png" gives "image". The input is expected to
     * hold a slash.
     */
    private String mainType(String mimeType) {
        return mimeType.substring("".length(), mimeType.indexOf('/')); 
    }    
    
    /**
     * Text after the first slash; for example "application/pdf" gives "pdf".
     */
    private String subType(String mimeType) {
        return mimeType.substring(mimeType.indexOf('/') + "/".length()); 
    }
    
    
    
    /**
     * @param context
     */
    public FileColors(Context context) {
        // Colors are read once from this context's theme, so this instance does not follow a later
        // theme change.
        loadColors(context);
    }

    private void loadColors(Context context) {
        Resources.Theme theme = context.getTheme();

        fileColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorFile), 0);
        directoryColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorDirectory), 0); 
        imageColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorImageFile), 0);
        audioColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorAudioFile), 0); 
        videoColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorImageFile), 0);
        textColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorTextDocument), 0);
        binaryColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorBinaryDocument), 0);
        executableColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorExecutableFile), 0);
        compressedColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorCompressedFile), 0);
        encryptedColor = new ColorSpec(
                resolveAttr(theme, R.attr.colorEncryptedFile), 0);

        // Extension keys are lowercase without a dot and must match exactly what
        // MimeTypes.getExtension returns for the name.
        extensionColors = new HashMap<>();
        extensionColors.put("bat", executableColor);
        extensionColors.put("exe", executableColor);
        extensionColors.put("sh", executableColor);

        extensionColors.put("apk", compressedColor);
        extensionColors.put("jar", compressedColor);
        extensionColors.put("gz", compressedColor);
        extensionColors.put("zip", compressedColor);

        extensionColors.put("txt", textColor);
        extensionColors.put("html", textColor);
        extensionColors.put("xml", textColor);

        extensionColors.put("doc", binaryColor);
        extensionColors.put("docx", binaryColor);
        extensionColors.put("pdf", binaryColor);
        extensionColors.put("pptx", binaryColor);
        extensionColors.put("xls", binaryColor);
        extensionColors.put("xlsm", binaryColor);
        extensionColors.put("xlsx", binaryColor);
        
        extensionColors.put("aes", encryptedColor);
    }

    /**
     * @param item FilesFragment.FileItem
     * @return ColorSpec
     */
    public ColorSpec colorOf(FilesFragment.FileItem item) {
    	// List items are never translucent or executable, so an item with no usable MIME type or
    	// extension ends up with the directory or plain file color.
    	return colorFor(item.name, item.mimeType, item.isDirectory, false, false);
    }

    /**
     * @param name String
     * @param mimeType String (MIME Type)
     * @param isDirectory boolean
     * @param translucent boolean
     * @param isExecutable boolean
     * @return ColorSpec
     */
    public ColorSpec colorFor(String name, String mimeType, boolean isDirectory, boolean translucent, boolean isExecutable) {
        // Stays null until a check matches; each later block runs only while it is still null, so
        // the first match wins.
        ColorSpec colorSpec = null;

        // A null or empty MIME type skips the type checks and goes straight to the extension
        // lookup.
        if (mimeType == null || mimeType.length() == 0) {
            colorSpec = null;
        } else {
        	String mainType 	= mainType(mimeType);
        	String subType 		= subType(mimeType);
        	switch (mainType){
            case "audio":
            	colorSpec = audioColor;
            	break;
            case "video":
            	colorSpec = videoColor;
            	break;
            case "image":
        		colorSpec = imageColor;
            	break;
            case "text":
        		colorSpec = textColor;
            	break;
            // Application subtypes default to null so unmatched ones still reach the extension
            // map. For example, "application/octet-stream" for "run.sh" is logged, then gets the
            // executable color if the extension comes back as "sh".
            case "application":
        		colorSpec = null;
                switch(subType) {
					case ("vnd.google-apps.presentation"):
				    case ("vnd.oasis.opendocument.graphics"):    
					case ("vnd.oasis.opendocument.spreadsheet"):    
					case ("vnd.oasis.opendocument.text"):    
					case ("msword"):    
					case ("vnd.openxmlformats-officedocument.presentationml.presentation"):
					case ("vnd.ms-excel"):
					case ("vnd.openxmlformats-officedocument.spreadsheetml.sheet"):
					case ("vnd.openxmlformats-officedocument.wordprocessingml.document"):
					case ("vnd.ms-powerpoint"):
				    case ("vnd.google-apps.spreadsheet"):
					case ("vnd.google-apps.document"):    
					case ("pdf"):
				    	colorSpec = binaryColor;
					break;
					case ("ogg"):
						colorSpec = audioColor;
			        break;
					case ("zip"):
					case ("x-zip-compressed"):
						colorSpec = compressedColor;
						break;
					case ("vnd.google-apps.folder"):
						// folders fall through to the checks below
						colorSpec = null;
						break;
					default:
						Log.w(TAG, mimeType);
						break;
                }
            	break;
        	
            // Other main types, such as font or multipart, are logged and left to the fallbacks.
            default:
                Log.w(TAG, mimeType);
                colorSpec = null;
        	}
        	
            
        }
        // unrecognized mime type, use extension map to help
        if (colorSpec == null) {
            // Runs for directories too, so a directory whose name yields a mapped extension takes
            // that extension's color rather than the directory color.
            String extension = MimeTypes.getExtension(name);
            if (extension != null) {
                colorSpec = extensionColors.get(extension);
            }
        }

        // still not recognized? if it is a directory, color as directory
        if (colorSpec == null && isDirectory)
            colorSpec = directoryColor;

        // otherwise color as executable or plain file
        if (colorSpec == null) {
            // isExecutable counts only after every other check has failed, so a script reported as
            // text/plain keeps the text color.
            if (isExecutable) {
                colorSpec = executableColor;
            } else {
                colorSpec = fileColor;
            }
        }

        // Clearing the top byte and setting 0x7f keeps the RGB. For example, 0xFF2196F3 becomes
        // 0x7F2196F3. Since & binds tighter than |, no extra parentheses are needed.
        if (translucent) {
            // replace the alpha channel with half transparency
            int color = 0x7f000000 | colorSpec.color & 0xffffff;
            // A new spec is built because the fields are final and the cached spec is shared by
            // every caller.
            colorSpec = new ColorSpec(color, colorSpec.flags);
        }

        return colorSpec;
    }
}
