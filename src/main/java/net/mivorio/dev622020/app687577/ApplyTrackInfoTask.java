/*
 * Runnable that swaps dialog 3 for dialog 2 on the radio, after resetting its info state and
 * filling the info fields from one AudioItem, then marks info as shown.
 */
package net.mivorio.dev622020.app687577;

final class ApplyTrackInfoTask
        implements Runnable
{
    final AudioItem item;

    ApplyTrackInfoTask(
                              Radio192004 radio,
                              AudioItem item
                        )
    {
        this.radio     = radio;
        this.item      = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.resetInfoState();

        radio.updateInfoButtons();

        radio.infoTitle = item.title;
        // Only the title and description come from the item; the other fields are set to empty
        // strings so no earlier values stay.
        radio.infoArtist = radio.infoAlbum = radio.infoYear = radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.refreshInfoViews();
        radio.showingInfo       = true;

        radio.showDialog(2);
    }

    final Radio192004  radio;

}
