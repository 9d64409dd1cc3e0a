/*
 * Listener tied to one radio and audio item: stream info is passed to the radio's showTrackInfo
 * for that item, and on error the message is kept in lastBadHtml only for error codes -3 and -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76316$15 implements RemoteTrackInfoTask.TrackListener {

	final Radio76316 radio;
	final AudioItem item;

	Radio76316$15(final Radio76316 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String message, final int errorCode) {
		// keep the error message only for error codes -3 and -1
		if (errorCode == -3 
				
				||
			errorCode == -1) {
			radio.lastBadHtml = message;
		}
	}
}
