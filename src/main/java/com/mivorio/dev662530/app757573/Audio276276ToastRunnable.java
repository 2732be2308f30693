/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276276ToastRunnable implements Runnable {
    
    Audio276276ToastRunnable(Audio276276 audio276276) {
        audio = audio276276;
    }

    @Override
    public final void run()
    {
        // removeDialog discards the dialog, so a later showDialog(3) creates it again.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio276276 audio;
}
