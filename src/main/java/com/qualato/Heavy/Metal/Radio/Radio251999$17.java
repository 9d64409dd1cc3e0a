/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * Shoutcast. Unlike the TrackInfoCallback path, it resets the track info state before filling the
 * fields.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio251999$17 implements Runnable {
	final Radio251999 outer;
	final AudioItem item;
	Radio251999$17(Radio251999 r251999, AudioItem audioItem) {
		outer = r251999;
		item = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoFields();
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
