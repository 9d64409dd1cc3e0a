/*
 * Runnable that removes dialog 3 and shows a long toast saying track info was unavailable, leaving
 * the track-info fields unchanged.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76324$18 implements Runnable
{


	Radio76324$18(Radio76324 activity)
	{
		radio = activity;
		return;
	}


	final Radio76324 radio;


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
