/*
 * Runnable that shows dialog 2 for an AudioItem using only its title and description, after
 * removing dialog 3 and stopping the lookup.
 */
package net.mivorio.dev622020.app687577;

final class TrackInfoLoadedRunnable
    implements Runnable
{
    final Radio191983 radio;
    final AudioItem item;

    TrackInfoLoadedRunnable(Radio191983 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        // Cleared so tag values from an earlier track do not show in the text built below.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
