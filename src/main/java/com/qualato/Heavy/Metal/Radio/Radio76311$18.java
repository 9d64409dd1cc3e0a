/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76311$18 implements Runnable {
    final Radio76311 radio;
	
	Radio76311$18(Radio76311 radio) {
		this.radio = radio;
	}
	
	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
				).show();
	}
}
