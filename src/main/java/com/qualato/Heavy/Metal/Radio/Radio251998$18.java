/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio251998$18
    implements Runnable {

  final Radio251998 radio;

  Radio251998$18(final Radio251998 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(
        this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
