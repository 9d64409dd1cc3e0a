package com.qualato.Heavy.Metal.Radio;

/**
 * Stream-info listener for item. It forwards the result to Radio164677.access$3100 and keeps the
 * HTML only for codes -3 and -1.
 */
final class Radio164677$15 implements StreamInfoTask.Listener {
	final Radio164677 radio;
	final AudioItem item;

	Radio164677$15(Radio164677 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo empty) {
		radio.showTrackInfo(item, empty);
	}

	@Override
	public final void onError(String html, int startPos) {

		// Remember the HTML for these result codes
		if (startPos == -3 || startPos == -1) {
			radio.lastBadHtml = html;
		}
	}
}
