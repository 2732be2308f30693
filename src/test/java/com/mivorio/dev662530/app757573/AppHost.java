package com.mivorio.dev662530.app757573;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, which starts and binds no service by itself: one AudioService
 * that every bind reaches, started intents delivered to their services, and a duration for every
 * media source (Robolectric's MediaPlayer decodes nothing).
 */
final class AppHost {

    static final int DURATION = 10000;

    static AudioService audio;

    private AppHost() {
    }

    static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Intent bind = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(bind));
        return app;
    }

    /** Delivers every started intent to its service, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (AudioService.class.isAssignableFrom(type)) {
                audio.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
