/*
 * Receives the tags read for a track and shows them: it drops the finished task, fills the
 * activity's track info fields from the item and the tags, clears the pending item, then shows the
 * info dialog.
 */
package com.belvotor.lagupadiband;

final class TrackInfoMetadataListener implements MetadataListener {
	final Audio480384 activity;
	final AudioItem item;
	TrackInfoMetadataListener(Audio480384 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		// The progress dialog is removed before the track info fields are filled and the track
		// info dialog is shown.
		activity.removeDialog(Audio480384.TRACK_INFO_PROGRESS_DIALOG);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// With null metadata the tag fields become empty strings, so the dialog shows only the
		// title and description.
		if (trackmetadata != null) {
			activity.trackInfoArtist = trackmetadata.artist;
			activity.trackInfoAlbum = trackmetadata.album;
			activity.trackInfoYear = trackmetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position starts at the top for each newly shown track.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackInfoItem = null;
		activity.showDialog(Audio480384.TRACK_INFO_DIALOG);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
