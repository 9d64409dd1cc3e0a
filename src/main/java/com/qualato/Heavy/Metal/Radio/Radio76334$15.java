/*
 * Handles the result of a stream-info load for one audio item, passing a result on to the radio's
 * showTrackInfo along with that item.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76334$15 implements StreamInfoLoader.Listener
{
    final Radio76334 radio;
    final AudioItem item;

    Radio76334$15(Radio76334 radio76334, AudioItem audioItem)
    {
        radio = radio76334;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo aStreamInfo)
    {
        radio.showTrackInfo(item, aStreamInfo);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 keep the failure text; any other code is ignored.
        if (i == -3 || i == -1)
            radio.lastFailedHtml = s;
    }
}
