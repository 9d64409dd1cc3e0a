/*
 * Removes dialog 3 from the owner, then shows a toast saying the track info could not be fetched.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76318$18
  implements Runnable
{
  final Radio76318 owner;

  Radio76318$18(Radio76318 radio)
  {
    this.owner = radio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
