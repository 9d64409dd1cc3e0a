/*
 * Handles a finished track-info lookup by closing dialog 3, clearing the pending task and item,
 * filling the activity's track-info fields and opening dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76296$16 implements TrackInfoCallback {
	final Radio76296 activity;
	private final AudioItem item;
	
	Radio76296$16(Radio76296 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		
		// A null result leaves artist, album and year empty, while the title and description still
		// come from the item.
		if (trackinfo != null) {
			this.activity.trackInfoArtist = trackinfo.artist;
			this.activity.trackInfoAlbum = trackinfo.album;
			this.activity.trackInfoYear = trackinfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll position is reset and the flag is set before the dialog shows.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.gettingTrackInfoItem = null;
		this.activity.showDialog(2);
	}
}
