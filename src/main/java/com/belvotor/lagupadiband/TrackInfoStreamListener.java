package com.belvotor.lagupadiband;

final class TrackInfoStreamListener implements StreamInfoFetcher.Listener {
	final Audio480384 activity;
	final AudioItem item;
	TrackInfoStreamListener(Audio480384 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}
	@Override
	public final void onError(String uri, int code) {
		// Only a stream without a status page, or one that cannot be reached, is remembered as
		// failing; other errors are dropped.
		if (code == StreamInfoFetcher.ERROR_NOT_A_STATUS_PAGE || code == StreamInfoFetcher.ERROR_UNREACHABLE) {
			activity.lastBadHtml = uri;
		}
	}
}
