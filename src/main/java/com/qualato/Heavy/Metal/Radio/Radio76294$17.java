package com.qualato.Heavy.Metal.Radio;

final class Radio76294$17 implements Runnable {
	final Radio76294 this$0;
	final AudioItem track;

	Radio76294$17(Radio76294 paramRadio, AudioItem paramAudioItem) {
		this$0 = paramRadio;
		track = paramAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
