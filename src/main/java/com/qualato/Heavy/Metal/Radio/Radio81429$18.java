/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; length 1 is
 * Toast.LENGTH_LONG.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio81429$18
implements Runnable {
    final Radio81429 radio;

    Radio81429$18(Radio81429 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
