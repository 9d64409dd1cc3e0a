/*
 * Listener for one remote track-info query that belongs to an owner Radio76333 and an AudioItem.
 * onResult passes the owner, the item and the result to Radio76333.access$3100. onStatus keeps the
 * page string in owner.lastBadHtml when the query status is -3 or -1.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76333$15
implements RemoteTrackInfoTask.Listener
{
  Radio76333$15(
      final Radio76333 argOwner,
      final AudioItem argItem)
  {
    this.owner = argOwner;
    this.item = argItem;
  }

  @Override
  public final void onResult(final TrackResult result)
  {
    Radio76333.access$3100(this.owner, this.item, result);
  }


  @Override
  public final void onStatus(final String pageStr,
    final int queryStatus)
  {
    if ((queryStatus == -3) ||
        (queryStatus == -1))
      this.owner.lastBadHtml = pageStr;
  }


  final Radio76333 owner;
  final AudioItem item;
}
