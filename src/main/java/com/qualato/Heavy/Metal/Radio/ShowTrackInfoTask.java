package com.qualato.Heavy.Metal.Radio;

final class ShowTrackInfoTask
  implements Runnable
{
  final Radio164679 owner;
  final AudioItem       item;

  ShowTrackInfoTask( Radio164679 activity, AudioItem audioItem )
  {
    owner = activity;
    item  = audioItem;
  }

  @Override
  public final void run()
  {
    // Shows only the item's own title and description. Every other field is cleared.
    owner.removeDialog( 3 );
    owner.trackInfoTask = null;

    // Runs before the fields are filled and before showingTrackInfo is set, unlike
    // TrackInfoCallbackListener.
    owner.pendingAudioItem = null;

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist     = "";
    owner.trackInfoAlbum      = "";
    owner.trackInfoYear       = "";
    owner.trackInfoShoutcast  = "";
    owner.trackInfoDescription = item.description;

    owner.trackInfoScrollY = 0;

    owner.showingTrackInfo = true;
    owner.showDialog( 2 );
  }
}
