package com.qualato.Heavy.Metal.Radio;

final class TrackLoadListener
  implements RemoteTrackInfoTask.TrackListener
{
  final Radio164679 owner;
  final AudioItem       item;

  TrackLoadListener( Radio164679 activity, AudioItem audioItem )
  {
    owner = activity;
    item  = audioItem;
  }

  @Override
  public final void onTrackLoaded( TrackResult result )
  {
    owner.handleTrackResult( item, result );
  }

  @Override
  public final void onTrackError( String error, int errorCode )
  {
    // Only error codes -3 and -1 record the message. Every other code is ignored here.
    if ( errorCode == -3
      || errorCode == -1 )
    {
      owner.errorMessage = error;
    }
  }
}
