/*
 * Closes the loading dialog on radio and shows a long toast saying track info could not be
 * fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76313$18 implements Runnable {

	final Radio76313 radio;
	
	Radio76313$18(Radio76313 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// 3: loading dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
