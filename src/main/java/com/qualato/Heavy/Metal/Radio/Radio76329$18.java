/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76329$18
	implements Runnable
{

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio76329 radio;

	Radio76329$18(Radio76329 Radio76329)
	{
		radio = Radio76329;
	}
}
