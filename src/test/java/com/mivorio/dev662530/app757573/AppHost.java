package com.mivorio.dev662530.app757573;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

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

    /** Taps the screen's entry on the home list and returns the intent that asked to start it. */
    static Intent tapOnHome(int titleRes) {
        Menu000 home = Robolectric.setupActivity(Menu000.class);
        ListView list = (ListView) home.findViewById(R.id.list);
        int entries = 0;
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(titleRes).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                entries++;
            }
        }
        if (entries != 1) {
            throw new AssertionError(entries + " home entries titled " + home.getString(titleRes));
        }
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Serves the files of stubs/ on the address the app's data names (127.0.0.1:8765), with a
     * status page at /7.html, as the README's stand-in command does.
     */
    static HttpServer serveStubs(String statusBody) throws IOException {
        HttpServer server = null;
        // Another test run on this machine may hold the port for a while.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (java.net.BindException e) {
                if (tries == 60) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw e;
                }
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "/7.html".equals(path)
                    ? ("<html><body>" + statusBody + "</body></html>").getBytes("UTF-8")
                    : Files.readAllBytes(Paths.get("stubs", path));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
