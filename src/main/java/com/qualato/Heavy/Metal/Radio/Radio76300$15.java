/*
 * Relays a stream-info lookup for one AudioItem back to its Radio76300 owner: a result goes with
 * the item to Radio76300.access$3100, and an error with reason -3 or -1 stores the URL in
 * owner.lastBadHtml, while other reasons are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76300$15 implements StreamInfoTask.Listener {
    final Radio76300 owner;
    final AudioItem item;
    
    Radio76300$15(final Radio76300 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(final StreamInfo result) {
        Radio76300.access$3100(this.owner, this.item, result);
    }
    
    @Override
    public final void onError(final String url, final int reason) {
        if (reason == -3 || reason == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
