/*
 * Base class for the Robolectric app tests. It starts one shared stub HTTPS server on port 443
 * before the tests and stops it afterwards, and it offers helpers that drive the main looper. The
 * app's requests run on real background threads, so waitFor alternates idling the looper with real
 * sleeps until a condition holds. launch runs the splash screen until it asks for the next screen,
 * and launchMain opens that screen with the same Intent.
 */
package vn.galnodex.ntvgosmart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.BroadcasterServer;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.activity.SplashActivity;

/**
 * Runs the app in Robolectric against the stub server of stubs/, which answers for
 * go.broadcaster.example on this machine (the JVM options that the pom gives).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server serves every test class in the JVM. It stays null when this class did
     * not start the server.
     */
    private static BroadcasterServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Skips the start when an earlier test class in this JVM left the server running.
        if (server != null) {
            return;
        }
        try {
            // Both paths come from system properties that must be set; a missing property makes
            // the File constructor throw.
            server = BroadcasterServer.start(new File(System.getProperty("stub.catalogue")),
                    new File(System.getProperty("stub.keystore")), "changeit".toCharArray(), 443);
        } catch (BindException e) {
            // already serving, started from another Robolectric sandbox of this run
        }
    }

    @AfterClass
    public static void stopServer() {
        // Only the class that started the server stops it. A class that hit BindException holds
        // null and leaves the server alone.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Lets the main looper run, and the app's own threads answer, until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds. The condition is checked before each pass, so one that is
        // already true returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the queued main-looper work, then sleeps 20 ms of real time so that background
            // threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /**
     * Moves the app's clock on, running what falls due.
     */
    protected static void advance(long millis) {
        // Moves the paused looper's fake clock forward and runs the tasks due within that span;
        // real threads are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * How many of the app's parse threads, named after their activity and a time, are running.
     */
    protected static long parseThreads(String activity) {
        // A thread's name must be the activity name followed only by digits, such as
        // NewsListActivity42. The activity string is used as a regex exactly as given.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && thread.getName().matches(activity + "\\d+")).count();
    }

    /**
     * The activity that activity asked to start next, or null.
     */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the splash screen, as the launcher starts it, until the config has loaded and it asks
     * for the next screen; returns that request.
     */
    protected static Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-slot array lets the lambda store the Intent it finds.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll moves the clock forward 100 ms, so the splash screen's delayed steps fire
            // while its config loads on a background thread.
            advance(100);
            return (next[0] = nextStarted(splash)) != null;
        });
        return next[0];
    }

    /**
     * Launches the app and returns the MainActivity that the splash screen opens.
     */
    protected static MainActivity launchMain() {
        // Passing the splash screen's Intent keeps any extras it set for the main screen.
        return Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
    }
}
