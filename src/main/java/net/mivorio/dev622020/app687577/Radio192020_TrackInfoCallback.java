/*
 * Handles a finished track info lookup for one item on the Radio192020 screen. It removes the
 * getting-track-info dialog and calls removeHttpProxyConfigButton. It fills the trackInfo fields
 * from the item and the result, sets up the view and list button, and shows the track info dialog.
 */
package net.mivorio.dev622020.app687577;

final class Radio192020_TrackInfoCallback implements TrackInfoListener
{
    final Radio192020 radio;
    final AudioItem item;

    Radio192020_TrackInfoCallback(final Radio192020 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        radio.removeDialog(Radio192020.DIALOG_GETTING_TRACK_INFO);
        radio.removeHttpProxyConfigButton();
        radio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is assigned before setTrackInfoView is called.
        radio.setTrackInfoView();
        // Set after setTrackInfoView and before setupTrackInfoListButton and showDialog run.
        radio.showingTrackInfo = true;
        radio.setupTrackInfoListButton();
        radio.showDialog(Radio192020.DIALOG_TRACK_INFO);
    }
}
