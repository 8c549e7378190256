package com.belvotor.lagupadiband;

final class Audio480384$17 implements MetadataListener {
	final Audio480384 this$0;
	final AudioItem val$a;
	Audio480384$17(Audio480384 audio480384, AudioItem audioitem) {
		super();
		this$0 = audio480384;
		val$a = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		// Dialog 3 is removed before the track info fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = val$a.title;
		// Null metadata leaves artist, album and year as empty strings rather than null. Title and
		// description always come from the item.
		if (trackmetadata != null) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
