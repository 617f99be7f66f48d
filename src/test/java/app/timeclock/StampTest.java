/*
 * Robolectric tests that start MainActivity and press what a user would press: the tabs and the
 * back key, the big @ button that stamps in and out, the pause button and its broadcast, stamping
 * with a known location, and the menu that a long press on the @ button opens. Each step is
 * checked against the toast, the shown texts or the open shift in Data. Where a test stamps out,
 * it first moves the shift's start back a few minutes, so the stamp-out is not treated as too
 * soon.
 */
package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, stamping, breaks, location and the hold menu, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StampTest extends UiHelp {
    /**
     * One minute in milliseconds, for moving a shift's start back.
     */
    private static final long MIN = 60_000L;

    /** The header's settings icon, beside the title that the header shows first. */
    private View settingsIcon() {
        // The header row holds the title first and the icon as its second child.
        return ((LinearLayout) find("Stamp").getParent()).getChildAt(1);
    }

    @Test
    public void startShowsTheTabsAndBackClosesSettingsThenCalendarThenTab() {
        start();
        View settings = settingsIcon();
        assertTrue(((LinearLayout) settings).getChildAt(0) instanceof ImageView);
        // Stamp is shown twice, as the header's title and as the tab's label.
        assertEquals(2, all(a.getWindow().getDecorView(), "Stamp").size());   // title and tab
        find("Month"); find("Pay");
        click(find("Calendar"));
        assertEquals(View.VISIBLE, a.calendar.getVisibility());
        click(find("Month"));
        // After the Month tab is chosen, the header's title reads Month as well.
        assertEquals(2, all(a.getWindow().getDecorView(), "Month").size());
        click(settings);
        assertEquals(View.VISIBLE, a.settings.getVisibility());
        // Back closes the settings first, leaving the calendar in view beneath them.
        a.onBackPressed();
        assertEquals(View.GONE, a.settings.getVisibility());
        assertEquals(View.VISIBLE, a.calendar.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.calendar.getVisibility());
        assertEquals(2, all(a.getWindow().getDecorView(), "Month").size());
        // The third back returns to the Stamp tab and leaves the activity open, not finishing.
        a.onBackPressed();
        assertEquals(2, all(a.getWindow().getDecorView(), "Stamp").size());
        assertFalse(a.isFinishing());
    }

    @Test
    public void bigButtonStampsInAndOutAndAsksWhenTooSoon() {
        start();
        click(find("@"));
        assertTrue(toast(), toast().startsWith("Stamped in at "));
        find("At work");
        Data.Shift s = data().open();
        assertNotNull(s);
        // Moving the start back keeps the next stamp-out from being treated as too soon.
        s.start -= 3 * MIN;                                   // two minutes have passed
        click(find("@"));
        assertTrue(toast().startsWith("Stamped out at "));
        assertNull(data().open());
        find("Not at work");

        click(find("@"));
        // Stamping out right after stamping in asks first; the negative button keeps the shift
        // open and the positive one stamps out anyway.
        click(find("@"));                                     // at once: too soon, it asks
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You stamped in at "));
        button(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(data().open());
        click(find("@"));
        button(AlertDialog.BUTTON_POSITIVE);                  // leave anyway
        assertNull(data().open());
        // The first, closed shift and the one just ended.
        assertEquals(2, data().shifts.size());
    }

    @Test
    public void pauseButtonAndWidgetBroadcastToggleTheBreak() {
        start();
        click(find("@"));
        click(find("Pause"));
        assertTrue(toast().startsWith("Break started at "));
        // A break is a pair of times, start and end.
        long[] b = data().open().runningBreak();
        assertNotNull(b);
        find("On a break");
        click(find("Resume"));
        assertTrue(toast().startsWith("Break ended at "));
        // After Resume the break has an end, no earlier than its start.
        assertTrue(b[1] >= b[0] && b[1] > 0);

        // The same action that the widget's button sends.
        Intent pause = new Intent(a, PauseReceiver.class).setAction(PauseReceiver.ACTION);
        a.sendBroadcast(pause);
        idle();
        assertNotNull(data().open().runningBreak());          // the widget's button paused
        data().open().start -= 3 * MIN;
        click(find("@"));                                     // stamping out ends the break
        // The stamp-out closes the running break, so the shift ends with two breaks: the one from
        // the buttons and the one from the broadcast.
        assertEquals(2, data().shifts.get(0).breaks.size());
        // With no open shift the broadcast must leave the stored JSON exactly as it was.
        String before = data().toJson();
        a.sendBroadcast(pause);                               // nobody in: nothing changes
        idle();
        assertEquals(before, data().toJson());
    }

    @Test
    public void stampKeepsThePositionOnlyWithLocationOn() {
        // With the permission granted, GPS on and a known last position, stamping in can record
        // where it happened.
        shadowOf((Application) ctx()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(59.33);
        l.setLongitude(18.06);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        start();
        click(find("@"));
        Data.Shift s = data().open();
        assertEquals(59.33, s.sLat, 1e-9);
        assertEquals(18.06, s.sLon, 1e-9);

        // Location is turned off before stamping out, so no end position is kept.
        data().set.location = false;
        s.start -= 3 * MIN;
        click(find("@"));
        assertFalse(s.hasEndLoc());

        // The editor shows the arrival position with five decimals; tapping it opens a geo: view
        // intent with six.
        ShiftDlg.edit(a, s, null);                            // the editor shows it, on a map
        click(find(dialogView(), "📍 Arrived  59.33000, 18.06000"));
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().startsWith("geo:59.330000,18.060000"));
    }

    @Test
    public void holdMenuCalculatesSetsLunchAndNoteAndCancels() {
        // A closed shift from 00:00 to 00:30 today, stored before the app starts.
        Data.Shift early = shift(LocalDate.now(), 0, 30);
        start();
        click(find("@"));
        Data.Shift open = data().open();
        find("@").performLongClick();
        item("Today's calculation");
        String calc = texts(dialogView());
        // The calculation lists both the early shift and the open one, which runs until now…
        assertTrue(calc, calc.contains("00:00 – 00:30") && calc.contains("now…"));
        // The total of 0:30 is the early shift's 30 minutes; the open shift adds nothing here,
        // since it began only just now.
        assertTrue(calc, calc.contains("Total 0:30 (0.50 h)"));

        find("@").performLongClick();
        item("Lunch");
        item("30 min");
        assertEquals(30, open.lunch);
        find("@").performLongClick();
        item("Note");
        field(dialogView(), "What happened on this shift?").setText("  late bus ");
        button(AlertDialog.BUTTON_POSITIVE);
        // The note is stored with its surrounding spaces trimmed.
        assertEquals("late bus", open.note);

        find("@").performLongClick();
        item("Cancel the stamp");
        button(AlertDialog.BUTTON_POSITIVE);
        // Cancelling removes the open shift altogether, while the earlier closed shift stays.
        assertNull(data().open());
        assertEquals(1, data().shifts.size());
        assertTrue(data().shifts.contains(early));
    }
}
