/*
 * Fills the track info dialog from a TrackInfo result for one audio item and shows dialog 2 after
 * removing dialog 3. Title and description come from the item. Artist, album and year come from
 * the info, or are empty strings when info is null, and the Shoutcast field is always cleared.
 * Unlike the show-dialog runnable, this calls prepareTrackInfoDialog after the fields are set.
 */
package net.mivorio.dev622020.app687577;

final class Radio192010TrackInfoListener implements TrackInfoListener
{
    final Radio192010 radio;
    final AudioItem item;

    Radio192010TrackInfoListener(Radio192010 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
