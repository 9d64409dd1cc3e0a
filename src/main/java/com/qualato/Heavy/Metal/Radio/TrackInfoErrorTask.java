/*
 * On a failed track-info fetch, closes the owner's dialog 3 and shows a long toast, without
 * touching any fields.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class TrackInfoErrorTask
  implements Runnable
{
  final Radio164679 owner;

  TrackInfoErrorTask( Radio164679 activity )
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog( 3 );

    Toast.makeText(
      owner,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
      ).show();
  }
}
