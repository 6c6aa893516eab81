/*
 * Listener given to Radio192016's asset and remote track-info tasks. It copies a result's artist,
 * album and year into the activity, takes the title and description from the item, and then shows
 * dialog 2.
 */
package net.mivorio.dev622020.app687577;

    final class Radio192016_TrackInfoCallback implements TrackInfoListener {
        final Radio192016 radio;
        final AudioItem item;

        Radio192016_TrackInfoCallback(Radio192016 radio, AudioItem item) {
            super();
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            radio.removeDialog(Radio192016.PROGRESS_DIALOG);

            // Ends the pending lookup: trackInfoTask and trackInfoItem become null.
            radio.turnOffWifiForStationInfoQuery();
            radio.trackInfoTitle = item.title;
            // A null result blanks artist, album and year so that values from an earlier track are
            // not shown.
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum  = trackInfo.album;
                radio.trackInfoYear	 = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum  = "";
                radio.trackInfoYear	 = "";
            }
            // Shoutcast text is only filled by handleTrackInfoResult, so this path clears it.
            radio.trackInfoShoutcast 	= "";
            radio.trackInfoDescription 	= item.description;
            // Dialog 2 opens scrolled to its top.
            radio.showMusicNote();
            radio.showingTrackInfo = true;
            // This has an empty body in Radio192016.
            radio.startTimerToHideTrackInfoDialog();
            // Every field is set before dialog 2 is shown.
            radio.showDialog(Radio192016.TRACK_INFO_DIALOG);
        }
    }
