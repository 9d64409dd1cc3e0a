/*
 * Dismisses the activity's dialog with id 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76302ShowErrorRunnable implements Runnable {
    final Radio76302 radio;

    Radio76302ShowErrorRunnable(Radio76302 activity) {
        this.radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
