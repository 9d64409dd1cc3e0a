/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio164681$18 implements Runnable {
    Radio164681$18(final Radio164681 radio) {
        this.radio = radio;
    }

    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio164681 radio;
}
