/*
 * Closes the retrieving dialog and shows a long toast saying the track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76331$18 implements Runnable
{
	final Radio76331 radio;
	Radio76331$18(Radio76331 radio)
	{
		this.radio = radio;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3/*DIALOG_RETRIEVING_TRACK_INFO*/);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
