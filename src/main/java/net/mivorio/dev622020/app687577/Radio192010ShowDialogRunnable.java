/*
 * Runnable that clears and shows the track info dialog for one audio item. Only the title and
 * description are filled; artist, album, year and the Shoutcast field are blanked. Dialog 3 is
 * removed before dialog 2 is shown.
 */
package net.mivorio.dev622020.app687577;

final class Radio192010ShowDialogRunnable implements Runnable
{
    final Radio192010 radio;
    final AudioItem item;

    Radio192010ShowDialogRunnable(Radio192010 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.resetTrackInfo();
        
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
