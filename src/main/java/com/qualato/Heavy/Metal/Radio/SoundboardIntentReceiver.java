/*
 * A broadcast receiver whose onReceive does nothing, so every intent it receives is ignored.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(final Context context, final Intent intent) {
   }
}
