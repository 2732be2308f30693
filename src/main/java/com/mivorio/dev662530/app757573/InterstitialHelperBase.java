package com.mivorio.dev662530.app757573;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base for ad-network interstitial helpers. It holds one pending action and runs it once around
 * showing the ad, timed by the audio state.
 */
public abstract class InterstitialHelperBase {
    /*
        This class must be implemented by other interstitial helpers
     */

    boolean enabled = true;

    static boolean audioWasPlaying;

    /**
     * The media item reported by the audio service when it paused while a state was awaited.
     */
    static AudioItem pendingItem;

    /**
     * True while waiting for a STATE_CHANGED broadcast.
     */
     static boolean awaitingState;

    /**
     * Set by show and cleared after its first run, so later lifecycle callbacks cannot run it
     * again.
     */
    private Runnable pendingAction;

    /*
        Functions implemented by the ad network helper
     */

    protected abstract boolean isAvailable();

    protected abstract int getAudioState();

    protected abstract boolean canShow(Activity activity);
    protected abstract void load();

    /*
        There are optional overrides and/or functions that run when a certain event happens
     */

    protected void onPaused() {}

    /**
     * Returns whether the given activity is in a state where an interstitial can be shown.
     */
    protected abstract boolean isActivityReady(Activity activity);

    /**
     * Displays interstitial ad.
     * Depending on getAudioState() the pending action runs before or after the attempt to show the ad.
     *
     * @return True if the ad request was successful so the interstitial will be shown.
     */
    public final boolean show(Activity activity, Runnable pendingAction) {
        // IDLE runs the action before the attempt. PLAYING, or an ad that cannot show, runs it
        // right after. PAUSED and STOPPED leave it for onActivityPaused or onActivityStopped.
        this.pendingAction = pendingAction;

        if (getAudioState() == AudioState.IDLE) {
            // Run the pending action before showing the ad.
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean canShow = canShow(activity);

        // The audio state is read again after canShow. If IDLE already ran the action, this second
        // run does nothing.
        if (!canShow || getAudioState() == AudioState.PLAYING) {
            // Run the pending action after the attempt to show the ad.
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return canShow;
    }

    private void runPendingAction() {
        // Clearing after the run makes repeated calls harmless.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
            return;
        }

    }

    /**
     * On pause the action runs for PAUSED or STOPPED. onActivityStopped runs it only for STOPPED.
     * Both always notify AdManager.
     */
    protected final void onActivityPaused() {
        if (getAudioState() == AudioState.PAUSED ||
                getAudioState() == AudioState.STOPPED){
            // Run the pending action now.
            runPendingAction();
        }

        AdManager.onInterstitialFinished();
    }

    protected final void onActivityStopped() {

        if (getAudioState() == AudioState.STOPPED) {
            // Run the pending action now.
            runPendingAction();
        }

        AdManager.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");

                // A missing STATE extra, or one that is not a PlaybackState name, is ignored.
                if (stateString == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException e) {
                    return;
                }

                switch (state) {
                    case Paused:
                        // Only the first Paused after awaitingState is set is captured. The flag
                        // is cleared, so later pauses keep pendingItem.
                        if (awaitingState) {
                            pendingItem = intent.getParcelableExtra("com.mivorio.dev662530.app757573.extra.CURRENT_ITEM");
                            awaitingState = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * An instance of the audio service receiver, set while it is registered.
     */
    private static AudioServiceReceiver stateReceiver;
    /**
     * The application context. Never use this value without checking to be sure it is non-null.
     */
    static Context appContext;

    /**
     * Registers the receiver for state changes if it is not already registered.
     */
    static void registerStateReceiver(Context context) {

        // A non-null stateReceiver marks it as registered, which prevents a second registration.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(stateReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receiver for state changes.
     */
    static void unregisterStateReceiver(Context context) {

        if (stateReceiver != null) {
            try {
                // Unregistering a receiver that this context does not hold throws. The field is
                // reset anyway, so a later register still works.
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            stateReceiver = null;

        }
    }
}
