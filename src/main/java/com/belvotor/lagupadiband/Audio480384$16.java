package com.belvotor.lagupadiband;

final class Audio480384$16 implements StreamInfoFetcher.Listener {
	final Audio480384 this$0;
	final AudioItem val$a;
	Audio480384$16(Audio480384 audio480384, AudioItem audioitem) {
		super();
		this$0 = audio480384;
		val$a = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		this$0.showTrackInfo(val$a, info);
	}
	@Override
	public final void onError(String html, int i) {
		// Only error codes -3 and -1 keep the failing HTML; other errors are dropped.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
