/*
 * Callback for a stream-info request about one AudioItem: results go to radio.showTrackInfo, and
 * errors with status code -3 or -1 store the url in radio.lastBadPage; other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76313$15 implements StreamInfoTask.Listener {

	final Radio76313 radio;
	final AudioItem item;
	
	Radio76313$15(Radio76313 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String url, int statusCode) {
		switch (statusCode) {
		case -3:
		case -1:
			radio.lastBadPage = url;
			break;
		}
	}

}
