/*
 * Adapter that hands ShoutcastInfoTask results for one item to Radio192004. For two status codes
 * it records the reported string in lastHtml. Any stream info goes to showTrackInfo together with
 * the item given at construction.
 */
package net.mivorio.dev622020.app687577;

final class Radio192004_ShoutcastCallback
        implements ShoutcastInfoTask.TrackCallback
{
    /**
     * Both final fields are set only in the constructor. The radio field is declared at the end of
     * the class.
     */
    final AudioItem item;

    Radio192004_ShoutcastCallback(
                               final Radio192004 radio   ,
                               final AudioItem item
                          )
    {
        this.radio     = radio;
        this.item      = item;
    }

    @Override
    public final void onError(
                                    final String pageUrl,
                                    final int status
                                    )
    {
        // Only status codes -3 and -1 record the page URL in radio.lastHtml; other codes are
        // ignored.
        switch (status)
        {
        case -3:
        case -1:
            // Example: status -1 stores pageUrl in lastHtml. status 5 reaches default and changes
            // nothing.
            radio.lastHtml = pageUrl;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo scInfo)
    {
        // The item bound at construction is shown with the received stream info.
        radio.showTrackInfo(item, scInfo);
    }

    /**
     * Activity that receives the recorded string and the stream info.
     */
    final Radio192004  radio;

}
