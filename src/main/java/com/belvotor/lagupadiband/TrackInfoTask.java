package com.belvotor.lagupadiband;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Track info of a local file or remote file track, by its uri: the tags the file holds. When the
 * file can't be read the failure runs instead.
 */
class TrackInfoTask extends TrackInfoTaskBase<String> {
    private final MetadataListener listener;
    private final Runnable failure;

    TrackInfoTask(MetadataListener listener, Runnable failure) {
        this.listener = listener;
        this.failure = failure;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readMetadata(retriever, listener);
        } catch (RuntimeException unreadable) {
            return failure;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
