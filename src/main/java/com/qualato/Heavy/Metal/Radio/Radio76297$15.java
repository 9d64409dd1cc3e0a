/*
 * Listener for stream info about one audio item: results go to the radio's showTrackInfo, and
 * error HTML is kept in lastBadHtml for some error ids.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76297$15 implements StreamInfoLoader.Listener {
	final Radio76297 radio;
	final AudioItem item;

	Radio76297$15(Radio76297 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int id) {
		// Only error ids -3 and -1 keep the HTML; any other error is ignored.
		if ((id == -3) || (id == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
