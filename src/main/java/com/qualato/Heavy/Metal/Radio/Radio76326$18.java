/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76326$18 implements Runnable {
	
	final Radio76326 radio;
	
	Radio76326$18(Radio76326 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
