/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be got.
 */
package com.belvotor.lagupadiband;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio480384 activity;
	TrackInfoErrorToast(Audio480384 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio480384.TRACK_INFO_PROGRESS_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
