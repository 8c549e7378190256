package com.belvotor.lagupadiband;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under a file name to that file in the app's
 * files directory. Answers SAVED or ERROR with the file name. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.belvotor.lagupadiband.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes beside the file first, so a failed write leaves the old file whole. */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temporary = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporary)))) {
            cache.write(out);
        }
        if (!temporary.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
    }

    /** The notification that the cache's helper services show while they work. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_download_notification, notification(this));
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent reply = new Intent("com.belvotor.lagupadiband.AudioCacheSaver.broadcast." + result);
        reply.putExtra(EXTRA + "FILENAME", filename);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
