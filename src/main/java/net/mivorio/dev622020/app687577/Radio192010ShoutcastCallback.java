/*
 * Passes the results of a Shoutcast info lookup for one audio item to the radio. Info goes to
 * showTrackInfo. For reason codes -3 and -1 the error message is stored in lastBad7Html, and every
 * other reason is ignored.
 */
package net.mivorio.dev622020.app687577;

final class Radio192010ShoutcastCallback implements ShoutcastInfoTask.TrackCallback
{
    final Radio192010 radio;
    final AudioItem item;

    Radio192010ShoutcastCallback(Radio192010 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onError(String message, int reason) 
    {
        switch (reason)
        {
        case -3:
        case -1:
            radio.lastBad7Html = message;
            break;
        }
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }
}
