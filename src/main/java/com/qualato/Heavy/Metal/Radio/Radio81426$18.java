/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio81426$18 implements Runnable {
    final Radio81426 owner;

    Radio81426$18(Radio81426 radio) {
        super();
        owner = radio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
