package com.belvotor.lagupadiband;

import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files, and whether it can use them now. The cache lives on
 * external storage, so it is only there while that storage is mounted.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A download needs mounted storage whose cache folder exists or can be made.
     */
    static boolean canDownload() {
        if (!isStorageAvailable()) {
            return false;
        }
        File directory = getDirectory();
        return directory.isDirectory() || directory.mkdirs();
    }

    static File getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.belvotor.lagupadiband/cache/audio");
    }
}
