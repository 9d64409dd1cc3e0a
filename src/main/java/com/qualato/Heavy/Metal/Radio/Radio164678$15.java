/*
 * Passes stream info for one AudioItem to Radio164678.showTrackInfo, and on error keeps the raw
 * HTML only for status -3 or -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio164678$15 implements StreamInfoTask.Listener {
	final Radio164678 radio;
	final AudioItem item;

	Radio164678$15(Radio164678 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String badHtml, int status) {
		if (status == -3 || status == -1)
			radio.lastBadHtml = badHtml;
	}
}
