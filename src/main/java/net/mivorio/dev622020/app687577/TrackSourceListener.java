/*
 * ShoutcastInfoTask callback that passes received info, with its AudioItem, to the radio's
 * showTrackInfo, and on some errors stores the response in lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

final class TrackSourceListener implements net.mivorio.dev622020.app687577.ShoutcastInfoTask.TrackCallback
{
    final Radio191983 radio;
    final AudioItem item;

    TrackSourceListener(Radio191983 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    // keeps the response for error codes -1 and -3
    @Override
    public final void onError(String response, int errorCode)
    {
        // The default branch sits between the cases but matches only codes other than -1 and -3,
        // and leaves lastBadHtml unchanged.
        switch(errorCode) {
        case -1:
            radio.lastBadHtml = response;
            break;

        default:
            return;

        case -3: 
            radio.lastBadHtml = response;
            break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }
}
