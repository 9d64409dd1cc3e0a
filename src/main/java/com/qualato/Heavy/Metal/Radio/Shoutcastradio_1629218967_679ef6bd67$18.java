/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * activity as the toast's Context.
 */
package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Shoutcastradio_1629218967_679ef6bd67$18 implements Runnable {
   final Shoutcastradio_1629218967_679ef6bd67 outer;

   Shoutcastradio_1629218967_679ef6bd67$18(
         final Shoutcastradio_1629218967_679ef6bd67 o) {
      outer = o;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
