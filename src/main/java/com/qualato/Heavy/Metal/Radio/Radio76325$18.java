/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) reporting that track
 * info is unavailable.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76325$18 implements Runnable {
    final /* synthetic */ Radio76325 screen;

    Radio76325$18(Radio76325 radio76325) {
        this.screen = radio76325;
    }

    @Override
    public final void run() {
        this.screen.removeDialog(3);
        Toast.makeText(this.screen, R.string.unable_to_get_track_info, 1).show();
    }
}
