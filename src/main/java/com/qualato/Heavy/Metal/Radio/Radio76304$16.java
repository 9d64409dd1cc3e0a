/*
 * Fills the activity's track-info fields for one audio item, then shows dialog 2 after removing
 * dialog 3 and clearing earlier state. Title and description come from the item, and artist, album
 * and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76304$16
implements TrackInfoCallback
{
    final Radio76304 radio;
    final AudioItem
        item;

    Radio76304$16(final Radio76304 radioActivity,
                  final AudioItem audioItem)
    {
        radio = radioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        radio.removeDialog(3);
        Radio76304.clearTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        if(
                info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases because this callback has no value for it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76304.refreshTrackInfoViews(radio);
        // Set only after refreshTrackInfoViews has filled the views, and before the loading
        // indicator is dismissed and the dialog is shown.
        radio.showingTrackInfo = true;
        Radio76304.dismissTrackInfoLoading(radio);
        radio.showDialog(2);
    }
}
