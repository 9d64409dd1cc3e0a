/*
 * Runnable that removes dialog 3 from the radio and shows a long toast saying track info could not
 * be obtained.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76316$18 implements Runnable {

	final Radio76316 radio;

	Radio76316$18(final Radio76316 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
