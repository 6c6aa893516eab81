/*
 * Forwards a Shoutcast lookup's outcome for one captured item to Radio191985. onShoutcastInfo
 * passes the info through unchanged, and onError can change nothing except lastStatusHtml.
 */
package net.mivorio.dev622020.app687577;

/**
 * Receives stream-info results for one item on behalf of the activity.
 */
final class Radio191985_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
   final Radio191985 activity;
   final AudioItem item;

   Radio191985_ShoutcastCallback(Radio191985 audioactivity, AudioItem audioitem) {
      this.activity = audioactivity;
      this.item = audioitem;
   }

   @Override
   public final void onError(String htmlStatus, int error) {

      // Only codes -3 and -1 keep the HTML status on the activity; other codes are ignored.
      switch(error) {
      case -3:
      case -1:
         this.activity.lastStatusHtml = htmlStatus;
         break;
      default:
         break;
      }
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo shoutcaststatus) {
      // The item is the one given to the constructor; it is not read from the activity at call
      // time.
      this.activity.showTrackInfo(this.item, shoutcaststatus);
   }
}
