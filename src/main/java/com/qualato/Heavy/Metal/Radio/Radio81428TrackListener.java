/*
 * A listener that passes each track result to Radio81428.showTrackInfo along with the stored item.
 * For error codes -3 and -1 it keeps the HTML in the owner's lastBadHtml field.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio81428TrackListener implements DownloadTrackInfoTask.Listener {
    final Radio81428 owner;
    final AudioItem  item;

    Radio81428TrackListener(Radio81428 owner, AudioItem item) {
        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void
    onTrackResult(final TrackResult trackResult) {
        Radio81428.showTrackInfo(owner, item, trackResult);
    }

    @Override
    public final void
    onTrackError(String html, int error) {
        // Other error codes leave lastBadHtml unchanged, so it keeps the HTML from the last -3 or
        // -1 error.
        switch (error) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        default:
           break;
        }
    }
}
