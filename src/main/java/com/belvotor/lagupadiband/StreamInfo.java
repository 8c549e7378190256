package com.belvotor.lagupadiband;

/**
 * What a SHOUTcast server's status page (/7.html) tells of its stream: the body holds current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate and the song title,
 * comma-separated.
 */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * Stands for "no stream info"; compared by identity, so never change it.
     */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * The figures of a status page, or null when the page is not one. The song title, last, may
     * hold commas itself.
     */
    static StreamInfo parse(String page) {
        String text = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException notFigures) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
