package com.belvotor.lagupadiband;

/**
 * Told each status change of an entry of an AudioCacheMap, by its key.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
