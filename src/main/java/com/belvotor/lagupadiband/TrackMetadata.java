package com.belvotor.lagupadiband;

/**
 * Artist, album and year as a track's file holds them; each is empty when the file lacks it.
 */
class TrackMetadata {
    String artist = "";
    String album = "";
    String year = "";
}
