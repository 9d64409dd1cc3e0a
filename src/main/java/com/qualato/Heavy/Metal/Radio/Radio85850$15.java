/*
 * Listener tied to a Radio85850 and an AudioItem. Stream info is passed with both to
 * Radio85850.access$3100, and for response codes -3 or -1 the raw response is kept in
 * lastTrackInfoHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio85850$15 implements StreamInfoTask.Listener {

final Radio85850 this$0;
final AudioItem val$item;

Radio85850$15(Radio85850 radio85850, AudioItem audioitem) {
    this.this$0 = radio85850;
    val$item = audioitem;
}

@Override
public final void onStreamInfo(StreamInfo streaminfo) {
    Radio85850.access$3100(this$0, val$item, streaminfo);
}

@Override
public final void onResponse(String response, int code) {
    if (code == -3 || code == -1)
        this$0.lastTrackInfoHtml = response;
}
}
