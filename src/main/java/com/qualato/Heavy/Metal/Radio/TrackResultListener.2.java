/*
 * Passes stream info for one audio item to the radio's track display and keeps the HTML from some
 * errors.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackResultListener implements StreamInfoTask.Listener {
	final Radio85847 radio;
	final AudioItem item;

	TrackResultListener(final Radio85847 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo trackResult) {
		radio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(final String badHtml, final int errorCode) {
		// Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
		if (errorCode == -3
				|| errorCode == -1)
			radio.lastBadHtml = badHtml;
	}
}
