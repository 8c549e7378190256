package com.belvotor.lagupadiband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache saved under another file name than the current one
 * (AUDIO_CACHE_FILENAME): the entry for KEY, the downloaded URI, gets the file at PATH and is
 * marked downloaded, and that cache is written back. Answers SAVED or ERROR with the request's
 * own extras, so that its autoplay intent goes along. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.belvotor.lagupadiband.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException none) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        stopForeground(true);
        Intent reply = new Intent("com.belvotor.lagupadiband.AudioCacheUpdater.broadcast." + result).putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
