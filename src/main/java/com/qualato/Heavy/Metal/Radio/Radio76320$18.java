/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76320$18 implements Runnable {

    Radio76320$18(Radio76320 radio76320) {
        this.radio = radio76320;
    }

    final Radio76320 radio;

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
