/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio81428TrackInfoErrorRunnable implements Runnable {
    final Radio81428 owner;

    Radio81428TrackInfoErrorRunnable(Radio81428 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
