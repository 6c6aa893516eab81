/*
 * Switches the Radio192020 screen to the track info of one AudioItem. It swaps the dialog and
 * buttons, then fills the title and description from the item and blanks the other fields. Finally
 * it marks track info as shown and opens the dialog.
 */
package net.mivorio.dev622020.app687577;

final class RefreshTrackInfoRunnable implements Runnable
{

    final Radio192020 radio;
    final AudioItem item;

    RefreshTrackInfoRunnable(final Radio192020 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.removeHttpProxyConfigButton();
        radio.setupTrackInfoListButton();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
