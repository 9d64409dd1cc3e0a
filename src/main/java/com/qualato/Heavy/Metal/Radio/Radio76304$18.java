/*
 * Removes dialog 3 from the activity and shows a toast with the unable_to_get_track_info string.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76304$18
implements Runnable
{
    final Radio76304 radio;

    Radio76304$18(final Radio76304 radioActivity)
    {
        radio = radioActivity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio,
                        R.string.unable_to_get_track_info,
                        1
        ).show();
    }
}
