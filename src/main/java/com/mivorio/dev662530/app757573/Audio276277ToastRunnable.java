package com.mivorio.dev662530.app757573;

import android.widget.Toast;

final class Audio276277ToastRunnable implements Runnable {
    final Audio276277 this$0;

    Audio276277ToastRunnable(Audio276277 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
