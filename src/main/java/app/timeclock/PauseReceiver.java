package app.timeclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Handles the widget's pause button: toggles the pause and shows a toast,
 * or refreshes the widgets when there is nothing to toggle.
 */
public class PauseReceiver extends BroadcastReceiver {
    static final String ACTION = "app.timeclock.WIDGET_PAUSE";

    @Override public void onReceive(Context c, Intent i) {
        // Ignores a null intent or any action other than the widget's pause action.
        if (i == null || !ACTION.equals(i.getAction())) return;
        long now = System.currentTimeMillis();
        // Null means there was nothing to toggle. Otherwise the value is the new state: true means
        // now paused.
        Boolean paused = Stamps.togglePause(c, now);
        if (paused == null) {        // nothing to toggle - refresh the widgets
            StampWidget.updateAll(c);
            return;
        }
        Toast.makeText(c, c.getString(paused ? R.string.msg_paused
                        : R.string.msg_resumed, Calc.clock(now)),
                Toast.LENGTH_SHORT).show();
    }
}
