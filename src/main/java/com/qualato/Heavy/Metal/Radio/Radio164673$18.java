package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio164673$18 implements Runnable
{
	final Radio164673 this$0;
	
	Radio164673$18(Radio164673 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
