/*
 * Forwards stream info loaded for an AudioItem to the outer screen's showTrackInfo; on failure it
 * may keep the returned HTML in lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio251999$15 implements StreamInfoTask.Listener {
	final Radio251999 outer;
	final AudioItem item;
	Radio251999$15(Radio251999 r251999, AudioItem audioItem) {
		outer = r251999;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(StreamInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onInfoFailed(String html, int exType) {
		// keep the returned page only for these two failure codes
		if(exType == -3 || exType == -1) {
			// Any other code leaves an earlier lastBadHtml in place.
			outer.lastBadHtml = html;
		}
	}
}
