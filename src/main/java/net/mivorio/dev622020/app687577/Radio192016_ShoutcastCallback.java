/*
 * Callback given to ShoutcastInfoTask for one AudioItem of Radio192016. A result goes to
 * handleTrackInfoResult together with that item, and certain error codes store the returned text
 * in the activity's lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

    /**
     * Passes the Shoutcast lookup results for one item back to the activity.
     */
    final class Radio192016_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback {
        final Radio192016 radio;
        final AudioItem item;

        Radio192016_ShoutcastCallback(Radio192016 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onError(String html, int statusCode) {
            // Only codes -3 and -1 store the returned HTML in lastBadHtml. Any other code leaves
            // it unchanged.
            switch (statusCode) {
                case -3:
                case -1:
                    // Keep the returned HTML for these status codes.
                    radio.lastBadHtml	= html;
                    break;

                default:
                    break;
            }
        }

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
            // The item captured at construction is passed on, not the activity's trackInfoItem,
            // which turnOffWifiForStationInfoQuery clears.
            radio.handleTrackInfoResult(item, shoutcastInfo);
        }
    }
