/*
 * Receives the result of a stream-info request for one audio item: success passes the activity,
 * item and info to showTrackInfoDialogFrom; on error, the HTML is kept only for codes -3 and -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76304$15
implements StreamInfoTask.Listener
{
    final Radio76304 radio;
    final AudioItem
        item;

    Radio76304$15(final Radio76304 radioActivity,
                  final AudioItem audioItem)
    {
        radio = radioActivity;
        item = audioItem;
    }

    @Override
    public final void onInfo(final StreamInfo it)
    {
        Radio76304.showTrackInfoDialogFrom(radio,
                                            item,
                                            it);
    }

    @Override
    public final void onError(final String html,
                              final int code)
    {
        // Other codes leave lastBadHtml unchanged.
        if(
                code == -3 ||
                        code == -1)
            radio.lastBadHtml = html;
    }
}
