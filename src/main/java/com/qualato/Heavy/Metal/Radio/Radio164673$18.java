/*
 * Handles a failed lookup by closing dialog 3 and showing a long toast saying track info is
 * unavailable.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio164673$18 implements Runnable
{
	final Radio164673 screen;
	
	Radio164673$18(Radio164673 radio)
	{
		screen = radio;
	}

	@Override
	public final void run()
	{
		screen.removeDialog(3);
		Toast.makeText(screen, R.string.unable_to_get_track_info, 1).show();
	}
}
