/*
 * Receives a StreamInfoTask result for one AudioItem, passing the stream info to the radio
 * together with the item, and keeping the response html of some failed results in
 * radio.lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76311$15 implements StreamInfoTask.Listener {
    final Radio76311 radio;
	final AudioItem item;
	
	Radio76311$15(Radio76311 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streams) {
		Radio76311.access$3100(radio, item, streams);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Keep the response for the result codes -3 and -1.
		if (( code == -3 ) ||
			( code == -1 )) {
			radio.lastBadHtml = html;
		}
	}
    }
