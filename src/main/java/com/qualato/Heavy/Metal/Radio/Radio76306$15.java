/*
 * Listens for a track lookup for one AudioItem: a result is handed to a static Radio76306 helper
 * along with the item, error codes -3 and -1 store the returned HTML in lastBadHtml, and other
 * codes are dropped.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76306$15 implements RemoteTrackInfoTask.TrackListener {
	final Radio76306 this$0;
	final AudioItem val$item;

	Radio76306$15(final Radio76306 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackResult(final TrackResult result) {
		Radio76306.access$3100(this.this$0, this.val$item, result);
	}

	@Override
	public final void onTrackError(final String badHtml, final int code) {
		if (code == -3 || code == -1)
			this.this$0.lastBadHtml = badHtml;
	}
}
