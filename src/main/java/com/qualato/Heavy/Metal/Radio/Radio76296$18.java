/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76296$18 implements Runnable {
	private final Radio76296 activity;
	
	Radio76296$18(Radio76296 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
