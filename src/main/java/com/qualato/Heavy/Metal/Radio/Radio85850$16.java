/*
 * Callback that removes dialog 3, fills the Radio85850 track-info fields and opens dialog 2. The
 * title and description always come from the captured AudioItem. Artist, album and year come from
 * the result, or are empty when it is null, and the shoutcast field is always cleared.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio85850$16 implements TrackInfoCallback {

final Radio85850 this$0;
final AudioItem val$item;

Radio85850$16(Radio85850 radio85850, AudioItem audioitem) {
    this.this$0 = radio85850;
    val$item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    Radio85850.access$5200(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (trackinfo != null) {
        this$0.trackInfoArtist = trackinfo.artist;
        this$0.trackInfoAlbum = trackinfo.album;
        this$0.trackInfoYear = trackinfo.year;
    } else {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio85850.access$5000(this$0);
    // showingTrackInfo is set before access$5400 and showDialog run.
    this$0.showingTrackInfo = true;
    Radio85850.access$5400(this$0);
    this$0.showDialog(2);
}
}
