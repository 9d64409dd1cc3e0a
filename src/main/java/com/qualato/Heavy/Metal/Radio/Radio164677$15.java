package com.qualato.Heavy.Metal.Radio;

/**
 * Stream-info listener for item. It forwards the result to Radio164677.showTrackInfo and keeps the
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
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {

		// Remember the HTML for these result codes
		if (code == -3 || code == -1) {
			radio.lastBadHtml = html;
		}
	}
}
