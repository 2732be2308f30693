package com.mivorio.dev662530.app757573;

import android.app.Activity;
import android.os.SystemClock;

/**
 * App-wide foreground tracking: screens report here when they stop.
 */
final class AppLifecycle {
    /** elapsedRealtime of the last time one of the app's screens stopped, 0 if none has. */
    static long lastStopTime;

    static void onActivityStopped(Activity activity) {
        lastStopTime = SystemClock.elapsedRealtime();
    }
}
