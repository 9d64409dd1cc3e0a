/*
 * Closes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio76334$18 implements Runnable
{
   final Radio76334 radio;

   Radio76334$18(Radio76334 radio76334)
   {
        radio = radio76334;
   }

   @Override
   public final void run()
   {
       radio.removeDialog(3);
       // 1 is Toast.LENGTH_LONG.
       Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
   }
}
