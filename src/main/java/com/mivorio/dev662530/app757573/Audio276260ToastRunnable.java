/*
 * Posted when the info lookup has no item: removes the progress dialog and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276260ToastRunnable implements Runnable {
  final Audio276260 owner;

  Audio276260ToastRunnable(final Audio276260 audio276260) {
    owner = audio276260;
  }

  @Override
  public final void run() {
    // Dismiss the wait dialog (id 3)
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
