/*
 * Tests the forgot-to-leave reminder, the stamp widget and StampActivity against the shared data
 * from UiHelp. openSince seeds an open shift relative to the real clock with a one-hour limit,
 * Reminder.update either posts the reminder or schedules an alarm, and sending that alarm runs
 * ReminderReceiver. The notification's Leave now intent, the widget and plain launches all go
 * through StampActivity, whose location prompt must survive recreation.
 */
package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The forgot-to-leave reminder, the widget and StampActivity, which the widget and the
 *  reminder's "leave now" start. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends UiHelp {
    private static final long HOUR = 3_600_000L;

    private final NotificationManager nm =
            (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);

    /** An open shift that began so long ago, with the reminder after one hour. */
    private static Data.Shift openSince(long ago) {
        Data.Shift s = new Data.Shift();
        // The start is relative to the current time, so the shift's due time is measured against
        // the real clock.
        s.start = System.currentTimeMillis() - ago;
        data().shifts.add(s);
        data().set.forgotHours = 1;
        // Location is off so StampActivity stamps without asking for a position.
        data().set.location = false;
        return s;
    }

    private StampActivity stampActivity(Intent i) {
        return Robolectric.buildActivity(StampActivity.class, i).setup().get();
    }

    @Test
    public void dueShiftIsRemindedOnceAndNotWhenOffOrPaused() {
        Data.Shift s = openSince(2 * HOUR);
        Reminder.update(ctx());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Still at work?", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
        nm.cancelAll();
        Reminder.update(ctx());
        // After the notification is cleared, a second update posts nothing, so a shift is reminded
        // once.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());   // not again for the shift

        data().shifts.remove(s);
        s = openSince(2 * HOUR);
        // With the reminder switched off, a due shift gets no notification.
        data().set.forgotOn = false;
        Reminder.update(ctx());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        data().set.forgotOn = true;
        // A running break begun half an hour ago keeps the due shift from being reminded.
        s.breaks.add(new long[]{System.currentTimeMillis() - HOUR / 2, 0});
        Reminder.update(ctx());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void alarmFiresTheReminderWhoseActionStampsOut() throws Exception {
        Data.Shift s = openSince(HOUR / 2);
        // Half an hour in, the shift is not due, so update posts nothing and only schedules the
        // alarm.
        Reminder.update(ctx());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        AlarmManager am = (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The alarm is set at the shift's start plus forgotHours, here one hour.
        assertEquals(s.start + HOUR, alarm.getTriggerAtMs());

        // Moving the start back an hour makes the shift due by the time the alarm's broadcast
        // arrives.
        s.start -= HOUR;                                         // the hour has passed
        alarm.operation.send();
        // idle lets the broadcast run on the main looper before the notification is read.
        idle();
        Notification n = shadowOf(nm).getNotification(Reminder.NOTE_ID);
        assertEquals("Leave now", n.actions[0].title.toString());

        Intent leave = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // The Leave now intent opens StampActivity, which stamps out, toasts and finishes.
        assertTrue(stampActivity(leave).isFinishing());
        assertTrue(toast().startsWith("Stamped out at "));
        assertTrue(s.end > 0);
        // A second use with no open shift only toasts, and no shift is added.
        stampActivity(leave);                                    // nobody in: it only says so
        assertEquals("You are not stamped in.", toast());
        assertEquals(1, data().shifts.size());
    }

    private static View widget() {
        return StampWidget.views(ctx()).apply(ctx(), new FrameLayout(ctx()));
    }

    private static String widgetText(View w, int id) {
        TextView t = w.findViewById(id);
        // Hidden views count as empty, so a missing pause button reads as "".
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    @Test
    public void widgetShowsOutInAndPausedAndItsActivityStamps() {
        data().set.location = false;
        View w = widget();
        assertEquals("Out", widgetText(w, R.id.w_status));
        assertEquals("", widgetText(w, R.id.w_pause));

        // With no open shift, StampActivity stamps in and finishes at once.
        StampActivity act = stampActivity(new Intent(ctx(), StampActivity.class));
        assertTrue(act.isFinishing());
        Data.Shift s = data().open();
        w = widget();
        assertEquals("In since " + Calc.clock(s.start), widgetText(w, R.id.w_status));
        assertEquals("Pause", widgetText(w, R.id.w_pause));
        // togglePause starts a break now, which the widget shows as its status.
        Stamps.togglePause(ctx(), System.currentTimeMillis());
        w = widget();
        assertEquals("Break since " + Calc.clock(s.breaks.get(0)[0]), widgetText(w, R.id.w_status));
        assertEquals("Resume", widgetText(w, R.id.w_pause));

        // Stamping again right after stamping in asks first; the positive button closes the shift.
        act = stampActivity(new Intent(ctx(), StampActivity.class));   // too soon: it asks
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You stamped in at "));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
        assertNull(data().open());
    }

    @Test
    public void rotationDuringTheLocationPromptStampsOnceAndKeepsThePosition() {
        Data.Shift s = openSince(HOUR);
        data().set.location = true;
        ActivityController<StampActivity> c = Robolectric.buildActivity(StampActivity.class,
                new Intent(ctx(), StampActivity.class)).setup();
        long end = s.end;
        assertTrue(end > 0);
        // The requested permissions are kept so the same set can be granted later.
        String[] perms = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        // Recreating while the prompt is open must not stamp again: the shift count and its end
        // stay the same.
        c.recreate();                                             // rotated while it asks
        assertEquals(1, data().shifts.size());
        assertEquals(end, s.end);

        LocationManager lm = (LocationManager) ctx().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(59.33);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        shadowOf((Application) ctx()).grantPermissions(perms);
        // Answering the permission request on the recreated activity fills the shift's end
        // position from the last known GPS fix, and the activity finishes.
        c.get().onRequestPermissionsResult(21, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(59.33, s.eLat, 1e-9);
        assertTrue(c.get().isFinishing());
    }
}
