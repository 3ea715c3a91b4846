/*
 * Walks the app from SplashActivity through each activity it asks to start, building one fresh
 * Robolectric activity at a time, and show records every screen before it is left. Each turn of
 * the loop moves the scheduler clock with advance, then sleeps in real time so background threads
 * can make progress. nextStarted, from AppTest, tells which intent, if any, the current screen has
 * started. homeShown searches the view tree for a shown menu card, and show prints what
 * collectTexts gathers.
 */
package vn.galnodex.ntvgosmart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import vn.galnodex.ntvgosmart.activity.SplashActivity;

/**
 * The app's start here: Robolectric is its host, as a TV would be. It launches SplashActivity
 * against the stub server (which AppTest starts on the catalogue given by -Dstub.catalogue), lets
 * the main looper and the clock run, starts each activity that the app asks to start, and stops
 * once the Home tab shows its menu row, or after a minute. For each screen reached it prints the
 * activity's name and the texts on it, and draws it to target/screen-<activity>.png; the server
 * stops with it (AppTest).
 * Run by `mvn -Pstart test` (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws IOException {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The minute is measured in real time, not on the clock that advance moves.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            advance(100);
            sleep(20);
            Intent next = nextStarted(screen);
            // An intent with no component names no class to build, so the loop only reports it and
            // stays on the same screen.
            if (next != null && next.getComponent() == null) {
                // a system screen, such as the permission request: nothing here answers it
                System.out.println("start: " + screen.getClass().getSimpleName() + " asked the system for " + next.getAction());
            } else if (next != null) {
                // The current screen is drawn before the next one replaces it; the previous
                // activity is left as it is and is not destroyed.
                show(screen);
                // The intent is passed on so that the next activity receives its extras.
                screen = Robolectric.buildActivity(loadClass(next), next).setup().get();
            } else if (homeShown(screen.getWindow().getDecorView())) {
                // a moment more for the images that are still on their way
                for (int i = 0; i < 50; i++) {
                    advance(100);
                    sleep(20);
                }
                show(screen);
                System.out.println("start: reached the Home tab of " + screen.getClass().getSimpleName());
                return;
            }
        }
        show(screen);
        System.out.println("start: stopped after a minute at " + screen.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent) {
        try {
            // This is reached only for intents that have a component; a class that cannot be
            // loaded ends the run with an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Home tab is shown once its menu row holds cards.
     */
    private static boolean homeShown(View view) {
        // A MenuCardView's own visibility decides and its children are not searched. Because the
        // loop below keeps going past a card that is not shown, any shown card anywhere in the
        // tree gives true.
        if (view instanceof vn.galnodex.ntvgosmart.cardview.MenuCardView) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (homeShown(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void show(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("start: screen " + name + ": " + String.join(" | ", texts));
        // The bitmap takes the decor view's laid-out size, and the PNG is written into the target
        // folder, which must already exist.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: drawn to " + file.getPath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown, or has no visible area on screen, is skipped together with all
        // its children, so hidden or scrolled-off rows are not listed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            // Texts are gathered depth first in child order, and blank ones are dropped after
            // trimming.
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
