/*
 * Shows the track-info dialog for an item with only its title and description, after closing
 * dialog 3 and dropping the pending task; artist, album, year and shoutcast are left empty.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76296$17 implements Runnable {
	final Radio76296 activity;
	private final AudioItem item;
	
	Radio76296$17(Radio76296 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.gettingTrackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
