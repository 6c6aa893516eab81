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
        Radio191983.access$5100(radio);
        Radio191983.access$5300(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio191983.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
