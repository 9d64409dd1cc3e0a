/*
 * On stream info, Radio76326.access$3100 gets this item and the info; for error codes -3 or -1 the
 * details go into lastBadHtml, and other errors are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76326$15 implements StreamInfoTask.Listener {
	
	final Radio76326 radio;
	final AudioItem item;

	Radio76326$15(Radio76326 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Radio76326.access$3100(radio, item, streamInfo);
	}
	
	@Override
	public final void onError(String errorDetails, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = errorDetails;
		}
	}

}
