/*
 * Receives a ShoutcastInfoTask outcome for one item and hands it to Radio192020. A status opens
 * the track info dialog through showTrackInfoDialog, and some error strings go to lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class Radio192020_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback
{

    final Radio192020 radio;
    final AudioItem   item;

    Radio192020_ShoutcastCallback(final Radio192020 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String message, final int errCode)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        switch (errCode)
        {
            case -3:
            case -1:
                // ShoutcastInfoTask passes the requested stream address as this string.
                radio.lastBadHtml = message;
                break;
        }
    }

    /**
     * Also called after each error, with ShoutcastInfo.empty() as the status.
     */
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo trackInfo)
    {
        // Passes along the item this callback was created for.
        radio.showTrackInfoDialog(item, trackInfo);
    }
}
