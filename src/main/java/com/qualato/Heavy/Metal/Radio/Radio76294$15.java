/*
 * Stream-info listener tied to one screen and track: results go to showTrackInfo, and for error
 * codes -3 or -1 the message is kept in lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76294$15 implements StreamInfoTask.Listener {
	final Radio76294 screen;
	final AudioItem track;

	Radio76294$15(Radio76294 paramRadio, AudioItem paramAudioItem) {
		screen = paramRadio;
		track = paramAudioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		screen.showTrackInfo(track, info);
	}
    
    @Override
    public final void onError(String message, int error) {
    	if (error == -3 || error == -1) {
    		screen.lastBadHtml = message;
    	}
    }
}
