/*
 * Takes optional metadata for one audio item and writes it into the activity's track info fields,
 * then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.qualato.Heavy.Metal.Radio;

final class TrackInfoDialogCallback implements TrackInfoCallback { 
	
	final Radio76314 outer;
	final AudioItem item;
	
	TrackInfoDialogCallback(Radio76314 activity, AudioItem item) { 
		super();
		outer = activity; 
		this.item = item; 
	}

	/**
	 * This callback updates playing track info text on a dialog.
	 * 
	 * @param info optional metadata to display
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		// With null info, artist, album and year become empty strings rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		// Here the dialog is prepared only after every field is set and showingTrackInfo is
		// raised.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
