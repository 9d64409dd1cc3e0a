/*
 * Passes stream info for one AudioItem to the radio's showTrackInfo; an error only records HTML.
 */
package com.qualato.Heavy.Metal.Radio;

/**
 * Called when stream info load succeeds or fails.
 */
final class TrackLoadListener implements StreamInfoTask.Listener {
    final Radio164676 radio;
    final AudioItem item;

    TrackLoadListener(Radio164676 r, AudioItem newItem) {
        radio = r;
        item = newItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
    	radio.showTrackInfo(item, streamInfo);
    }
    
    @Override
    public final void onError(String html, int errno) {
    	// Only codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
    	if (errno == -3 || errno == -1) {
        	radio.lastBadHtml = html;
    	}
    }
};
