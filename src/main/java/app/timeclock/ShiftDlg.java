/*
 * Builds and runs the editor dialog for a single work shift, new or existing. edit copies the
 * shift into a ShiftState, builds the form, and wires each picker, chip and stepper to change that
 * state and then call one shared refresh runnable, which redraws the labels, visibility, break
 * rows and the computed summary. The shared data changes only through Save, which validates and
 * then overwrites the shift's fields, or through a confirmed Delete. The helpers add breaks, keep
 * the end after the start across midnight, format the summary and open stamped coordinates on a
 * map.
 */
package app.timeclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Shift editor. Start and end each take a date and a clock time,
 *  so overnight shifts work by construction.
 *  Shows the stamped locations (with a button that opens them on a map) for shifts that have them. */
final class ShiftDlg {
    private ShiftDlg() {}

    // Mutable dialog state shared by the save handler and every refresh.
    private static final class ShiftState {
        /**
         * Each moment is kept as a day plus a minute of that day, so an overnight end is simply an
         * endDay one day after startDay.
         */
        LocalDate startDay, endDay;
        /**
         * Clock times are minutes since midnight, so 480 is 08:00; lunch and prep are durations in
         * minutes.
         */
        int startMinute, endMinute, lunch, prep;
        /**
         * still marks an open shift with no end yet; usePrep means the shift follows the default
         * prep setting, which is stored as -1 on save.
         */
        boolean still, usePrep = true;
        final List<long[]> breaks = new ArrayList<>();   // [start, end or 0 while running]
    }

