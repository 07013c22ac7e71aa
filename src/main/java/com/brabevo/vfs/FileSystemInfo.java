package com.brabevo.vfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What IRemoteFileService hands over for a file system.
 */
public class FileSystemInfo implements Parcelable {

    public FileSystemInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
