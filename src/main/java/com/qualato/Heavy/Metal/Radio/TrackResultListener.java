/*
 * Listener that hands the stream info fetched for an item to the radio's showTrackInfo.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Receives the stream info fetched for a track.
 */
final class TrackResultListener implements StreamInfoFetcher.Listener {
	final Radio76330 radio;
	final AudioItem item;
	
	TrackResultListener(Radio76330 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String message, final int code) {
		// Only these two error codes keep the message as lastBadHtml; any other error is dropped
		// with no effect.
		if (  code == -3
			||
			  code == -1
			) {
			radio.lastBadHtml = message;
		}
	}
}
