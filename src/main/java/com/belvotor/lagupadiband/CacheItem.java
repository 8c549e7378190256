package com.belvotor.lagupadiband;

/**
 * One entry of the audio cache: where its file is, whether that file is complete, and what the
 * download or player last did with it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file in the cache directory is complete. */
    boolean downloaded;
    CacheState state = CacheState.NONE;
    /** The file's name inside the cache directory; empty when none was made. */
    String fileName = "";
    /** The stored play position in milliseconds, or the download's progress. */
    int progress;

    /**
     * An entry with nothing in it, answered for keys the cache does not hold. Shared: never change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CacheItem)) {
            return false;
        }
        CacheItem item = (CacheItem) other;
        return downloaded == item.downloaded && state == item.state && fileName.equals(item.fileName) && progress == item.progress;
    }

    @Override
    public int hashCode() {
        return fileName.hashCode() * 31 + state.ordinal();
    }
}
