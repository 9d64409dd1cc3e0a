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
    // Shows only the item's own title and art. Every other field is cleared.
    owner.removeDialog( 3 );
    owner.clearTrackInfo();

    // Runs before the fields are filled and before infoLoaded is set, unlike
    // TrackInfoCallbackListener.
    owner.updateDialogState();

    owner.trackTitle = item.title;
    owner.artist     = "";
    owner.album      = "";
    owner.genre      = "";
    owner.subtitle   = "";
    owner.artUrl     = item.artUrl;

    owner.refreshTrackViews();

    owner.infoLoaded = true;
    owner.showDialog( 2 );
  }
}
