/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76319$18 implements Runnable {
    final Radio76319 radio;

    Radio76319$18(Radio76319 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
