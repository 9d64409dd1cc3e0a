/*
 * Removes dialog 3 from this$0 and shows the track-info failure message as a toast; a duration of
 * 1 is Toast.LENGTH_LONG.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio76307 this$0;

    TrackInfoFailedRunnable(Radio76307 radio76307)
    {
        this$0 = radio76307;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
