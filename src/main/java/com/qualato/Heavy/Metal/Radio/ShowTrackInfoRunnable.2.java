/*
 * Fills the activity's track info fields from one audio item only, leaving artist, album, year and
 * shoutcast text empty, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Radio76314 outer;
	final AudioItem item; 
	
	ShowTrackInfoRunnable(Radio76314 activity, AudioItem item) {
		super();
		this.outer = activity;
		this.item = item;
	}

	/**
	 * Shows the track info dialog without metadata.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		// The dialog is prepared before the fields are assigned, the reverse of the order in
		// TrackInfoDialogCallback.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true; 
		outer.showDialog(2);
	}
}
