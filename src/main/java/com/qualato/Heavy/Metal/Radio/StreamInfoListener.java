/*
 * Passes stream info for val$a to this$0 through access$3100; on an error it keeps the error text
 * in lastBadHtml.
 */
package com.qualato.Heavy.Metal.Radio;

final class StreamInfoListener implements StreamInfoTask.Listener {
    final Radio76307 this$0;
    final AudioItem val$a;

    StreamInfoListener(Radio76307 radio76307, AudioItem audioitem) {
        this$0 = radio76307;
        val$a = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
	    Radio76307.access$3100(this$0, val$a, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
	    // Only codes -3 and -1 store the text; other codes leave any earlier lastBadHtml in place.
	    if(i == -3 || i == -1)
	        this$0.lastBadHtml = s;
    }
}
