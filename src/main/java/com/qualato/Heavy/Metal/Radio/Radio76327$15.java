/*
 * Passes stream info for the captured item to Radio76327.access$3100, and keeps the response HTML
 * in radio.lastBadHtml when the status code is -3 or -1; other codes are ignored.
 */
package com.qualato.Heavy.Metal.Radio;

final class Radio76327$15 implements StreamInfoTask.Listener {
   final Radio76327 radio;
   final AudioItem item;
 
   Radio76327$15(Radio76327 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
 
   @Override
   public final void onStreamInfo(StreamInfo info) {
      Radio76327.access$3100(radio, item, info);
   }
 
   @Override
   public final void onResponse(String html, int statusCode) {
      if(statusCode == -3 || statusCode == -1) {
         radio.lastBadHtml = html;
      }
 
   }
}
