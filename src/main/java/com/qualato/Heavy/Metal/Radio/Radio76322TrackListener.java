/*
 * Forwards remote track results for its item to Radio76322 and records error text for some request
 * numbers.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76322TrackListener implements RemoteTrackInfoTask.TrackListener {

	private final Radio76322 radio;
	private final AudioItem item;
	
	Radio76322TrackListener(Radio76322 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
    @Override
    public final void onTrackResult(TrackResult result) {
    	radio.onTrackInfoAvailable(item, result);
    }
    
    @Override
    public final void onError(String error, int requestNumber) {
    	final int RN = -3;
    	// Only request numbers -1 and -3 store the error text in trackInfoError; all others are
    	// ignored.
    	if (requestNumber == -1 || requestNumber == RN) {
    		radio.trackInfoError = error;
    	}
    }
}
