/*
 * Failure path of the Radio192022 track info lookup: dialog 3 closes and a long toast reports it,
 * with no trackInfo field changed.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192022_TrackInfoFailedRunnable
  implements Runnable
{
  final Radio192022 owner;

  Radio192022_TrackInfoFailedRunnable(Radio192022 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
