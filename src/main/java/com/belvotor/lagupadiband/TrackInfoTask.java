package com.belvotor.lagupadiband;

import android.media.MediaMetadataRetriever;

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
    protected Runnable doInBackground(final String... uris) {
        return readMetadata(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                    retriever.setDataSource(uris[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uris[0]);
                }
            }
        }, listener, failure);
    }
}
