package com.belvotor.lagupadiband;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Track info of an asset track: the tags its file holds. When the file can't be read the failure
 * runs instead.
 */
class AssetTrackInfoTask extends TrackInfoTaskBase<AssetFileDescriptor> {
    private final MetadataListener listener;
    private final Runnable failure;

    AssetTrackInfoTask(MetadataListener listener, Runnable failure) {
        this.listener = listener;
        this.failure = failure;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever, listener);
        } catch (IOException | RuntimeException unreadable) {
            return failure;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
