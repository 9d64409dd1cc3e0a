package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows the unable_to_get_track_info message as a long toast.
 */
final class TrackInfoFailedToast implements Runnable {
	final Radio85847 radio;
	
	TrackInfoFailedToast(final Radio85847 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
