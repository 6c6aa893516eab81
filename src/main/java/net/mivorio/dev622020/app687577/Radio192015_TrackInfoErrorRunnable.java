/*
 * Runnable for a failed lookup: it removes dialog 3 and shows the unable_to_get_track_info toast,
 * changing no track-info field or flag.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192015_TrackInfoErrorRunnable implements Runnable {

  final Radio192015 owner;

  Radio192015_TrackInfoErrorRunnable(Radio192015 _owner) {
    owner = _owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
