package com.brabevo.ubiquity.util;

import android.webkit.MimeTypeMap;

import com.brabevo.ubiquity.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FileUtils holds helpers for permissions, MIME types, copying and text file operations
 *
 */
public class FileUtils {

	/**
	 * permission string of a file, e.g. drwxr-xr-x
	 * @param file File
	 * @return String
	 */
    public static String permissionString(File file) {
        // Only the owner's access is queried. The group and other columns repeat the owner's read
        // and execute bits, and always show '-' for write.
        char d = file.isDirectory() ? 'd' : '-';
        char r = file.canRead() ? 'r' : '-';
        char w = file.canWrite() ? 'w' : '-';
        char x = file.canExecute() ? 'x' : '-';
        return String.format("%c%c%c%c%c-%c%c-%c", d, r, w, x, r, x, r, x);
    }

    /**
     * apply permissions to a file
     * @param file File
     * @param permission String
     * @param recursive boolean
     * @return String
     * @throws IOException IO Exceptions
     */
    public static String applyPermissions(File file, String permission, boolean recursive) throws IOException {

        // Each setter failing throws at once, so any changes made before the failure stay in
        // place.
        if (!file.setReadable(permission.charAt(0) == 'r'))
        	throw new IOException("Operation not permitted");
        if (!file.setWritable(permission.charAt(1) == 'w'))
        	throw new IOException("Operation not permitted");
        if (!file.setExecutable(permission.charAt(2) == 'x'))
        	throw new IOException("Operation not permitted");

        // The file itself is changed before its children, and every child gets the same permission
        // string.
        if (recursive && file.isDirectory()) {
            for (File f : file.listFiles()) {
                applyPermissions(f, permission, recursive);
            }
        }

        return permission;
    }

    
    /**
     * mimeTypeOf
     * @param uri String
     * @return String
     */
    public static String mimeTypeOf(String uri) {
        // Returns null when the extension has no known MIME mapping.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
        String mime =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime;
    }

    /**
     * @param file File
     * @param response HttpResponse
     * @throws IOException IO Exceptions
     */
    public static void copyToStream(File file, HttpResponse response) throws IOException {
        // Both streams end up closed: the response stream by copyToSink, the file stream here.
        InputStream source = new FileInputStream(file);
        try {
            copyToSink(source, response);
        } finally {
            source.close();
        }
    }

    /**
     * @param srcFile File
     * @param destFile File
     * @throws IOException IO Exceptions
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        // The nested try blocks close the sink before the source. If opening the destination
        // fails, the source is still closed.
        InputStream source = new FileInputStream(srcFile);
        try {
            OutputStream sink = new FileOutputStream(destFile);
            try {
                drain(source, sink);
            } finally {
                sink.close();
            }
        } finally {
            source.close();
        }
    }

    /**
     * @param file File
     * @param text String
     * @throws IOException IO Exceptions
     */
    public static void writeText(File file, String text) throws IOException {
        // Opening without append truncates an existing file.
        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] inputBuffer = text.getBytes("UTF-8");
            out.write(inputBuffer, 0, inputBuffer.length);
        } finally {
            out.close();
        }
    }

    /**
     * @param is InputStream
     * @param response HttpResponse
     * @throws IOException IO Exceptions
     */
    public static void copyToSink(InputStream is, HttpResponse response) throws IOException {
        // The response stream is closed even if copying fails. The input stream stays open for the
        // caller to close.
        OutputStream os = response.getOutputStream();

        try {
            copyStream(is, os);

        } finally {
            os.close();
        }
    }

    /**
     * @param from InputStream
     * @param to OutputStream
     * @throws IOException IO Exceptions
     */
    public static void copyStream(InputStream from, OutputStream to) throws IOException {
        // Neither stream is closed here, so the caller owns both.
        byte[] buffer = new byte[8192];
        int numRead;
        while ((numRead = from.read(buffer)) > 0) {
            to.write(buffer, 0, numRead);
        }
    }

    /**
     * @param file File
     * @return String
     * @throws IOException IO Exceptions
     */
    public static String readText(File file) throws IOException {
        // The whole file is held in memory before being decoded as UTF-8.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            for (;;) {
                int n = fis.read(buf);
                if (n == -1) {
                    break;
                }
                baos.write(buf, 0, n);
            }
        } finally {
            fis.close();
        }
        return baos.toString("UTF-8");
    }

    /**
     * @param from InputStream
     * @param to OutputStream
     * @throws IOException IO Exceptions
     */
    private static void drain(InputStream from, OutputStream to) throws IOException {
        byte[] buffer = new byte[8192];
        for (;;) {
            int n = from.read(buffer);
            if (n == -1) {
                break;
            }
            to.write(buffer, 0, n);
        }
    }
}
