/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a toast of duration 1,
 * Toast.LENGTH_LONG.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76310$18
implements Runnable {
    final Radio76310 outer;

    Radio76310$18(Radio76310 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
