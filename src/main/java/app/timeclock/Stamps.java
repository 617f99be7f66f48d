package app.timeclock;

import android.content.Context;

import java.io.Serializable;

/** The stamp-in / stamp-out rule set, shared by the app's big button and the home-screen
 *  widget. A toggle within 2 minutes of the arrival counts as too soon, and a shift open for
 *  more than 16 hours is shown as forgotten. */
final class Stamps {
  static final long TOO_SOON_MS = 2 * 60_000L;
  static final long STALE_MS = 16L * 3_600_000L;

  private Stamps() {}

  static boolean tooSoon(Data.Shift open, long now) {
    // With no open shift nothing is ever too soon.
    return open != null && now - open.start < TOO_SOON_MS;
  }

  /** True when the open shift is so old that it reads as a forgotten shift. */
  static boolean stale(Data.Shift open, long now) {
    // Strictly more than 16 hours: a shift open exactly 16 hours is not stale yet.
    return open != null && now - open.start > STALE_MS;
  }

  /** What happened to the stamp, for the confirmation text. shiftId finds the shift again
   *  when a location arrives later. Serializable, so StampActivity can keep it across a
   *  recreation. */
  static final class Result implements Serializable {
    boolean arrived;
    long at;
    String shiftId;
  }

  /** Toggle arrival/leave at "now". Saves and refreshes the widget before returning. */
  static Result toggle(Context c, long now) {
    Data d = Store.data(c);
    Data.Shift open = d.open();
    Result r = new Result();
    r.at = now;
    if (open == null) {
      open = new Data.Shift();
      open.start = now;
      open.lunch = 0;
      d.shifts.add(open);
      r.arrived = true;
      r.shiftId = open.id;
    } else {
      // Clamped so a clock set back after stamping in cannot produce an end before the start.
      open.end = Math.max(now, open.start);
      long[] run = open.runningBreak();      // stamping out ends a running break too
      // Clamped the same way, so the break never ends before it began.
      if (run != null) run[1] = Math.max(now, run[0]);
      r.arrived = false;
      r.shiftId = open.id;
    }
    // The data is saved before the widget refresh, so the widget shows the new state.
    Store.save(c);
    StampWidget.updateAll(c);
    return r;
  }

  /** Start or end a break on the open shift at "now". Returns null when nobody is in,
   *  otherwise whether a break is now running. */
  static Boolean togglePause(Context c, long now) {
    Data d = Store.data(c);
    Data.Shift open = d.open();
    if (open == null) return null;
    long[] run = open.runningBreak();
    Boolean paused;
    if (run == null) {
      // The break start is clamped to the shift start. The end slot starts at 0 and is set when
      // the break is ended.
      open.breaks.add(new long[]{Math.max(now, open.start), 0});
      paused = true;
    } else {
      run[1] = Math.max(now, run[0]);
      paused = false;
    }
    Store.save(c);
    StampWidget.updateAll(c);
    return paused;
  }

  /** Store a fetched location ({lat, lon} or null) on the stamp's shift, looked up again
   *  by id. */
  static void attachLocation(Context c, Result r, double[] latLon) {
    if (latLon == null) return;
    // The shift is looked up again by id because it may have been edited or deleted while the
    // location was being fetched. A missing shift is silently skipped.
    Data.Shift s = Store.data(c).byId(r.shiftId);
    if (s == null) return;
    if (r.arrived) {
      s.sLat = latLon[0];
      s.sLon = latLon[1];
    } else {
      s.eLat = latLon[0];
      s.eLon = latLon[1];
    }
    Store.save(c);
  }

  /** When location is switched on in settings and permitted, fetch the current position and
   *  attach it to the stamp just recorded; then run the continuation. */
  static void locate(Context c, Result r, Runnable done) {
    // On both paths, done runs after the location step. With location off or not permitted, it
    // runs right away.
    if (Store.data(c).set.location && Locator.allowed(c)) {
      Locator.fetch(c, ll -> {
        attachLocation(c, r, ll);
        if (done != null) done.run();
      });
      return;
    }
    if (done != null) done.run();
  }

  /** The confirmation text for a finished stamp. */
  static String message(Context c, Result r) {
    return c.getString(r.arrived ? R.string.msg_arrived : R.string.msg_left, Calc.clock(r.at));
  }
}
