/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76332$18 implements Runnable {
	final Radio76332 radio;

	Radio76332$18(final Radio76332 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
