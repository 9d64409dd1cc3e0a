/*
 * Passes stream info to showTrackInfo for its item. On error codes -3 or -1 it keeps the error
 * text in lastBadHtml, and it ignores all other codes.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76323$15 implements StreamInfoTask.Listener {
	final Radio76323 radio;
	final AudioItem item;

	Radio76323$15(Radio76323 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		radio.showTrackInfo(item,info);
	}

	@Override
	public final void onError(String bad, int publisherError) {
		if(publisherError == -3 || publisherError == -1) {
			radio.lastBadHtml = bad;
		}
	}
}
