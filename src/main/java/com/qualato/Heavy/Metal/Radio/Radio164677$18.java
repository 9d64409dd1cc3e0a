/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using radio as
 * the context.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio164677$18 implements Runnable {
	final Radio164677 radio;

	Radio164677$18(Radio164677 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
