/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * extras and setSound does the work, and the result, or any IOException or RuntimeException
 * thrown, becomes one local broadcast. setSound first checks the type and the item. It then
 * creates the MediaStore entry or target file, copies the bytes from open, and only then sets the
 * default. From Android Q the entry exists before the copy and is deleted if the copy fails;
 * earlier, the file is written first and registered afterwards.
 */
package com.belvotor.lagupadiband;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it into the public Ringtones, Notifications or Alarms folder, as an entry of the MediaStore
 * marked for that use, and makes it the default with RingtoneManager. Answers with a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.belvotor.lagupadiband.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.belvotor.lagupadiband.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.belvotor.lagupadiband.SetRingtoneService.RINGTONE_TYPE";
    /**
     * EXTRA_URI and EXTRA_ERROR_MESSAGE are put on the replies; the other three keys are read from
     * the request.
     */
    static final String EXTRA_URI = "com.belvotor.lagupadiband.SetRingtoneService.URI";
    static final String EXTRA_ERROR_MESSAGE = "com.belvotor.lagupadiband.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no broadcast is sent for it.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to 0, which matches none of the three accepted types, so
        // setSound throws and an ERROR reply is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        Intent reply;
        try {
            Uri sound = setSound(item, folder, type);
            reply = new Intent("com.belvotor.lagupadiband.SetRingtoneService.RINGTONE_SET").putExtra(EXTRA_URI, sound.toString());
        } catch (IOException | RuntimeException e) {
            reply = new Intent("com.belvotor.lagupadiband.SetRingtoneService.ERROR")
                    .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.ringtone_error, String.valueOf(e.getMessage())));
        }
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, because each category on the
        // intent has to appear in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Each accepted type picks a public folder and the boolean MediaStore column that marks
        // the entry for that use; any other value fails before a file is touched.
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        // A live stream has no file to copy, so it is refused, as is a missing item.
        if (item == null || item.type.isLiveStream()) {
            throw new IllegalArgumentException("Not a track with a file");
        }
        // The name is the last path segment of item.uri, so "a/b/song.mp3" gives "song.mp3".
        // Before Q it is also the target file name, and FileOutputStream overwrites an existing
        // file with that name.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(flag, true);
        Uri sound = null;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the public folder and hands out its stream.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert may return null; out is then null, and the check below throws.
            out = sound != null ? getContentResolver().openOutputStream(sound) : null;
        } else {
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // mkdirs is tried only when the folder is missing, and its failure stops the work
            // before any file is opened.
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                throw new IOException("Unable to make " + target.getParent());
            }
            // Before Q the entry is registered by this absolute path in the insert that follows
            // the copy.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            out = new FileOutputStream(target);
        }
        if (out == null) {
            throw new IOException("The media store refused " + name);
        }
        // Both streams are closed, out included through copy, whether the copy succeeds or fails.
        try (InputStream in = open(item, folder); OutputStream copy = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                copy.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            // Only the Q path has an entry at this point; deleting it keeps a half-written file
            // out of the media store.
            if (sound != null) {
                getContentResolver().delete(sound, null, null);
            }
            throw e;
        }
        if (sound == null) {
            // getContentUriForPath picks the audio table that matches the file's path.
            sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
        }
        if (sound == null) {
            throw new IOException("The media store refused " + name);
        }
        // This runs only after the entry exists and the bytes are written.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return sound;
    }

    /** The track's bytes: an asset under the playlist's folder, a remote file, or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are opened as folder/uri, or as uri alone when folder is null or empty; for
            // example, folder "songs" and uri "a.mp3" open "songs/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 is an error; the 10-second timeouts limit both connecting
            // and each read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // An item that is neither an asset nor remote is read from a local file path.
        return new java.io.FileInputStream(item.uri);
    }
}
