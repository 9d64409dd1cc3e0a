/*
 * Runnable that removes dialog 3 on the activity and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76315ToastRunnable implements Runnable {
    final Radio76315 radio;

    Radio76315ToastRunnable(Radio76315 activity) {
        this.radio = activity;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
