package com.qualato.Heavy.Metal.Radio;

final class TrackInfoCallbackListener
  implements TrackInfoCallback
{
  final Radio164679 owner;
  final AudioItem       item;

  TrackInfoCallbackListener( Radio164679 activity, AudioItem audioItem )
  {
    owner = activity;
    item  = audioItem;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo )
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
    owner.removeDialog( 3 );
    owner.clearTrackInfo();

    owner.trackTitle = item.title;

    if ( trackInfo != null )
    {
      owner.artist = trackInfo.artist;
      owner.album  = trackInfo.album;
      owner.genre  = trackInfo.genre;
    }
    else
    {
      owner.artist = "";
      owner.album  = "";
      owner.genre  = "";
    }

    owner.subtitle = "";
    owner.artUrl   = item.artUrl;

    owner.refreshTrackViews();

    // Set after the views are refreshed and before updateDialogState, which runs with the new info
    // in place.
    owner.infoLoaded = true;

    owner.updateDialogState();

    owner.showDialog( 2 );
  }
}
