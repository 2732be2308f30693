/*
 * When run, removes dialog 3 from the owning Audio276250 screen, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276250ToastRunnable implements Runnable
{
    final Audio276250 owner;

    Audio276250ToastRunnable(Audio276250 audio_276250)
    {
        owner = audio_276250;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
