/*
 * Runnable that Radio192016.onPrepareDialog posts when an asset track's file cannot be opened; it
 * ends the lookup and shows dialog 2 built from the item alone.
 */
package net.mivorio.dev622020.app687577;

    /**
     * Fallback that shows only the item's title and description. Artist, album, year and Shoutcast
     * are blanked.
     */
    final class Radio192016_ShowTrackInfoRunnable implements Runnable {
        final Radio192016 radio;
        final AudioItem item;

        Radio192016_ShowTrackInfoRunnable(Radio192016 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Removed, so the next showDialog(3) creates it again.
            radio.removeDialog(Radio192016.PROGRESS_DIALOG);
            // Clears trackInfoTask and trackInfoItem, leaving nothing for a later cancel or
            // onDestroy.
            radio.turnOffWifiForStationInfoQuery();

            radio.startTimerToHideTrackInfoDialog();
            radio.trackInfoTitle 		= item.title;
            radio.trackInfoArtist 	= "";
            radio.trackInfoAlbum 		= "";
            radio.trackInfoYear 		= "";
            radio.trackInfoShoutcast 	= "";
            radio.trackInfoDescription 	= item.description;
            // Sets trackInfoScrollY to 0, so dialog 2 opens at its top.
            radio.showMusicNote();

            radio.showingTrackInfo 	= true;
            // The fields are filled before dialog 2 is shown.
            radio.showDialog(Radio192016.TRACK_INFO_DIALOG);
        }
    }
