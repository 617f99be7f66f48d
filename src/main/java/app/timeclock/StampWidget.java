/*
 * Builds the home-screen widget from the stored open shift. A blue-style "out" state hides the
 * pause button; "in" and "paused" states show their start time and a pause or continue button,
 * which sends a broadcast to PauseReceiver. onUpdate and updateAll both call views(), and a tap on
 * the widget's root opens StampActivity.
 */
package app.timeclock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/** Home-screen widget: shows whether the worker is in and since when, plus a pause
 *  button that toggles the break, while the status part opens the app. */
public class StampWidget extends AppWidgetProvider {

  @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
    for (int id : ids) m.updateAppWidget(id, views(c));
  }

  /** Refresh every placed instance, e.g. after the stamp changes. */
  static void updateAll(Context c) {
    // Any runtime failure is swallowed, so callers such as Stamps.toggle, which has already saved,
    // are not broken by a widget problem.
    try {
      AppWidgetManager m = AppWidgetManager.getInstance(c);
      int[] ids = m.getAppWidgetIds(new ComponentName(c, StampWidget.class));
      if (ids == null || ids.length == 0) return;
      // One RemoteViews object is built once and used for every placed instance.
      RemoteViews v = views(c);
      for (int id : ids) m.updateAppWidget(id, v);
    } catch (RuntimeException ignored) {
    }
  }

  static RemoteViews views(Context c) {
    Data.Shift open = Store.data(c).open();
    RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_stamp);
    if (open == null) {
      v.setInt(R.id.w_root, "setBackgroundResource", R.drawable.widget_bg_out);
      v.setTextViewText(R.id.w_status, c.getString(R.string.w_out));
      v.setViewVisibility(R.id.w_pause, View.GONE);
    } else {
      long[] run = open.runningBreak();
      boolean paused = run != null;
      v.setInt(R.id.w_root, "setBackgroundResource", paused ? R.drawable.widget_bg_pause : R.drawable.widget_bg_in);
      v.setTextViewText(R.id.w_status, paused
        ? c.getString(R.string.w_paused, Calc.clock(run[0]))
        : c.getString(R.string.w_in, Calc.clock(open.start)));
      v.setViewVisibility(R.id.w_pause, View.VISIBLE);
      v.setTextViewText(R.id.w_pause, c.getString(paused ? R.string.w_continue : R.string.w_pause));
      Intent p = new Intent(c, PauseReceiver.class).setAction(PauseReceiver.ACTION);
      // Request code 1 keeps this broadcast separate from the activity intent, which uses code 0.
      v.setOnClickPendingIntent(R.id.w_pause,
        PendingIntent.getBroadcast(c, 1, p, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    Intent i = new Intent(c, StampActivity.class);
    // NEW_TASK is required to start an activity from a widget. CLEAR_TASK makes the app open on a
    // fresh task.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent pi = PendingIntent.getActivity(c, 0, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    v.setOnClickPendingIntent(R.id.w_root, pi);
    return v;
  }
}
