/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76309$18 implements Runnable {
    final Radio76309 radio;

    Radio76309$18(Radio76309 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
