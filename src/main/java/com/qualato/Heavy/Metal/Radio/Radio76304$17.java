/*
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * set to empty strings after dialog 3 is removed and the loading indicator is dismissed.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76304$17
implements Runnable
{
    final Radio76304 radio;
    final AudioItem
        item;

    Radio76304$17(final Radio76304 radioActivity,
                  final AudioItem audioItem)
    {
        radio = radioActivity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio76304.clearTrackInfoState(radio);
        // Unlike the TrackInfo callback, this dismisses the loading indicator before the fields
        // are filled.
        Radio76304.dismissTrackInfoLoading(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76304.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
