package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio76314 outer;
	
	TrackInfoErrorRunnable(Radio76314 activity) {
		super();
		outer = activity;
	}

	/**
	 * Closes the loading dialog and reports that no track info was obtained.
	 */
	@Override
	public final void run() {
		// Only dialog 3 is removed. No track info fields or showingTrackInfo are changed.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
