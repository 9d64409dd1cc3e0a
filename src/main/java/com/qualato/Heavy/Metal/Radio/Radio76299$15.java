/*
 * Passes stream info for the bound item to the radio's track display, and keeps the response HTML
 * in radio.lastBadHtml when the status code is -3 or -1.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Receives the stream info of an audio item.
 */
final class Radio76299$15 implements StreamInfoTask.Listener {
    final Radio76299 radio;
    final AudioItem item;
    Radio76299$15(Radio76299 radio, AudioItem item) { this.radio = radio; this.item = item;}

	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public void onResponse(String html,
			int statusCode) {
		if ((statusCode == -3) || (statusCode == -1)) {
            radio.lastBadHtml = html;
        }
	}
}
