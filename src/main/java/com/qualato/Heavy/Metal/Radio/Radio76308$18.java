/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76308$18 implements Runnable {

    private final Radio76308 radio;

    Radio76308$18(Radio76308 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }

}
