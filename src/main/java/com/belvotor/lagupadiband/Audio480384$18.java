package com.belvotor.lagupadiband;

/**
 * Fallback path: shows the track info dialog with only the item's title and description, and logs
 * it as an AssetFileDescriptor error.
 */
final class Audio480384$18 implements Runnable {
	final Audio480384 this$0;
	final AudioItem val$a;
	Audio480384$18(Audio480384 audio480384, AudioItem audioitem) {
		super();
		this$0 = audio480384;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
