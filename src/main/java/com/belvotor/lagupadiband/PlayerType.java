package com.belvotor.lagupadiband;

/**
 * How tracks reach the player: streamed from their source, or played from the download cache.
 */
enum PlayerType {
    STREAM,
    CACHE
}
