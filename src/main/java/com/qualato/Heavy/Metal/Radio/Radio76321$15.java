/*
 * Listener for one track's stream-info request: on success it shows the info for that track, and
 * on error codes -3 or -1 it stores the error text in lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76321$15
	implements StreamInfoTask.Listener {
	final Radio76321 radio;
	final AudioItem track;

	Radio76321$15(Radio76321 _radio, AudioItem _track) {
		radio = _radio;
		track = _track;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(track, streamInfo);
	}

	@Override
	public final void onError(String s, int code) {
		if(code == -3 || code == -1)
			radio.lastBadHtml = s;
	}

}
