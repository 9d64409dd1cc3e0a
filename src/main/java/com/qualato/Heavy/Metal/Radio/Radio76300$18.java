/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76300$18 implements Runnable {
    final Radio76300 owner;
    
    Radio76300$18(final Radio76300 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
