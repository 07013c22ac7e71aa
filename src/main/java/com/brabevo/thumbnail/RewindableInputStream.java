package com.brabevo.thumbnail;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * While rewinding is enabled, every byte read from the source is kept in memory, so a bounds-only
 * decode can rewind to 0 and the full decode can start again. Once rewinding is disabled, buffered
 * bytes are served first and the rest comes straight from the source.
 */
public class RewindableInputStream extends InputStream {
    public static final String TAG = RewindableInputStream.class.getSimpleName();
    private int length;
    private int position;
    private InputStream source;
    private int markPosition;
    private int bufferedEnd;
    private boolean rewindEnabled = true;
    private byte[] buffer;

    RewindableInputStream( InputStream source, int length) {

        this.source = source;
        this.length = length;

        this.buffer = new byte[0];
        this.bufferedEnd = 0;
        this.position = 0;
    }

    /**
     * Grows the array by count on every call. At end of source, bufferedEnd stays the same.
     * Returns the number of buffered bytes still unread.
     */
    private int fillBuffer(int count) throws IOException {
        Log.d(TAG, "buffering(" + count + ")");

        // extend the size of backing byte array
        this.buffer = Arrays.copyOf(buffer, buffer.length + count);

        // read data in extended area
        int r = source.read(buffer, this.bufferedEnd, count);

        // store end of the buffer
        if(r > 0) {
            this.bufferedEnd += r;
        }

        Log.d(TAG, "buffering available " + (bufferedEnd - position));

        // return count of available data
        return this.bufferedEnd - position;
    }

    /**
     * Always moves back to 0. Passing false stops further buffering but keeps the existing buffer.
     */
    public void rewind2(boolean enabled) {
        Log.d(TAG, "rewind(" + enabled + ")");

        this.position = 0;
        this.rewindEnabled = enabled;
    }

    public int available() {
        // Reports the length given to the constructor, not the bytes left to read.
        return length;
    }

    public void close() throws IOException {
        source.close();
    }

    public synchronized void mark( int readlimit) {
        Log.d(TAG, "mark(" + readlimit + ")");
        markPosition = position;
    }

    /**
     * Bytes read straight from the source are not kept, so a reset can replay only while
     * rewinding is enabled.
     */
    public boolean markSupported() {
        Log.d(TAG, "markSupported()");
        return rewindEnabled;
    }

    public int read() throws IOException {
        Log.d(TAG, "read()");
        if(position == bufferedEnd) {
            // Refills in 8192-byte steps even when rewinding is disabled, so the buffer can keep
            // growing here.
            this.fillBuffer(8192);
        }

        // nothing more could be buffered: end of stream
        if(position == bufferedEnd) {
            return -1;
        }

        return buffer[position++] & 0xFF;
    }

    public int read(byte[] bytes) throws IOException {
        Log.d(TAG, "read(" + bytes + ")");

        int r = 0;
        int a = bufferedEnd - position;
        if(a < bytes.length && rewindEnabled) {
            a = fillBuffer(bytes.length);
        }

        r = Math.min(a, bytes.length);

        System.arraycopy(buffer, position, bytes, 0, r);
        position += r;

        if(r < bytes.length && !rewindEnabled) {
            int r0 = source.read(bytes, r, bytes.length - r);
            r += r0;
        }

        return r;
    }

    public int read(byte[] bytes, int offset, int len) throws IOException {
        Log.d(TAG, "read(" + bytes + "," + offset + "," + len + ")");
        Log.d(TAG, "available2 " + length + " length " + (bufferedEnd) + " position " + position + " len " + len);

        // if we have not enough data in buffer and rewind enabled
        int a = bufferedEnd - position;
        if(rewindEnabled && len > a) {
            // fill buffer with required amount of data
            fillBuffer(len);
        }

        // min between required length and available data in buffer
        int r = Math.min(bufferedEnd - position, len);

        // copy buffered data
        if(r > 0) {
            System.arraycopy(buffer, position, bytes, offset, r);
            position += r;
        }

        // copy data from stream
        int r0 = 0;
        if(!rewindEnabled && len > r) {
            r0 = source.read(bytes, offset + r, len - r);
        }
        // A -1 from the source adds nothing to the count.
        r = r0 == -1 ? r : r + r0;

        // Zero bytes means end of stream while buffering or after the source returned -1. With len
        // 0 and no buffering, 0 is returned.
        r = r == 0 && (rewindEnabled || r0 == -1) ? -1 : r;

        Log.d(TAG, "read(" + bytes + "," + offset + "," + len + ")=" + r);

        return r;
    }

    public synchronized void reset() {
        Log.d(TAG, "reset()");
        position = markPosition;
    }
}
