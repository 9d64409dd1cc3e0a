package com.qualato.Heavy.Metal.Radio;

/**
 * Receives the stream info fetched for a track and passes it to the Radio76298 window.
 */
final class Radio76298TrackListener implements StreamInfoTask.Listener {
	final Radio76298 radio;
	final AudioItem item;

	Radio76298TrackListener(Radio76298 prtap, AudioItem i) {
		radio = prtap;
		item = i;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onStreamInfoError(String html, int errorCode) {
		// only these error codes keep the received html
		if (errorCode == -3
				|| errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
