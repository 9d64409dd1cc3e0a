/*
 * Forwards StreamInfoTask results for one AudioItem to Radio85849. A loaded StreamInfo goes to
 * access$3100 together with the item, an error with code -3 or -1 stores its text in lastBadHtml,
 * and other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio85849$15 implements StreamInfoTask.Listener {
    final Radio85849 radio;
    final AudioItem item;
    
    Radio85849$15(Radio85849 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamInfo streamInfo) {
        Radio85849.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onLoadError(String what, int why) {
        if (why == -3 || why == -1)
            radio.lastBadHtml = what;
    }
}
