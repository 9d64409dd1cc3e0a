package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class TrackInfoFailedToast implements Runnable {
    final Radio164676 radio;

    TrackInfoFailedToast(Radio164676 r) {
        radio = r;
    }
    
	@Override
	public final void run() {
        // The success and fallback paths remove this same dialog before they report.
        radio.removeDialog(3);

		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
};
