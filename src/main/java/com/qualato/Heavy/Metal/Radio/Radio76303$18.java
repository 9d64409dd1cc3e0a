/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76303$18
  implements Runnable
{
  final Radio76303 radio;

  Radio76303$18(Radio76303 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
