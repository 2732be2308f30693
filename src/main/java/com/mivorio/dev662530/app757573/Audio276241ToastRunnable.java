/*
 * When run, removes dialog 3 from the owning Audio276241 screen and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276241ToastRunnable
    implements Runnable
{
  final Audio276241 owner;

  Audio276241ToastRunnable(Audio276241 audio276241)
  {
    owner = audio276241;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Closes dialog 3 first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
