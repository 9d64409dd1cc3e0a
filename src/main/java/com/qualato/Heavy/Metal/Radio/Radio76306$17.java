/*
 * Shows track info without a lookup result: after removing dialog 3 it clears artist, album, year
 * and shoutcast, takes title and description from the AudioItem, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76306$17 implements Runnable {
	final Radio76306 this$0;
	final AudioItem val$item;

	Radio76306$17(final Radio76306 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio76306.access$5200(this.this$0);
		Radio76306.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio76306.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
