/*
 * Decides when to remind the user that a shift is still open, and then either sets a wake-up alarm
 * or shows the reminder at once. update loads the stored data, gets the due time from dueAt,
 * cancels any pending alarm, and then clears the notification, shows it, or re-arms the alarm. The
 * alarm broadcasts ACTION_FIRE to ReminderReceiver. The "remindedShift" preference holds the id of
 * the shift already notified, so each open shift is shown at most once.
 */
package app.timeclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;

final class Reminder {

    static final String ACTION_FIRE = "app.timeclock.REMINDER_FIRE";
    static final String CHANNEL = "forgot_leave";
    static final String EXTRA_LEAVE_ONLY = "leaveOnly";
    static final int NOTE_ID = 7001;
    /** Toleranz: bis 30 s frueher gilt schon als fällig */
    private static final long SLACK_MS = 30000;

    private Reminder() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("timeclock", Context.MODE_PRIVATE);
    }

    static void update(Context c) {
        update(c, System.currentTimeMillis());
    }

    /** Alarm neu setzen, fällige Erinnerung sofort anzeigen (höchstens einmal pro Schicht) */
    static void update(Context c, long now) {
        try {
            Data d = Store.data(c);
            Data.Shift open = d.open();
            long due = dueAt(open, d.set, now);
            // The old alarm is cleared before anything is decided, so a shift that has since
            // closed or gone on break cannot fire a stale alarm. Only the last branch sets a new
            // one.
            cancelAlarm(c);
            if (due == 0) {
                cancelNote(c);
            } else if (due - SLACK_MS <= now) {
                // open is non-null here because dueAt returns 0 for a null shift. The id is stored
                // only when show returns true, so with notifications turned off, a later update
                // tries again.
                if (!prefs(c).getString("remindedShift", "").equals(open.id)
                        && show(c, open, now)) {
                    prefs(c).edit().putString("remindedShift", open.id).apply();
                }
            } else {
                setAlarm(c, due);
            }
        } catch (RuntimeException e) {
            // robust: eine kaputte Alarm-Rechnung darf die App nicht aufhalten
        }
    }

    /** Ob die Erinnerung zum Zeitpunkt now fällig ist */
    static boolean isDue(Data d, long now) {
        long due = dueAt(d.open(), d.set, now);
        // Unlike update, this check has no slack: the due time itself must have passed.
        return due != 0 && due <= now;
    }

    /** 0 = nicht fällig (auch während laufender Pause); sonst 'Beginn + N h' plus Pausen */
    static long dueAt(Data.Shift s, Data.Settings set, long now) {
        // Any of these cases returns 0: no open shift, the feature is off, a non-positive hour
        // limit, or a break still running.
        if (s == null || !set.forgotOn || set.forgotHours <= 0
                || s.runningBreak() != null) {
            return 0;
        }
        // The L suffixes keep both products in long arithmetic. For example, forgotHours 10 and 45
        // break minutes give 36,000,000 + 2,700,000 = 38,700,000 ms after s.start.
        long atWork = 3600000L * set.forgotHours
                + 60000L * Calc.breakMinutes(s, now);
        return s.start + atWork;
    }

    private static PendingIntent alarmIntent(Context c) {
        // The same action and request code 0 give an equal PendingIntent on every call, which lets
        // cancelAlarm cancel what setAlarm scheduled.
        Intent i = new Intent(c, ReminderReceiver.class).setAction(ACTION_FIRE);
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context c, long due) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        try {
            // setAndAllowWhileIdle can fire during Doze. If it throws SecurityException, the plain
            // set fallback may be deferred while the device is idle.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, alarmIntent(c));
        } catch (SecurityException e) {
            // notfalls einfacher Alarm
            am.set(AlarmManager.RTC_WAKEUP, due, alarmIntent(c));
        }
    }

    private static void cancelAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(alarmIntent(c));
        }
    }

    static void cancelNote(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(NOTE_ID);
        }
    }

    /** Meldet, ob die Mitteilung wirklich rauskommt (Push aus → kein Anlauf) */
    private static boolean show(Context c, Data.Shift open, long now) {
        NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Returning false here keeps update from marking the shift as reminded.
        if (nm == null || !nm.areNotificationsEnabled()) {
            return false;
        }
        // Registering a channel whose id already exists does not reset an importance the user has
        // changed.
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                c.getString(R.string.rem_channel), NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(ch);
        // Break time is subtracted from time at work, and the result is clamped so the text never
        // shows negative minutes.
        int working = Math.max(0, Calc.atWork(open, now) - Calc.breakMinutes(open, now));
        String since = Dlg.dateLabel(Calc.dayOf(open.start)) + " "
                + Calc.clock(open.start);
        // Tippen öffnet die App
        PendingIntent tap = PendingIntent.getActivity(c, 2,
                new Intent(c, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Direktaktion: StampActivity nur zum Erfassen des Gehens öffnen (EXTRA_LEAVE_ONLY)
        PendingIntent leave = PendingIntent.getActivity(c, 3,
                new Intent(c, StampActivity.class).putExtra(EXTRA_LEAVE_ONLY, true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The action opens StampActivity in a cleared task with EXTRA_LEAVE_ONLY set.
        Notification.Action act = new Notification.Action.Builder(
                Icon.createWithResource(c, R.drawable.ic_note),
                c.getString(R.string.rem_leave_now), leave).build();
        String text = c.getString(R.string.rem_text, since, Calc.hm(working));
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle(c.getString(R.string.rem_title))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setContentIntent(tap)
                .addAction(act)
                .setAutoCancel(true)
                .build();
        // The fixed NOTE_ID means a repeat replaces this notification and cancelNote can remove
        // it. Auto-cancel also dismisses it when tapped.
        nm.notify(NOTE_ID, n);
        return true;
    }
}
