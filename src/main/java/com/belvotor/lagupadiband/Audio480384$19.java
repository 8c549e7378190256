package com.belvotor.lagupadiband;

import android.widget.Toast;

final class Audio480384$19 implements Runnable {
	final Audio480384 this$0;
	Audio480384$19(Audio480384 audio480384) {
		super();
		this$0 = audio480384;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
