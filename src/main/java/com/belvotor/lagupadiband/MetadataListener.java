package com.belvotor.lagupadiband;

/**
 * Told the tags read from a track's file; null when the file holds none.
 */
interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
