/*
 * Builds the main stamp screen as a scrolling column: status texts, a round stamp button, a pause
 * button, two shortcut buttons and a list of today's shift cards. refresh() rebuilds all of this
 * from Store.data(a); while the view is attached, a runnable calls it again every 20 seconds. A
 * tap on the round button calls a.stampTap(), and a long press opens a menu. The menu builds a
 * list of labels and a matching list of actions, and runs the action at the index the user
 * chooses. Every edit changes a Data.Shift in place and then calls a.dataChanged().
 */
package app.timeclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The main stamp screen: live running state, the big tap button, today's shifts, and the
 *  hold-menu with retroactive edits, lunch, notes and quick actions. */
final class StampScreen extends ScrollView {
  /**
   * The owning activity. It supplies the strings, the data store and the callbacks for stamping,
   * pausing and saving.
   */
  private final MainActivity a;
  private final LinearLayout col, today;
  private final TextView state, since, warn, btn, hint, todayHead, pauseBtn;
  /**
   * Calls refresh() and then posts itself again after 20 seconds. The attached check ends the
   * chain if a run was already queued when the view was detached.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!isAttachedToWindow()) return;
      refresh();
      Lib.MAIN.postDelayed(this, 20_000);
    }
  };

  StampScreen(MainActivity a) {
    super(a);
    this.a = a;
    setFillViewport(true);
    col = new LinearLayout(a);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(Ui.dp(a, 16), Ui.dp(a, 12), Ui.dp(a, 16), Ui.dp(a, 24));
    addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    state = Ui.text(a, "", 26, Ui.TEXT, true);
    state.setGravity(Gravity.CENTER);
    col.addView(state, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    since = Ui.text(a, "", 16, Ui.DIM, false);
    since.setGravity(Gravity.CENTER);
    col.addView(since, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    warn = Ui.text(a, "", 14, Ui.WARN, true);
    warn.setGravity(Gravity.CENTER);
    warn.setPadding(0, Ui.dp(a, 6), 0, 0);
    col.addView(warn, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    btn = new TextView(a);
    btn.setText("@");
    btn.setTextSize(Ui.k * 110);
    btn.setTextColor(Color.WHITE);
    btn.setGravity(Gravity.CENTER);
    btn.setIncludeFontPadding(false);
    btn.setClickable(true);
    btn.setOnClickListener(v -> {
      v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      a.stampTap();
    });
    btn.setOnLongClickListener(v -> {
      v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      menu();
      return true;
    });
    // Fixed 230dp square; paintButton's oval background turns it into a circle.
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Ui.dp(a, 230), Ui.dp(a, 230));
    bp.setMargins(0, Ui.dp(a, 20), 0, Ui.dp(a, 12));
    col.addView(btn, bp);

    pauseBtn = Ui.button(a, a.getString(R.string.btn_pause), Ui.BTN, Ui.TEXT, v -> {
      v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
      a.pauseTap();
    });
    pauseBtn.setTextSize(Ui.k * 18);
    // Same 230dp width as the round button, so the two line up in the centred column.
    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(Ui.dp(a, 230), WRAP_CONTENT);
    pp.setMargins(0, 0, 0, Ui.dp(a, 8));
    col.addView(pauseBtn, pp);

    hint = Ui.text(a, "", 15, Ui.TEXT, true);
    hint.setGravity(Gravity.CENTER);
    col.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    TextView hold = Ui.note(a, a.getString(R.string.hold_hint));
    hold.setGravity(Gravity.CENTER);
    col.addView(hold, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // Two shortcuts: add a whole shift by hand, and open the calendar overview.
    LinearLayout ways = new LinearLayout(a);
    // Passes no shift and today's date to the shift editor. The card list and the menu pass the
    // opposite: an existing shift and no date.
    ways.addView(Ui.button(a, a.getString(R.string.btn_add_time), Ui.BTN, Ui.TEXT,
      v -> ShiftDlg.edit(a, null, LocalDate.now())), Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 0, 0, 4, 0));
    ways.addView(Ui.button(a, a.getString(R.string.btn_calendar), Ui.BTN, Ui.TEXT,
      v -> a.showCalendar(true)), Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 4, 0, 0, 0));
    LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    wp.topMargin = Ui.dp(a, 14);
    col.addView(ways, wp);

    todayHead = Ui.heading(a, "");
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    hp.topMargin = Ui.dp(a, 16);
    col.addView(todayHead, hp);
    today = new LinearLayout(a);
    today.setOrientation(LinearLayout.VERTICAL);
    col.addView(today, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Removing any pending tick before posting keeps a second attach from starting a second chain
    // that refreshes twice as often.
    Lib.MAIN.removeCallbacks(tick);
    Lib.MAIN.postDelayed(tick, 20_000);
  }

  @Override protected void onDetachedFromWindow() {
    Lib.MAIN.removeCallbacks(tick);
    super.onDetachedFromWindow();
  }

  /**
   * Has three states: out (no open shift), in, and paused (the open shift has a running break).
   * Each state sets the texts, the colours and whether the pause button shows. After that, today's
   * cards and the paid total are rebuilt.
   */
  void refresh() {
    Data d = Store.data(a);
    long now = System.currentTimeMillis();
    Data.Shift open = d.open();
    LocalDate todayDate = LocalDate.now();
    if (open == null) {
      state.setText(R.string.st_out);
      state.setTextColor(Ui.TEXT);
      Data.Shift last = lastShift(d);
      // When out, shows the end date and clock time of the latest finished shift, or the "never"
      // text when no shift has finished yet.
      since.setText(last == null ? a.getString(R.string.st_never)
        : a.getString(R.string.st_last,
          Dlg.dateLabel(Calc.dayOf(last.end)) + " " + Calc.clock(last.end)));
      warn.setText("");
      warn.setVisibility(View.GONE);
      paintButton(Color.parseColor("#2F6FB5"));
      hint.setText(R.string.hint_arrive);
      pauseBtn.setVisibility(View.GONE);   // nothing to pause with nobody at work
    } else {
      // runningBreak() gives the break that has a start but no end yet. Its [0] is the break's
      // start, shown as "paused since".
      long[] run = open.runningBreak();
      boolean paused = run != null;
      state.setText(paused ? R.string.st_paused : R.string.st_in);
      state.setTextColor(paused ? Ui.WARN : Ui.GOOD);
      // Subtracts break time from time at work and floors the result at 0. For example, 250 at
      // work with 25 of breaks gives 225. If breaks ever exceed work time, 0 is shown instead of a
      // negative value.
      int counted = Math.max(0, Calc.atWork(open, now) - Calc.breakMinutes(open, now));
      since.setText(paused
        ? a.getString(R.string.st_paused_since, Calc.clock(run[0]), Calc.hm(counted))
        : a.getString(R.string.st_since,
          Dlg.dateLabel(Calc.dayOf(open.start)) + " " + Calc.clock(open.start), Calc.hm(counted)));
      boolean stale = Stamps.stale(open, now);
      // The long-shift reminder is checked only when the shift is not stale. So once a shift has
      // been open for more than 16 hours, only the "forgot to stamp out" warning shows.
      boolean longRun = !stale && Reminder.isDue(d, now);
      warn.setVisibility(stale || longRun ? View.VISIBLE : View.GONE);
      String sinceTxt = Dlg.dateLabel(Calc.dayOf(open.start)) + " " + Calc.clock(open.start);
      warn.setText(stale ? a.getString(R.string.warn_forgot, sinceTxt)
        : longRun ? a.getString(R.string.warn_long, sinceTxt, Calc.hm(counted)) : "");
      // Blue means out, amber means paused, green means at work. The same three states pick the
      // widget backgrounds.
      paintButton(Color.parseColor(paused ? "#B87A12" : "#2E9E5B"));
      hint.setText(R.string.hint_leave);
      pauseBtn.setVisibility(View.VISIBLE);
      pauseBtn.setText(paused ? R.string.btn_resume : R.string.btn_pause);
      // While paused, the pause button uses the warning colour with black text, so "resume" stands
      // out.
      Ui.pressable(pauseBtn, paused ? Ui.WARN : Ui.BTN, 20f, a);
      pauseBtn.setTextColor(paused ? Color.BLACK : Ui.TEXT);
    }

    // The cards are cleared and rebuilt on every refresh, so an open shift's running paid time
    // stays current.
    today.removeAllViews();
    List<Data.Shift> shifts = todays(d, todayDate);
    // Counts only shifts that started today. An open shift is counted up to now, together with the
    // prep setting.
    int paidNow = Calc.totalPaid(shifts, d.set.prep, now);
    todayHead.setText(a.getString(R.string.today_head, Calc.hm(paidNow)));
    if (shifts.isEmpty()) today.addView(Ui.note(a, a.getString(R.string.today_none)));
    for (Data.Shift s : shifts) today.addView(card(s, now),
      Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 4));
  }

  /** The most recently finished shift, fallback for the status line when the worker is out. */
  private static Data.Shift lastShift(Data d) {
    Data.Shift best = null;
    // Skips open shifts and keeps the one with the largest end. On equal ends, the first one found
    // wins. Returns null if no shift has finished.
    for (Data.Shift s : d.shifts) if (!s.open() && (best == null || s.end > best.end)) best = s;
    return best;
  }

  /** Shifts that started on the given day, in sorted order. */
  static List<Data.Shift> todays(Data d, LocalDate today) {
    List<Data.Shift> out = new ArrayList<>();
    // Only the start day is checked, so a night shift that began yesterday is not in today's list
    // even if it ends today.
    for (Data.Shift s : d.sorted()) if (Calc.dayOf(s.start).equals(today)) out.add(s);
    return out;
  }

  /**
   * One tappable card per shift: the time span, the paid time (green while still open), and an
   * optional line with lunch and note.
   */
  private View card(Data.Shift s, long now) {
    LinearLayout c = Ui.card(a, Ui.CARD);
    String span = Calc.clock(s.start) + " – " + (s.open() ? a.getString(R.string.now_dots) : Calc.clock(s.end));
    int paid = Calc.paid(s, Store.data(a).set.prep, now);
    LinearLayout row = new LinearLayout(a);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(Ui.text(a, span, 17, Ui.TEXT, true), Ui.lp(0, WRAP_CONTENT, 1));
    row.addView(Ui.text(a, Calc.hm(paid), 17, s.open() ? Ui.GOOD : Ui.ACCENT, true),
      Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
    c.addView(row);
    int lu = Calc.lunchOf(s, now);
    // The two spaces after the lunch text are trimmed away below when there is no note. If there
    // is neither lunch nor note, no extra line is added.
    String extra = (lu > 0 ? a.getString(R.string.card_lunch, lu) + "  " : "")
      + (s.note.isEmpty() ? "" : s.note);
    if (!extra.trim().isEmpty()) c.addView(Ui.note(a, extra.trim()));
    // Opens the shift editor on this existing shift.
    c.setOnClickListener(v -> ShiftDlg.edit(a, s, null));
    return c;
  }

  private void paintButton(int color) {
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.OVAL);
    g.setColor(color);
    // The state set {{}} matches every state, so the ripple uses the one translucent white colour.
    // A new drawable is built on every call because the fill colour changes with the state.
    btn.setBackground(new RippleDrawable(
      new ColorStateList(new int[][]{{}}, new int[]{Color.parseColor("#55FFFFFF")}), g, null));
  }

  // ---- Hold menu --------------------------------------------------------

  private void menu() {
    // names and acts are parallel lists. Each label must be added together with its action, or the
    // chosen index will run the wrong action.
    Data d = Store.data(a);
    Data.Shift open = d.open();
    long now = System.currentTimeMillis();
    List<String> names = new ArrayList<>();
    List<Runnable> acts = new ArrayList<>();
    if (open != null) {
      names.add(a.getString(open.runningBreak() != null ? R.string.btn_resume : R.string.btn_pause));
      acts.add(a::pauseTap);
      names.add(a.getString(R.string.m_arrived_at));
      // The time picker opens at the current arrival minute. The chosen minute is applied to the
      // shift's own start day.
      acts.add(() -> Dlg.pickTime(a, Calc.minuteOfDay(open.start), m -> setArrival(open, m)));
      names.add(a.getString(R.string.m_left_at));
      // The time picker opens at the current minute. leaveAt moves a time that lies in the future
      // to yesterday.
      acts.add(() -> Dlg.pickTime(a, Calc.minuteOfDay(System.currentTimeMillis()),
        m -> leaveAt(open, m)));
      names.add(a.getString(R.string.m_lunch));
      acts.add(() -> lunchFor(open));
      names.add(a.getString(R.string.m_note));
      acts.add(() -> noteFor(open));
      names.add(a.getString(R.string.m_edit));
      acts.add(() -> ShiftDlg.edit(a, open, null));
      names.add(a.getString(R.string.m_cancel_stamp));
      // After confirmation, removes the running shift entirely rather than closing it.
      acts.add(() -> Dlg.confirm(a, a.getString(R.string.cancel_stamp_q), R.string.delete, () -> {
        d.shifts.remove(open);
        a.dataChanged();
      }));
    } else {
      names.add(a.getString(R.string.m_arrived_earlier));
      // The picker opens 30 minutes before now, floored at minute 0. At 00:10 it opens at
      // midnight, because 10 − 30 would be negative.
      acts.add(() -> Dlg.pickTime(a, Math.max(0, Calc.minuteOfDay(System.currentTimeMillis()) - 30),
        this::arrivedEarlier));
      List<Data.Shift> t = todays(d, LocalDate.now());
      if (!t.isEmpty()) {
        // With nobody in, lunch and note apply to the last of today's shifts in sorted order. Both
        // are offered only when today has at least one shift.
        Data.Shift last = t.get(t.size() - 1);
        names.add(a.getString(R.string.m_lunch));
        acts.add(() -> lunchFor(last));
        names.add(a.getString(R.string.m_note));
        acts.add(() -> noteFor(last));
      }
    }
    // These three entries come last in the menu, in both states.
    names.add(a.getString(R.string.m_add));
    acts.add(() -> ShiftDlg.edit(a, null, LocalDate.now()));
    names.add(a.getString(R.string.m_today_calc));
    acts.add(this::todayCalc);
    names.add(a.getString(R.string.m_settings));
    acts.add(() -> a.showSettings(true));
    Dlg.choose(a, a.getString(R.string.menu_title), names.toArray(new CharSequence[0]),
      i -> acts.get(i).run());
  }

  /** Set the arrival time of a shift; it may not lie in the future or after the shift's end. */
  private void setArrival(Data.Shift s, int minuteOfDay) {
    // Keeps the shift's start day and only replaces the clock time. The picked time is rejected if
    // it lies in the future, or if it is not before the end of a closed shift.
    long t = Calc.at(Calc.dayOf(s.start), minuteOfDay);
    if (t > System.currentTimeMillis() || (!s.open() && t >= s.end)) {
      Toast.makeText(a, R.string.err_time, Toast.LENGTH_LONG).show();
      return;
    }
    s.start = t;
    // Marks the start as set by hand rather than stamped.
    s.sHand = true;
    a.dataChanged();
  }

  /** "I left at": close the running shift at a clock time. A time later than now is taken
   *  as yesterday's. */
  private void leaveAt(Data.Shift s, int minuteOfDay) {
    long now = System.currentTimeMillis();
    LocalDate day = LocalDate.now();
    long t = Calc.at(day, minuteOfDay);
    // Example: at 08:00, picking 23:00 gives today 23:00, which is later than now, so it becomes
    // yesterday at 23:00. That time is then rejected if it is earlier than the shift's start.
    if (t > now) t = Calc.at(day.minusDays(1), minuteOfDay);
    if (t < s.start) {
      Toast.makeText(a, R.string.err_time, Toast.LENGTH_LONG).show();
      return;
    }
    s.end = t;
    // Marks the end as set by hand. The running shift closes here, because it now has an end.
    s.eHand = true;
    a.dataChanged();
  }

  /** Retro start: open a new shift that began earlier today. */
  private void arrivedEarlier(int minuteOfDay) {
    // Uses today's date with the picked minute. The menu offers this only when no shift is open,
    // so it cannot create a second open shift.
    long t = Calc.at(LocalDate.now(), minuteOfDay);
    if (t > System.currentTimeMillis()) {
      Toast.makeText(a, R.string.err_time, Toast.LENGTH_LONG).show();
      return;
    }
    Data d = Store.data(a);
    Data.Shift s = new Data.Shift();
    s.start = t;
    s.sHand = true;
    d.shifts.add(s);
    a.dataChanged();
    Toast.makeText(a, a.getString(R.string.msg_arrived, Calc.clock(t)), Toast.LENGTH_SHORT).show();
  }

  private void lunchFor(Data.Shift s) {
    Data d = Store.data(a);
    // vals lines up index by index with items. The last choice is the lunch length from settings.
    // Choosing 0 (none) clears the lunch.
    int[] vals = new int[]{0, 15, 30, 45, 60, d.set.lunch};
    CharSequence[] items = new CharSequence[]{
      a.getString(R.string.lunch_none), a.getString(R.string.fmt_min_n, 15),
      a.getString(R.string.fmt_min_n, 30), a.getString(R.string.fmt_min_n, 45),
      a.getString(R.string.fmt_min_n, 60),
      a.getString(R.string.lunch_default, d.set.lunch)};
    Dlg.choose(a, a.getString(R.string.lunch_title), items, i -> {
      s.lunch = vals[i];
      a.dataChanged();
    });
  }

  private void noteFor(Data.Shift s) {
    FixedCursorEditText f = Dlg.field(a, a.getString(R.string.fld_note_hint), s.note, true, false);
    LinearLayout c = Dlg.column(a);
    c.addView(f);
    Dlg.builder(a).setTitle(R.string.fld_note).setView(c)
      .setPositiveButton(R.string.save, (d, w) -> {
        // The note is trimmed before it is saved. Cancel leaves the old note unchanged.
        s.note = f.getText().toString().trim();
        a.dataChanged();
      })
      .setNegativeButton(R.string.cancel, null).show();
  }

  /** The "show your calculation" view: every step for every shift today. */
  private void todayCalc() {
    Data d = Store.data(a);
    long now = System.currentTimeMillis();
    List<Data.Shift> shifts = todays(d, LocalDate.now());
    StringBuilder sb = new StringBuilder();
    if (shifts.isEmpty()) sb.append(a.getString(R.string.today_none));
    for (Data.Shift s : shifts) {
      // For each shift, lists the span and the time at work. Lunch and prep lines appear only when
      // they are above 0. Then comes paid time in both formats. For an open shift, these values
      // run up to now.
      int work = Calc.atWork(s, now);
      int prep = Calc.prepOf(s, d.set.prep);
      int paid = Calc.paid(s, d.set.prep, now);
      sb.append(Calc.clock(s.start)).append(" – ")
        .append(s.open() ? a.getString(R.string.now_dots) : Calc.clock(s.end)).append('\n');
      sb.append("   ").append(a.getString(R.string.calc_atwork, Calc.hm(work))).append('\n');
      int lu = Calc.lunchOf(s, now);
      if (lu > 0) sb.append("   ").append(a.getString(R.string.calc_lunch, Calc.hm(lu))).append('\n');
      if (prep > 0) sb.append("   ").append(a.getString(R.string.calc_prep, Calc.hm(prep))).append('\n');
      sb.append("   ").append(a.getString(R.string.calc_paid, Calc.hm(paid), Calc.dec(paid)))
        .append("\n\n");
    }
    // A total line is added only when there are at least two shifts; for a single shift it would
    // just repeat that shift's paid line.
    if (shifts.size() > 1) {
      int total = Calc.totalPaid(shifts, d.set.prep, now);
      sb.append(a.getString(R.string.calc_total, Calc.hm(total), Calc.dec(total)));
    }
    // trim() removes the blank lines left after the last shift. The text is selectable so the
    // figures can be copied.
    TextView t = Ui.text(a, sb.toString().trim(), 15, Ui.TEXT, false);
    t.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
    t.setTextIsSelectable(true);
    new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(R.string.m_today_calc)
      .setView(Dlg.scroll(a, t))
      .setPositiveButton(R.string.close, null).show();
  }
}
