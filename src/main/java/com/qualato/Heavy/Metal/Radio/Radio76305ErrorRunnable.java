/*
 * Closes dialog 3 and shows the unable_to_get_track_info message with duration 1, which is
 * Toast.LENGTH_LONG.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76305ErrorRunnable implements Runnable {
    private final Radio76305 radio;

    Radio76305ErrorRunnable(Radio76305 aRadio76305) {
        this.radio = aRadio76305;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
