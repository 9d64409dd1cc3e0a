/*
 * Listens for a stream-info lookup on one AudioItem, showing the result as track info on the
 * activity and keeping the error text in lastBadHtml for codes -3 or -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76296$15 implements StreamInfoTask.Listener {
	private final Radio76296 activity;
	private final AudioItem item;
	
	Radio76296$15(Radio76296 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo result) {
		this.activity.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this.activity.lastBadHtml = s;
		}
	}
}
