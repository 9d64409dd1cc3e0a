package com.qualato.Heavy.Metal.Radio;

/**
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
final class Radio76299$18 implements Runnable {
    final Radio76299 radio;
    Radio76299$18(Radio76299 radio) { this.radio = radio;}

	@Override
	public void run() {
		radio.removeDialog(3);
		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
	}
}
