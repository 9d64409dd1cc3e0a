package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

/**
 * Closes the searching dialog of the Radio76298 window and reports that the track info is not available.
 */
final class Radio76298ErrorRunnable implements Runnable {
	final Radio76298 radio;

	Radio76298ErrorRunnable(Radio76298 prtap) {
		radio = prtap;
	}

	@Override
	public void run() {
		// Only dialog 3 is closed; dialog 2 and the trackInfo fields keep their values.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
