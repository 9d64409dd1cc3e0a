/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio81430$18 implements Runnable {
    final Radio81430 radio;

    Radio81430$18(Radio81430 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
