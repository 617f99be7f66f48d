/*
 * Shows a full-screen scrolling list of day cards under a header with back and today buttons. The
 * adapter has a fixed BACK_DAYS + FWD_DAYS + 1 positions, each mapped to a date around base, so
 * scrolling never loads more rows. refresh() groups the stored shifts by start day into byDay,
 * which getView reads each time it rebuilds a row, so it must run after shifts change. open()
 * resets base to today, regroups and scrolls to near today.
 */
package app.timeclock;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fullscreen scrolling calendar: month headers, one card per day, edit from
 * every place.
 */
final class CalendarScreen extends LinearLayout {
    /**
     * With FWD_DAYS this gives 1100 + 120 + 1 = 1221 rows, and position 1100 is the base day.
     */
    static final int BACK_DAYS = 1100; // ~3 years back
    static final int FWD_DAYS = 120;

    private final MainActivity a;
    private final ListView list;
    private final Adapter adapter = new Adapter();
    /**
     * Set only in open(), so row dates stay fixed if the clock passes midnight, while the today
     * highlight checks LocalDate.now() each time a row is bound.
     */
    private LocalDate base = LocalDate.now();
    private Map<LocalDate, List<Data.Shift>> byDay = new HashMap<>();

    CalendarScreen(MainActivity act) {
        super(act);
        a = act;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(act, 4), Ui.dp(act, 8), Ui.dp(act, 12), Ui.dp(act, 4));
        head.addView(Ui.iconButton(act, R.drawable.ic_back_arrow, 24,
                v -> act.showCalendar(false)), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.text(act, act.getString(R.string.cal_title), 22,
                Ui.TEXT, true), Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.button(act, act.getString(R.string.cal_today), Ui.BTN,
                Ui.TEXT, v -> toToday()), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
        addView(head, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView hint = Ui.note(act, act.getString(R.string.cal_hint));
        hint.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), Ui.dp(act, 6));
        addView(hint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        list = new ListView(act);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(true);
        list.setPadding(Ui.dp(act, 12), 0, Ui.dp(act, 12), Ui.dp(act, 24));
        list.setClipToPadding(false);
        list.setAdapter(adapter);
        addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * base is reset before refresh() so the rows it rebinds use the new date, and toToday() then
     * scrolls using that mapping.
     */
    void open() {
        base = LocalDate.now();
        refresh();
        toToday();
    }

    /**
     * Position BACK_DAYS - 1 is the day before base (1099 gives base minus one day), so yesterday
     * sits at the top with today right below it.
     */
    private void toToday() {
        list.setSelectionFromTop(BACK_DAYS - 1, 0);
    }

    /**
     * Sorted input keeps each day's shifts earliest first; a shift is keyed by Calc.dayOf of its
     * start only, so it appears on one day.
     */
    void refresh() {
        Map<LocalDate, List<Data.Shift>> m = new HashMap<>();
        for (Data.Shift s : Store.data(a).sorted())
            m.computeIfAbsent(Calc.dayOf(s.start), k -> new ArrayList<>()).add(s);
        byDay = m;
        adapter.notifyDataSetChanged();
    }

    View rowView(int position) {
        return adapter.getView(position, null, this);
    }

    LocalDate base() {
        return base;
    }

    /**
     * Position BACK_DAYS gives base, 0 gives base minus 1100 days, and the last position gives
     * base plus 120 days.
     */
    static LocalDate dayAt(LocalDate base, int position) {
        return base.plusDays(position - BACK_DAYS);
    }

    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return BACK_DAYS + FWD_DAYS + 1;
        }

        @Override
        public Object getItem(int p) {
            return dayAt(base, p);
        }

