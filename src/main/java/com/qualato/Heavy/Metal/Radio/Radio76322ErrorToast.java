/*
 * Closes dialog 3 and shows a long toast that track information could not be fetched; it touches
 * UI, so it is meant to be posted to the main thread.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76322ErrorToast implements Runnable {

	private final Radio76322 radio;

	Radio76322ErrorToast(Radio76322 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
