/*
 * Robolectric tests for MainActivity's start-up update check, run against a local com.sun
 * HttpServer that listens on the port and path of BuildConfig.UPDATE_URL. serve() starts that
 * server, and each request reads the shared volatile manifest and delayNanos fields, so a test can
 * change either one after serve(). Each test then expects one of two outcomes: an update dialog
 * appears, or an intent opens WEB_APP. await() polls the main looper until that result shows up,
 * and stop() shuts the server after every test.
 */
package np.com.ankitgupta.shop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The APK lives under the update URL, so the manifest's url passes fetch's host check; the
     * last test swaps in another host to make it fail.
     */
    private static final String APK = BuildConfig.UPDATE_URL + "billwise/app.apk";
    private static final String WEB_APP = "https://billwise.example/";

    private HttpServer server;
    /**
     * Volatile because the handler runs on the server's thread and reads both fields on each
     * request; delayNanos starts at 0, which means no delay.
     */
    private volatile String manifest;
    private volatile long delayNanos;

    /**
     * Tests treat versionCode 4 as newer than the installed app and 3 as not newer.
     */
    private void serve(int versionCode) throws Exception {
        manifest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.0.3\",\"url\":\"" + APK
                + "\",\"notes\":\"Faster bills\"}";
        URI base = URI.create(BuildConfig.UPDATE_URL);
        // The port is taken from the update URL, so that URL must name an explicit port.
        server = HttpServer.create(new InetSocketAddress(base.getPort()), 0);
        server.createContext(base.getPath() + "billwise/latest.json", exchange -> {
            // Holds back the response to mimic a slow server.
            LockSupport.parkNanos(delayNanos);
            byte[] body = manifest.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // The server is null in tests that never call serve().
        if (server != null) server.stop(0);
    }

    /**
     * Runs pending main-looper tasks, then sleeps 50 ms, for up to 100 rounds (about 5 s), so
     * results posted from background threads get handled; returns null on timeout.
     */
    private static <T> T await(Supplier<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(50);
        }
        return null;
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWebAppAfterCheckWithNoUpdateServer() throws Exception {
        // With no server running, the check fails to connect, and the web app must still open.
        assertEquals(WEB_APP, await(shadowOf(start())::getNextStartedActivity).getDataString());
    }

    @Test
    public void rotatedWhileCheckingOrOfferingOffersAgainAndLaterOpensWebAppOnce() throws Exception {
        serve(4);
        // A 1 s delay keeps the check in flight across the recreate() calls.
        delayNanos = 1_000_000_000L;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().recreate();
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        // The dialog's base context must be the recreated activity, not the one destroyed.
        assertEquals(controller.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
        // Clearing the latest dialog makes the next await find only a dialog shown after the
        // coming recreate.
        ShadowAlertDialog.reset();
        controller.recreate();
        await(ShadowAlertDialog::getLatestAlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(WEB_APP, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Once the web app has opened, recreating and waiting 4 s must start nothing further.
        controller.recreate();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsOfferedAndUpdateDownloadsIt() throws Exception {
        serve(4);
        MainActivity activity = start();
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        // The manifest's notes follow the message after a blank line.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\n\nFaster bills"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(APK, intent.getDataString());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
        // Choosing update must not also open the web app.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void versionNotNewerOpensWebApp() throws Exception {
        serve(3);
        assertEquals(WEB_APP, await(shadowOf(start())::getNextStartedActivity).getDataString());
    }

    @Test
    public void checkSlowerThanDelayOpensWebAppAndOffersNothing() throws Exception {
        serve(4);
        delayNanos = 2_000_000_000L;
        // Only onCreate runs; 3.5 s of looper time passes while the 2 s response is still pending.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(WEB_APP, shadowOf(activity).getNextStartedActivity().getDataString());
        // A real 3 s wait lets the late response arrive; idling then must show no dialog.
        Thread.sleep(3000);
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fetchRefusesOtherHostsBadJsonAndMissingManifests() throws Exception {
        serve(4);
        manifest = manifest.replace(BuildConfig.UPDATE_URL, "https://elsewhere.example/");
        assertNull(UpdateChecker.fetch(BuildConfig.UPDATE_URL, "billwise"));
        manifest = "not json";
        assertNull(UpdateChecker.fetch(BuildConfig.UPDATE_URL, "billwise"));
        // No context exists for the "missing" path, so the server does not serve a manifest there.
        assertNull(UpdateChecker.fetch(BuildConfig.UPDATE_URL, "missing"));
    }
}