        @Override
        public long getItemId(int p) {
            return p;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            LinearLayout row;
            // A recycled row is emptied and rebuilt fully, so nothing from the day it showed
            // before carries over.
            if (convert instanceof LinearLayout) row = (LinearLayout) convert;
            else row = new LinearLayout(a);
            row.removeAllViews();
            row.setOrientation(VERTICAL);
            LocalDate day = dayAt(base, position);
            Data d = Store.data(a);
            // Read once per row so the month, day and shift totals in one row all use the same
            // instant.
            long now = System.currentTimeMillis();

            // Month header on the first day of a month and on the first row
            if (day.getDayOfMonth() == 1 || position == 0) {
                YearMonth ym = YearMonth.from(day);
                // The header also appears on position 0 so the top row names its month; the total
                // covers the whole month through Calc.inMonth, not just the listed days.
                int total = Calc.totalPaid(Calc.inMonth(d, ym), d.set.prep, now);
                TextView mh = Ui.text(a, Dlg.monthLabel(ym) + " · "
                                + a.getString(R.string.cal_month_paid, Calc.hm(total)),
                        15, Ui.ACCENT, true);
                mh.setPadding(Ui.dp(a, 4), Ui.dp(a, 14), 0, Ui.dp(a, 4));
                row.addView(mh);
            }

            boolean today = day.equals(LocalDate.now());
            boolean weekend = day.getDayOfWeek() == DayOfWeek.SATURDAY
                    || day.getDayOfWeek() == DayOfWeek.SUNDAY;
            LinearLayout card = Ui.card(a,
                    today ? Color.parseColor("#1E3A5F") : Ui.CARD);
            List<Data.Shift> shifts = byDay.get(day);

            LinearLayout top = new LinearLayout(a);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView dt = Ui.text(a, Dlg.dateLabel(day), 16,
                    today ? Ui.ACCENT : weekend ? Ui.WARN : Ui.TEXT, true);
            top.addView(dt, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1));
            if (shifts != null)
                top.addView(Ui.text(a, Calc.hm(Calc.totalPaid(shifts, d.set.prep, now)),
                        16, Ui.ACCENT, true), Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
            TextView plus = Ui.button(a, "+", Ui.BTN, Ui.TEXT,
                    v -> ShiftDlg.edit(a, null, day));
            plus.setPadding(Ui.dp(a, 14), Ui.dp(a, 4), Ui.dp(a, 14), Ui.dp(a, 4));
            top.addView(plus, Ui.lpMargin(a, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 10, 0, 0, 0));
            card.addView(top);

            if (shifts != null) for (Data.Shift s : shifts) {
                int lu = Calc.lunchOf(s, now);
                int pr = Calc.prepOf(s, d.set.prep);
                // Open shifts show the now text in place of an end time; the lunch and prep parts
                // are added only when their minutes are above zero, and a non-empty note goes on
                // its own line.
                String t = Calc.clock(s.start) + " – " + (s.open() ? a.getString(R.string.now_dots) : Calc.clock(s.end))
                        + "   " + a.getString(R.string.cal_paid, Calc.hm(Calc.paid(s, d.set.prep, now)))
                        + (lu > 0 ? "  " + a.getString(R.string.card_lunch, lu) : "")
                        + (pr > 0 ? "  " + a.getString(R.string.card_prep, pr) : "")
                        + (s.note.isEmpty() ? "" : "\n" + s.note);
                TextView tv = Ui.text(a, t, 15, Ui.TEXT, false);
                tv.setPadding(0, Ui.dp(a, 8), 0, Ui.dp(a, 6));
                tv.setOnClickListener(v -> ShiftDlg.edit(a, s, null));
                Ui.pressable(tv, Color.TRANSPARENT, 8, a);
                card.addView(tv);
            }
            // Only a day without shifts opens a new-shift dialog on a card tap, checked against
            // byDay at tap time; days with shifts are edited through their lines or the plus
            // button.
            card.setOnClickListener(v -> {
                if (byDay.get(day) == null) ShiftDlg.edit(a, null, day);
            });
            row.addView(card, Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 3, 0, 3));
            return row;
        }
    }
}
