/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76295UnableToGetInfo implements Runnable {
     final Radio76295 radio;

    Radio76295UnableToGetInfo(Radio76295 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
