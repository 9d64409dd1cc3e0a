/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio251999$18 implements Runnable {
	final Radio251999 outer;
	Radio251999$18(Radio251999 r251999) {
		outer = r251999;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
