/*
 * Drops the owner's dialog 3 and shows a long toast saying the track info could not be obtained;
 * the owner also serves as the toast's Context.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276301ToastRunnable
        implements Runnable
{
    final Audio276301 audio;

    Audio276301ToastRunnable(Audio276301 audio) {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
