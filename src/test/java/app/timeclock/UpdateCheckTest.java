package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check against a feed served on 127.0.0.1, from the settings' update button. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends UiHelp {
    /**
     * Stopped after each test, so no server outlives its test.
     */
    private HttpServer server;

    /** Serves the feed with that version; the hidden values point at it. */
    private void feed(int code, String name) throws Exception {
        byte[] body = ("{\"versionCode\":" + code + ",\"versionName\":\"" + name
                + "\",\"url\":\"http://127.0.0.1/timeclock-" + name + ".apk\"}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is then read back to build the feed's
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The feed URL names this server's port and its /feed path.
        Cfg.setForTest("http://127.0.0.1:" + server.getAddress().getPort() + "/feed", null, null,
                "example.com, 127.0.0.1", null);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Taps the settings' update button and waits for the check. */
    private String check() throws Exception {
        a.showSettings(true);
        // The button's label is the update label followed by the installed version, 1.0.
        click(find(a.settings, UpdateCheck.label(a) + " · 1.0"));
        // An empty task submitted to Lib.BG and waited on is how the test waits for the check
        // running there, and idle() then lets its result reach the main looper.
        Lib.BG.submit(() -> { }).get();
        idle();
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void newerVersionIsShownWithItsDownloadAndTheLabelSaysSo() throws Exception {
        feed(2, "2.0");
        start();
        // The feed's versionCode of 2 is above the installed 1, so the dialog offers the update.
        assertEquals("Version 2.0 is available. You have 1.0.", check());
        // The positive button opens the feed's download link.
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("http://127.0.0.1/timeclock-2.0.apk", view.getDataString());
        a.showSettings(true);
        // Once a newer version is known, the button's label says so as well.
        find(a.settings, "Version 2.0 is available · 1.0");
    }

    @Test
    public void sameVersionNoFeedAndNoServerEachSaySo() throws Exception {
        feed(1, "1.0");
        start();
        assertEquals("You have the newest version, 1.0.", check());
        // With the server stopped, the same check cannot connect.
        server.stop(0);
        assertEquals("Could not reach the update server.", check());
        // An empty feed URL means no feed is set up, and the check says so without trying.
        Cfg.setForTest("", null, null, null, null);
        assertEquals("No update feed is set up in this build.", check());
    }

    @Test
    public void startChecksOnceADayAndAfterAnUpdateItNotifies() throws Exception {
        feed(2, "2.0");
        // Starting the activity runs the automatic check, which shows the same dialog.
        start();                                                 // onStart: the automatic check
        Lib.BG.submit(() -> { }).get();
        idle();
        assertEquals("Version 2.0 is available. You have 1.0.", shadowOf(dialog()).getMessage().toString());
        AlertDialog shown = dialog();
        shown.dismiss();
        // A second start on the same day makes no check, so the latest dialog is still the
        // dismissed one.
        start();                                                 // the same day: no check
        Lib.BG.submit(() -> { }).get();
        idle();
        assertTrue(shown == dialog());

        // The installed package now reports version 2.0, code 2, as it would after the update.
        shadowOf(ctx().getPackageManager()).getInternalMutablePackageInfo("app.timeclock").versionName = "2.0";
        shadowOf(ctx().getPackageManager()).getInternalMutablePackageInfo("app.timeclock").setLongVersionCode(2);
        // The replaced-package broadcast leads to a notice that names the new version, resets the
        // update label and removes the stored update code.
        ctx().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage("app.timeclock"));
        idle();
        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(UpdateCheck.NOTE_ID);
        assertEquals(R.drawable.ic_fg, n.getSmallIcon().getResId());
        assertEquals("Updated to version 2.0.", shadowOf(n).getContentText().toString());
        assertEquals("Check for updates", UpdateCheck.label(ctx()));
        assertFalse(ctx().getSharedPreferences("update", 0).contains("code"));
    }
}
