package com.belvotor.lagupadiband;

/**
 * The audio cache's operations on one entry, keyed by the track's URI.
 */
public interface AudioCacheController {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean delete(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    CacheItem getCacheItem(String key);

    String getFilePath(String key);
}
