package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
final class Radio164675$18 implements Runnable {

    final Radio164675 radio;

    Radio164675$18(Radio164675 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG, the longer display time.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

}
