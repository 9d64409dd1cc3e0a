/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76294$18 implements Runnable {
	final Radio76294 screen;

	Radio76294$18(Radio76294 paramRadio) {
		screen = paramRadio;
	}

	@Override
	public final void run() {
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
