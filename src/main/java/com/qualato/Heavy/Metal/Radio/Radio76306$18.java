/*
 * Removes dialog 3 and shows a long Toast with the string resource unable_to_get_track_info.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76306$18 implements Runnable {
	final Radio76306 this$0;

	Radio76306$18(final Radio76306 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
