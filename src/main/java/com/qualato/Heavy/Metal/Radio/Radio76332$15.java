/*
 * Sends stream info for one audio item to the radio's track info display; on error code -3 or -1
 * it keeps the returned HTML in lastBadHtml and ignores any other code.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76332$15 implements StreamInfoTask.Listener {
	final Radio76332 radio;
	final AudioItem item;

	Radio76332$15(final Radio76332 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		this.radio.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadHtml = html;
		}
	}
}
