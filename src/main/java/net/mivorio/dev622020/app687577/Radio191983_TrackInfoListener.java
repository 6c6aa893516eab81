/*
 * Receives the track info lookup result for one item on Radio191983 and shows it in
 * DIALOG_TRACK_INFO. It writes the activity's track fields directly: title and description from
 * the captured item, artist, album and year from the result, and an empty Shoutcast line. It then
 * refreshes the text, sets showingTrackInfo and prepares the dialog.
 */
package net.mivorio.dev622020.app687577;

final class Radio191983_TrackInfoListener implements TrackInfoListener
{
    final Radio191983 radio;
    final AudioItem item;

    Radio191983_TrackInfoListener(Radio191983 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The dialog 3 is removed first. All fields are set before dialog 2 is shown.
        radio.removeDialog(Radio191983.DIALOG_GETTING_TRACK_INFO);
        radio.stopTrackInfoLookup();
        radio.trackTitle = item.title;
        // When there is no track info, artist, album and year are blanked, so values from an
        // earlier track are not shown.
        if(trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        // updateTrackInfoText comes only after every field has been written for this item.
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(Radio191983.DIALOG_TRACK_INFO);
    }
}