    /**
     * A null existing creates a new shift on preset, or today when preset is null; otherwise the
     * fields of existing are loaded into the state and written back only on Save.
     */
    static void edit(MainActivity a, Data.Shift existing, LocalDate preset) {
        Data d = Store.data(a);
        ShiftState st = new ShiftState();
        if (existing == null) {
            LocalDate day = preset != null ? preset : LocalDate.now();
            st.startDay = st.endDay = day;
            st.startMinute = 480; st.endMinute = 16 * 60;
            st.lunch = 0; st.prep = d.set.prep;
        } else {
            st.startDay = Calc.dayOf(existing.start);
            st.startMinute = Calc.minuteOfDay(existing.start);
            st.still = existing.open();
            // For an open shift the end pickers start at the start's day and time, and Save
            // refuses them until the end is moved later.
            st.endDay = st.still ? st.startDay : Calc.dayOf(existing.end);
            st.endMinute = st.still ? st.startMinute : Calc.minuteOfDay(existing.end);
            st.lunch = existing.lunch;
            // A negative stored prep means "use the default"; the stepper is then seeded with the
            // current default so switching to a custom value starts from it.
            st.usePrep = existing.prep < 0;
            st.prep = existing.prep < 0 ? d.set.prep : existing.prep;
            // Each pair is copied so that the dialog's list and arrays stay separate from the
            // stored shift's until Save.
            for (long[] b : existing.breaks) st.breaks.add(b.clone());
        }

        LinearLayout form = Dlg.column(a);

        form.addView(Ui.heading(a, a.getString(R.string.fld_arrived)));
        TextView startDate = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        TextView startTime = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        LinearLayout startRow = new LinearLayout(a);
        startRow.addView(startDate, Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 0, 0, 4, 0));
        startRow.addView(startTime, Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 4, 0, 0, 0));
        form.addView(startRow);

        // end heading and pickers, hidden together while still at work
        LinearLayout leftBox = new LinearLayout(a);
        leftBox.setOrientation(LinearLayout.VERTICAL);
        leftBox.addView(Ui.heading(a, a.getString(R.string.fld_left)));
        TextView endDate = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        TextView endTime = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        LinearLayout endRow = new LinearLayout(a);
        endRow.addView(endDate, Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 0, 0, 4, 0));
        endRow.addView(endTime, Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 4, 0, 0, 0));
        leftBox.addView(endRow);
        form.addView(leftBox);

        TextView stillChip = Ui.chip(a, a.getString(R.string.still_at_work), st.still, null);
        form.addView(stillChip, Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 8, 0, 0));

        TextView summary = Ui.text(a, "", 15, Ui.TEXT, false);

        // lunch and breaks
        final Runnable[] refresh = new Runnable[1];
        // The callback goes through refresh[0] because the runnable is only assigned further down;
        // the one-element array lets the lambdas capture it before it exists.
        Ui.Stepper lunch = new Ui.Stepper(a, a.getString(R.string.fld_lunch), st.lunch, 0, 480, 5,
                a.getString(R.string.fmt_min), () -> refresh[0].run());
        form.addView(Ui.heading(a, a.getString(R.string.fld_lunch_head)));
        form.addView(lunch);
        LinearLayout qrow = new LinearLayout(a);
        // Each quick chip captures its own q and sets the lunch stepper to that many minutes.
        for (int q : new int[]{0, 15, 30, 45, 60}) {
            qrow.addView(Ui.chip(a, String.valueOf(q), false, v -> lunch.set(q)),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 2, 0, 2, 0));
        }
        form.addView(qrow, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        form.addView(Ui.note(a, a.getString(R.string.fld_lunch_note)));

        form.addView(Ui.heading(a, a.getString(R.string.fld_breaks_head)));
        LinearLayout breaksBox = new LinearLayout(a);
        breaksBox.setOrientation(LinearLayout.VERTICAL);
        form.addView(breaksBox);
        // refresh[0] is read at click time, after it has been assigned, so the new break gets
        // redrawn.
        TextView addBreak = Ui.button(a, a.getString(R.string.break_add), Ui.BTN, Ui.TEXT,
                v -> addBreak(a, st, refresh[0]));
        form.addView(addBreak, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
        form.addView(Ui.note(a, a.getString(R.string.fld_breaks_note)));

        // prep time
        form.addView(Ui.heading(a, a.getString(R.string.fld_prep_head)));
        TextView usePrep = Ui.chip(a,
                a.getString(R.string.prep_use, d.set.prep), st.usePrep, null);
        form.addView(usePrep, Ui.lpMargin(a, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
        Ui.Stepper prep = new Ui.Stepper(a, a.getString(R.string.fld_prep), st.prep,
                0, 240, 5, a.getString(R.string.fmt_min), () -> refresh[0].run());
        form.addView(prep, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

        form.addView(Ui.heading(a, a.getString(R.string.fld_note)));
        FixedCursorEditText note = Dlg.field(a, a.getString(R.string.fld_note_hint),
                existing == null ? "" : existing.note, true, false);
        form.addView(note);

        // stamped locations
        if (existing != null && (existing.hasStartLoc() || existing.hasEndLoc())) {
            // Shown only for an existing shift that has a stamped arrival or leaving location,
            // with one button per location present.
            form.addView(Ui.heading(a, a.getString(R.string.fld_places)));
            if (existing.hasStartLoc())
                form.addView(placeButton(a, a.getString(R.string.place_arrived), existing.sLat, existing.sLon),
                        Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
            if (existing.hasEndLoc())
                form.addView(placeButton(a, a.getString(R.string.place_left), existing.eLat, existing.eLon),
                        Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 0));
        }

        form.addView(Ui.heading(a, a.getString(R.string.calc_head)));
        summary.setPadding(0, 0, 0, Ui.dp(a, 8));
        form.addView(summary);

        // Stepper values are copied into the state first so the summary uses them; prep is copied
        // only when custom, leaving st.prep at the default otherwise.
        refresh[0] = () -> {
            st.lunch = lunch.value;
            if (!st.usePrep) st.prep = prep.value;
            startDate.setText(Dlg.dateLabel(st.startDay));
            startTime.setText(Calc.clock(st.startMinute));
            endDate.setText(Dlg.dateLabel(st.endDay));
            endTime.setText(Calc.clock(st.endMinute));
            leftBox.setVisibility(st.still ? View.GONE : View.VISIBLE);
            prep.setVisibility(st.usePrep ? View.GONE : View.VISIBLE);
            Ui.pressable(stillChip, st.still ? Ui.ACCENT : Ui.BTN, 20, a);
            stillChip.setTextColor(st.still ? Color.BLACK : Ui.TEXT);
            Ui.pressable(usePrep, st.usePrep ? Ui.ACCENT : Ui.BTN, 20, a);
            usePrep.setTextColor(st.usePrep ? Color.BLACK : Ui.TEXT);
            summary.setText(summary(a, d, st));
            // Break rows are rebuilt from scratch on every refresh, so the list always matches
            // st.breaks after an add or a removal.
            breaksBox.removeAllViews();
            for (long[] b : st.breaks) {
                // An end of 0 marks a break still running, which shows only its start.
                String len = b[1] == 0
                        ? a.getString(R.string.break_running, Calc.clock(b[0]))
                        : a.getString(R.string.break_row, Calc.clock(b[0]), Calc.clock(b[1]),
                            Calc.minutes(b[0], b[1]));
                TextView line = Ui.button(a, len + "   ✕", Ui.BTN, Ui.TEXT, v -> {
                    // Arrays use identity equality, so this removes exactly this row's pair even
                    // when two breaks have equal times.
                    st.breaks.remove(b);
                    refresh[0].run();
                });
                line.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                breaksBox.addView(line, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 0));
            }
        };

        startDate.setOnClickListener(v -> Dlg.pickDate(a, st.startDay, nd -> {
            // Moving the start date drags the end date along when both were the same day or when
            // the end would fall before it. For example, start and end both on Mon, then start
            // picked as Tue, gives end Tue; an overnight end that lands on the start's day moves
            // on to the next day.
            if (st.endDay.equals(st.startDay)) st.endDay = nd;
            else if (st.endDay.isBefore(nd)) st.endDay = nd;
            // Example: start Mon 22:00 and end Mon 06:00 after the move gives an end on the next
            // day, Tue 06:00.
            if (st.endDay.equals(nd) && st.endMinute < st.startMinute) st.endDay = nd.plusDays(1);
            st.startDay = nd; refresh[0].run();
        }));
        startTime.setOnClickListener(v -> Dlg.pickTime(a, st.startMinute, mn -> {
            // After a time change the end day is re-derived so the end stays after the start
            // across midnight.
            st.startMinute = mn; fixOvernight(st); refresh[0].run();
        }));
        endDate.setOnClickListener(v -> Dlg.pickDate(a, st.endDay, nd -> {
            // A hand-picked end date is not corrected; an end at or before the start is caught by
            // the summary and by Save.
            st.endDay = nd; refresh[0].run();
        }));
        endTime.setOnClickListener(v -> Dlg.pickTime(a, st.endMinute, mn -> {
            st.endMinute = mn; fixOvernight(st); refresh[0].run();
        }));
        // Toggling only hides or shows the end pickers; the end day and minute are kept for when
        // the toggle is switched back.
        stillChip.setOnClickListener(v -> { st.still = !st.still; refresh[0].run(); });
        usePrep.setOnClickListener(v -> {
            st.usePrep = !st.usePrep;
            // Switching to a custom value resets the stepper to the current default; refresh then
            // copies it into st.prep.
            if (!st.usePrep) prep.set(d.set.prep);
            refresh[0].run();
        });
        // The first run fills the labels, which were created empty.
        refresh[0].run();

        AlertDialog.Builder b = Dlg.builder(a)
                .setTitle(existing == null ? R.string.shift_new : R.string.shift_edit)
                .setView(Dlg.scroll(a, form))
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null);
        if (existing != null) b.setNeutralButton(R.string.delete, null);
        AlertDialog dlg = b.create();
        // The dialog's buttons exist only once it is shown, so their handlers are attached here.
        dlg.setOnShowListener(x -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                long s = Calc.at(st.startDay, st.startMinute);
                // An end of 0 stores the shift as still open.
                long e = st.still ? 0 : Calc.at(st.endDay, st.endMinute);
                if (!st.still && e <= s) {
                    Toast.makeText(a, R.string.err_left_before, Toast.LENGTH_LONG).show();
                    return;
                }
                Data.Shift other = d.open();
                // Only one shift may be open at a time; the shift being edited is exempt, so an
                // already open shift can be saved while it stays open.
                if (st.still && other != null && other != existing) {
                    Toast.makeText(a, R.string.err_already_in, Toast.LENGTH_LONG).show();
                    return;
                }
                Data.Shift sh = existing != null ? existing : new Data.Shift();
                // A new shift is added to the list and flagged as entered by hand; its end is
                // flagged only when an end was given.
                if (existing == null) { d.shifts.add(sh); sh.sHand = true; sh.eHand = !st.still; }
                else {
                    // Comparing whole minutes (milliseconds divided by 60000) leaves a flag
                    // untouched when the picked time agrees to the minute with the stored one.
                    if (s / 60000 != sh.start / 60000) sh.sHand = true;
                    if (!st.still && e / 60000 != sh.end / 60000) sh.eHand = true;
                }
                sh.start = s;
                sh.end = e;
                sh.lunch = lunch.value;
                // The state's break arrays now become the stored shift's.
                sh.breaks.clear(); sh.breaks.addAll(st.breaks);
                sh.prep = st.usePrep ? -1 : prep.value;
                sh.note = note.getText().toString().trim();
                a.dataChanged();
                dlg.dismiss();
            });
            if (existing != null) {
                // Delete first asks for confirmation, naming the shift's start date and time.
                dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v ->
                        Dlg.confirm(a, a.getString(R.string.shift_delete_q,
                                Dlg.dateLabel(Calc.dayOf(existing.start)) + "  " + Calc.clock(existing.start)),
                                R.string.delete, () -> {
                                    d.shifts.remove(existing);
                                    a.dataChanged();
                                    dlg.dismiss();
                                }));
            }
        });
        dlg.show();
    }

    /** A clock time on/after {@code after} (rolls to next day past midnight). */
    private static long clockAfter(long after, int minute) {
        // Example: after is Mon 22:00 and minute is 60, so Mon 01:00 comes before after and the
        // result is Tue 01:00; a time equal to after stays on the same day.
        long t = Calc.at(Calc.dayOf(after), minute);
        if (t < after) t = Calc.at(Calc.dayOf(after).plusDays(1), minute);
        return t;
    }

    /** Picks a break's start, then its end; each rolls to the next day past midnight. */
    private static void addBreak(MainActivity a, ShiftState st, Runnable refresh) {
        // Break times are anchored to the shift start, so a break picked earlier on the clock than
        // the start lands on the following day.
        long sBase = Calc.at(st.startDay, st.startMinute);
        Dlg.pickTime(a, 12 * 60, s -> {
            long start = clockAfter(sBase, s);
            // Tell the user the second picker is for the break's end.
            Toast.makeText(a, R.string.break_pick_end, Toast.LENGTH_SHORT).show();
            // The end picker suggests 30 minutes after the start, capped at 23:59; for example, a
            // start of 1430 gives 1439.
            Dlg.pickTime(a, Math.min(1439, s + 30), e -> {
                long end = clockAfter(start, e);
                // Since clockAfter never returns a time earlier than start, this rejects only an
                // end equal to the start, such as 12:00 to 12:00.
                if (end <= start) {
                    Toast.makeText(a, R.string.err_break, Toast.LENGTH_LONG).show();
                    return;
                }
                st.breaks.add(new long[]{start, end});
                // Breaks are kept sorted by start so the rows read in time order.
                st.breaks.sort((x, y) -> Long.compare(x[0], y[0]));
                refresh.run();
            });
        });
    }

    /**
     * Rolls the end forward one day when it falls earlier than the start on the same day (start
     * 22:00, end 06:00), and back to the start day when a next-day end no longer needs it (start
     * moved to 05:00, end 06:00); ends further apart are left alone.
     */
    private static void fixOvernight(ShiftState st) {
        if (st.endDay.equals(st.startDay) && st.endMinute < st.startMinute)
            st.endDay = st.startDay.plusDays(1);
        else if (st.endDay.equals(st.startDay.plusDays(1)) && st.endMinute >= st.startMinute)
            st.endDay = st.startDay;
    }

    /**
     * Builds a throwaway Shift from the state and asks Calc for its figures, passing the current
     * time so an open shift counts up to now; an invalid end returns the error text instead.
     */
    private static String summary(MainActivity a, Data d, ShiftState st) {
        long s = Calc.at(st.startDay, st.startMinute);
        long e = st.still ? 0 : Calc.at(st.endDay, st.endMinute);
        if (!st.still && e <= s) return a.getString(R.string.err_left_before);
        Data.Shift tmp = new Data.Shift();
        tmp.start = s; tmp.end = e; tmp.lunch = st.lunch;
        tmp.breaks.addAll(st.breaks);
        tmp.prep = st.usePrep ? -1 : st.prep;
        long now = System.currentTimeMillis();
        int aw = Calc.atWork(tmp, now), paid = Calc.paid(tmp, d.set.prep, now);
        StringBuilder sb = new StringBuilder(a.getString(R.string.calc_atwork, Calc.hm(aw))).append('\n');
        int lun = Calc.lunchOf(tmp, now);
        if (lun > 0) sb.append(a.getString(R.string.calc_lunch, Calc.hm(lun))).append('\n');
        int prp = Calc.prepOf(tmp, d.set.prep);
        if (prp > 0) sb.append(a.getString(R.string.calc_prep, Calc.hm(prp))).append('\n');
        sb.append(a.getString(R.string.calc_paid, Calc.hm(paid), Calc.dec(paid)));
        // The pay line appears only when a rate is set and shows both the gross and the net
        // amount, each converted from the rate using its net flag and the tax setting.
        if (d.set.rate > 0) {
            sb.append("\n").append(a.getString(R.string.calc_pay,
                    Calc.money(Calc.pay(Calc.toGross(d.set.rate, d.set.rateNet, d.set.tax), paid), d.set.currency),
                    Calc.money(Calc.pay(Calc.toNet(d.set.rate, d.set.rateNet, d.set.tax), paid), d.set.currency)));
        }
        return sb.toString();
    }

    private static TextView placeButton(MainActivity a, String label, double lat, double lon) {
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        String text = "📍 " + label + "  " + String.format(Locale.US, "%.5f, %.5f", lat, lon);
        TextView tv = Ui.button(a, text, Ui.BTN, Ui.TEXT,
                v -> openMap(a, label, lat, lon));
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return tv;
    }

    static void openMap(MainActivity a, String label, double lat, double lon) {
        // A geo URI centred on the point, with a query that puts an encoded label on the marker.
        Uri uri = Uri.parse(String.format(Locale.US,
                "geo:%.6f,%.6f?q=%.6f,%.6f(%s)", lat, lon, lat, lon, Uri.encode(label)));
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Toast.makeText(a, R.string.no_map, Toast.LENGTH_LONG).show();
        }
    }
}
