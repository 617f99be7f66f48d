package app.timeclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the forgot-to-leave alarm that {@link Reminder} sets and lets it post the reminder. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !Reminder.ACTION_FIRE.equals(intent.getAction())) return;
        Reminder.update(c);
    }
}
