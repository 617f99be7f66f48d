package app.timeclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs after this app's package has been replaced and hands over to
 * {@link UpdateCheck}.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null
                || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // Assigned before the handover so it is already in place when afterReplaced runs.
        UpdateCheck.SMALL_ICON = R.drawable.ic_fg;
        UpdateCheck.afterReplaced(c);
    }
}
