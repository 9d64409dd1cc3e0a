/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast, using radio as the
 * context.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio164683$18
    implements Runnable
{
    final Radio164683 radio; 

    Radio164683$18(Radio164683 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
