/*
 * Fills Radio76306's track-info fields and then shows dialog 2 after removing dialog 3. Title and
 * description always come from the AudioItem. Artist, album and year come from trackInfo, or are
 * empty strings when it is null. The shoutcast field is always cleared, and showingTrackInfo is
 * set before the dialog opens.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76306$16 implements TrackInfoCallback {
	final Radio76306 this$0;
	final AudioItem val$item;

	Radio76306$16(final Radio76306 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio76306.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio76306.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio76306.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
