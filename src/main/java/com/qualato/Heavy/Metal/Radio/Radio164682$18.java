/*
 * A runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio164682$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio164682 radio;

    Radio164682$18(Radio164682 radio)
    {
        this.radio = radio;
    }
}
