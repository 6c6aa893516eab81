/*
 * Receives a track info lookup result for one item and shows it in Radio192004's track info
 * dialog. The fields used are infoTitle through infoDescription. After the views are refreshed it
 * sets showingInfo and updates the buttons, and only then shows the dialog.
 */
package net.mivorio.dev622020.app687577;

final class Radio192004_TrackInfoCallback
        implements TrackInfoListener
{
    final AudioItem item;

    Radio192004_TrackInfoCallback(
                            final Radio192004 radio   ,
                            final AudioItem item
                         )
    {
        this.radio     = radio;
        this.item      = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(Radio192004.DIALOG_PROGRESS);

        // State is reset right after the progress dialog is removed and before any info field is
        // written.
        radio.resetInfoState();

        // Title and description always come from the item. A null info blanks artist, album and
        // year.
        radio.infoTitle = item.title;
        if (info != null)
        {
            radio.infoArtist = info.artist;
            radio.infoAlbum = info.album;
            radio.infoYear = info.year;
        }
        else
            radio.infoArtist = radio.infoAlbum = radio.infoYear = "";

        // This path never has Shoutcast text, so it is blanked for both results.
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        // Refreshed after all six info fields hold this item's values. Example: a null info
        // refreshes with the item's title and description and three empty strings.
        radio.refreshInfoViews();
        // Set before updateInfoButtons() so the buttons reflect the shown state.
        radio.showingInfo       = true;
        radio.updateInfoButtons();
        // Shown last, after the views and buttons have been updated.
        radio.showDialog(Radio192004.DIALOG_TRACK_INFO);
    }

    final Radio192004  radio;

}
