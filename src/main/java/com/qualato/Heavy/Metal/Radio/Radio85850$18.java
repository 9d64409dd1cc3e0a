/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string on the
 * Radio85850 instance.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio85850$18 implements Runnable {

final Radio85850 this$0;

Radio85850$18(Radio85850 radio85850) {
    this.this$0 = radio85850;
}

@Override
public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
}
}
