package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276247ToastRunnable
    implements Runnable {

    final Audio276247 this$0;

    Audio276247ToastRunnable(Audio276247 audio) {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows the failure message.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
