package com.belvotor.lagupadiband;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info task: it fetches off the main thread and returns what hands the result to its
 * listeners, which then runs on the main thread. A cancelled task hands nothing.
 */
abstract class TrackInfoTaskBase<P> extends AsyncTask<P, Void, Runnable> {
    interface Callback {
        void onTrackInfo(StreamInfo info);
    }

    @Override
    protected final void onPostExecute(Runnable deliver) {
        deliver.run();
    }

    /** Gives a retriever the track's file. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * Reads artist, album and year from the source's file, and returns what hands them to the
     * listener: null metadata when the file holds none of them. When the file can't be read,
     * returns failure.
     */
    static Runnable readMetadata(Source source, final MetadataListener listener, Runnable failure) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            final TrackMetadata metadata = new TrackMetadata();
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            final boolean any = (metadata.artist + metadata.album + metadata.year).length() > 0;
            return new Runnable() {
                @Override
                public void run() {
                    listener.onMetadata(any ? metadata : null);
                }
            };
        } catch (IOException | RuntimeException unreadable) {
            return failure;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
