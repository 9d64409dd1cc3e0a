package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

/**
 * Display an error message if track info fetch fails.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio76330 radio;

	TrackInfoErrorRunnable(Radio76330 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Toast.show needs a thread with a Looper, normally the UI thread. The activity serves as
		// the context.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
