/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76297$18 implements Runnable {
	final Radio76297 radio;

	Radio76297$18(Radio76297 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
