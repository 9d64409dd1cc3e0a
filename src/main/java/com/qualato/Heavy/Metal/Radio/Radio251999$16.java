/*
 * When track details arrive, this closes dialog 3, fills the outer screen's track info fields from
 * the item and the TrackInfo, refreshes the views, resets the track info state and then shows
 * dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio251999$16 implements TrackInfoCallback {
	final Radio251999 outer;
	final AudioItem item;
	Radio251999$16(Radio251999 r251999, AudioItem audioItem) {
		outer = r251999;
		item = audioItem;
	}
	@Override
	public final void onTrackLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		outer.trackInfoTitle = item.title;
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// A null TrackInfo blanks artist, album and year, leaving only the item's title and
			// description.
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.resetTrackInfoState();
		outer.showDialog(2);
	}
}
