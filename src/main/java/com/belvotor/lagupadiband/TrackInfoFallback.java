/*
 * Runnable that ends a track info lookup without tags: it drops the progress dialog, the task and
 * the pending item, fills the activity's track info fields from the item alone, then shows the
 * info dialog.
 */
package com.belvotor.lagupadiband;

final class TrackInfoFallback implements Runnable {
	final Audio480384 activity;
	final AudioItem item;
	TrackInfoFallback(Audio480384 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio480384.TRACK_INFO_PROGRESS_DIALOG);
		activity.infoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		// The tag fields are overwritten with empty strings so that values from an earlier track
		// do not show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio480384.TRACK_INFO_DIALOG);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
