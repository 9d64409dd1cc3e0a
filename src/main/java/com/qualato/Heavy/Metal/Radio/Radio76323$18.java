package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

/**
 * Failure path: drops the progress dialog and reports the error with a long toast.
 */
final class Radio76323$18 implements Runnable {
	final Radio76323 radio;

	Radio76323$18(Radio76323 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3 is the progress dialog shown while track info is fetched
		radio.removeDialog(3);
		Toast.makeText(radio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
