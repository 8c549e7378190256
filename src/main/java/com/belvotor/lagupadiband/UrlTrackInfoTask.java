package com.belvotor.lagupadiband;

/**
 * Track info of a live stream: its server's status page. The figures go to the listener; when the
 * page can't be had the listener is told the error and the callback gets empty stream info, so the
 * track info still shows.
 */
class UrlTrackInfoTask extends TrackInfoTaskBase<String> implements StreamInfoFetcher.Listener {
    private final Callback callback;
    private final StreamInfoFetcher.Listener listener;
    private StreamInfo info;
    private int errorCode;

    UrlTrackInfoTask(Callback callback, StreamInfoFetcher.Listener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        final String uri = uris[0];
        new StreamInfoFetcher(this).fetch(uri);
        return new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    listener.onStreamInfo(info);
                } else {
                    listener.onError(uri, errorCode);
                    callback.onTrackInfo(StreamInfo.empty());
                }
            }
        };
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        info = streamInfo;
    }

    @Override
    public void onError(String uri, int code) {
        errorCode = code;
    }
}
