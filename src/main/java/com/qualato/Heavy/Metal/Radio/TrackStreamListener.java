/*
 * Relays stream info results for one audio item to the activity's track info display.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackStreamListener implements StreamInfoTask.Listener {

	final Radio76314 outer;
	final AudioItem item;
	
	TrackStreamListener(Radio76314 activity, AudioItem item) { 
		super();
		this.outer = activity; 
		this.item = item; 
	}

	/**
	 * Shows the stream information for the track.
	 */
	@Override
	public final void onStreamInfo(StreamInfo si) {
		outer.showTrackInfo(item, si);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
		// ignored here.
		if (errorCode == -3
				|| errorCode == -1) {
			outer.lastBadHtml = html;
		}
	}
}
