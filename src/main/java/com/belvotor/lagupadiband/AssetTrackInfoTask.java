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
        try (final AssetFileDescriptor opened = files[0]) {
            return readMetadata(new Source() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(opened.getFileDescriptor(), opened.getStartOffset(), opened.getLength());
                }
            }, listener, failure);
        } catch (IOException closing) {
            return failure;
        }
    }
}
