/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76333$18
implements Runnable
{
  Radio76333$18(
    final Radio76333 argOwner)
  {
    this.owner = argOwner;
  }

  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }


  final Radio76333 owner;
}
