/*
 * Forwards stream info for one audio item to the owner's track info dialog; on error code -3 or -1
 * it keeps the returned HTML on the owner.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76318$15
  implements StreamInfoTask.Listener
{
  final Radio76318 owner;
  final AudioItem item;

  Radio76318$15(Radio76318 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.owner.showTrackInfoDialog(this.item, streamInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }
}
