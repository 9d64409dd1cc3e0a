package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76294$18 implements Runnable {
	final Radio76294 this$0;

	Radio76294$18(Radio76294 paramRadio) {
		this$0 = paramRadio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
