package com.qualato.Heavy.Metal.Radio;

import android.widget.Toast;

final class Radio85849$18 implements Runnable {
    final Radio85849 radio;
    
    Radio85849$18(Radio85849 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        /* Remove the progress dialog and show a toast
         * saying the track info could not be fetched.
         */
        radio.removeDialog(3);
        
        // Uses the activity as the toast context and shows no track info dialog.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
