/*
 * Runnable that closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76321$18 implements Runnable {
	final Radio76321 radio;
	
	Radio76321$18(Radio76321 _radio) {
		radio = _radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
