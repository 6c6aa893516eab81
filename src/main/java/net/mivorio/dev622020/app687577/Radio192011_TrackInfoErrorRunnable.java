/*
 * Runnable for a failed track-info lookup. It removes the waiting dialog and reports the failure
 * as a long toast, leaving the owner's track-info fields and flag untouched.
 */
package net.mivorio.dev622020.app687577;

import android.widget.Toast;

final class Radio192011_TrackInfoErrorRunnable implements Runnable {

  final Radio192011 radio;

  Radio192011_TrackInfoErrorRunnable(final Radio192011 radio) {

    this.radio = radio;
  }

  @Override
  public final void run() {

    // Removes dialog 3 and shows a toast instead of dialog 2.
    radio.removeDialog(3);

    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
