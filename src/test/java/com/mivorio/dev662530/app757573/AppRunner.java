/*
 * Runs one screen of the app in a single Robolectric test. It boots the host through AppHost and
 * opens the home list. When a screen name other than Menu000 is given, it taps the row whose entry
 * in menu_000_screens equals that name and builds the activity that the tap started. After the
 * started services have run, print walks the window's view tree and writes out what a user would
 * read. save then draws the same tree into a PNG named after the activity's simple class name.
 */
package com.mivorio.dev662530.app757573;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the app under Robolectric, its host: starts the home screen, taps the entry of the screen
 * named by -Dscreen=<class name> (the home screen itself when none is named), runs the services
 * it starts (AppHost: the host's part), prints what the
 * screen shows and saves it as target/screens/<name>.png. Run by name only:
 *   mvn -B test -Dtest=AppRunner -Dscreen=Html76922
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppRunner {

    @Test
    public void run() throws Exception {
        String screen = System.getProperty("screen", "");
        AppHost.start();
        Activity activity = Robolectric.buildActivity(Menu000.class).setup().visible().get();
        // Row positions are taken to follow the order of menu_000_screens, so a name found nowhere
        // taps nothing and the run ends below with a message.
        if (!screen.isEmpty() && !screen.equals("Menu000")) {
            String[] screens = activity.getResources().getStringArray(R.array.menu_000_screens);
            ListView list = (ListView) activity.findViewById(R.id.list);
            for (int i = 0; i < screens.length; i++) {
                if (screens[i].equals(screen)) {
                    // Every matching entry is clicked, so a name listed twice starts two
                    // activities, and only the first one is opened below.
                    list.performItemClick(null, i, i);
                }
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A tap that starts nothing, or an intent without an explicit component, ends the run
            // after printing it, and no picture is saved.
            if (started == null || started.getComponent() == null) {
                System.out.println("Tapping " + screen + " started: " + started);
                return;
            }
            // The activity is built with the very intent the tap started, so it sees the extras
            // the home list put in.
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, started).setup().visible().get();
        }
        // The services the screens started run here, before the tree is read, so whatever they
        // change shows up in the output.
        AppHost.runServices();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root, "");
        save(root, new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
    }

    private static void print(View view, String indent) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without a positive id prints with an empty id.
        String id = (view.getId() > 0) ? view.getResources().getResourceEntryName(view.getId()) : "";
        // A titled Toolbar prints its title and menu items, and its children are never visited; an
        // untitled one matches none of the branches.
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            System.out.println(indent + "title: " + ((Toolbar) view).getTitle());
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println(indent + "menu item: " + menu.getItem(i).getTitle());
            }
        } else if (view instanceof WebView) {
            System.out.println(indent + "web page: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "text " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.isClickable()) {
            System.out.println(indent + "button " + id);
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the parent's indent, so the output stays flat.
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // The bitmap takes the root's laid-out size, which setup().visible() provides; a zero size
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screens on the first save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
