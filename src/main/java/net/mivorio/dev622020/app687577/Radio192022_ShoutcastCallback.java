/*
 * Hands ShoutcastInfoTask outcomes for one track to Radio192022, keeping some error strings in
 * lastBadHtml.
 */
package net.mivorio.dev622020.app687577;

/**
 * Forwards Shoutcast lookup results for one track to its owner.
 */
final class Radio192022_ShoutcastCallback implements ShoutcastInfoTask.TrackCallback
{
  final Radio192022 owner;
  final AudioItem track;

  Radio192022_ShoutcastCallback(Radio192022 owner, AudioItem track)
  {
    this.owner = owner;
    this.track = track;
  }

  @Override
  public final void onError(String errorDetails, int errorCode)
  {
    // Only codes -1 and -3 keep their details in lastBadHtml. All other codes are ignored.
    switch (errorCode)
    {
    // Listing default first changes nothing: -1 and -3 still reach their own case.
    default:
      break;
    case -1:
    case -3:
      this.owner.lastBadHtml = errorDetails;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo result)
  {
    // Runs after errors too, with ShoutcastInfo.empty() as the result.
    this.owner.scheduleTrackInfo(this.track, result);
  }
}
