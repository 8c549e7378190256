package com.belvotor.lagupadiband;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's SHOUTcast status page, /7.html on the stream's host, and tells its
 * listener the figures, or an error code: -1 the server could not be reached or read, -3 its
 * answer is not a status page. Runs on the calling thread.
 */
class StreamInfoFetcher {
    interface Listener {
        void onStreamInfo(StreamInfo info);

        /** uri is the stream's; code is -1 or -3. */
        void onError(String uri, int code);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private final Listener listener;

    StreamInfoFetcher(Listener listener) {
        this.listener = listener;
    }

    void fetch(String streamUri) {
        String page;
        try {
            URL stream = new URL(streamUri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast answers the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    listener.onError(streamUri, ERROR_NOT_A_STATUS_PAGE);
                    return;
                }
                page = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            listener.onError(streamUri, ERROR_UNREACHABLE);
            return;
        }
        StreamInfo info = StreamInfo.parse(page);
        if (info != null) {
            listener.onStreamInfo(info);
        } else {
            listener.onError(streamUri, ERROR_NOT_A_STATUS_PAGE);
        }
    }

    /** A status page is small; more than 64 KiB is not one, and is cut there. */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; out.size() < 65536 && (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.ISO_8859_1.name());
    }
}
