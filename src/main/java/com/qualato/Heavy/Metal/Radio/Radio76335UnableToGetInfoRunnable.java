/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76335UnableToGetInfoRunnable implements Runnable {
    final Radio76335 radio;

    Radio76335UnableToGetInfoRunnable(Radio76335 redio) {
        this.radio = redio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
