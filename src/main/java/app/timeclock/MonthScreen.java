/*
 * Builds the month tab: the activity's month bar on top, then a scrolling column with a totals
 * card, three buttons (add, save, print) and a container of day cards. The constructor only lays
 * out views, so the texts stay empty until refresh() runs. refresh() reads the data from Store,
 * totals the shifts of the activity's current month and rebuilds every day card. The add button
 * and each shift line both open ShiftDlg: a new entry passes a null shift and a default day, while
 * an edit passes the shift and a null day.
 */
package app.timeclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The month tab: totals, day cards, add and export buttons. */
final class MonthScreen extends LinearLayout {
    /**
     * Serves both as the Context for every view and as the source of the shown month and the
     * shared month bar.
     */
    private final MainActivity a;
    private final TextView sumHours, sumPay;
    private final LinearLayout list;

    MonthScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        addView(a.monthBar(), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(col);
        // A height of 0 with weight 1 makes the scroll view take the space left below the month
        // bar, so the bar stays put while the cards scroll.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout sum = Ui.card(a, Ui.CARD);
        sumHours = Ui.text(a, "", 22, Ui.ACCENT, true);
        sumPay = Ui.text(a, "", 14, Ui.TEXT, false);
        sum.addView(sumHours);
        sum.addView(sumPay);
        col.addView(sum, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 8));

        LinearLayout btns = new LinearLayout(a);
        // defaultDay() is evaluated on each click, so it follows whatever month is shown at that
        // moment.
        btns.addView(Ui.button(a, a.getString(R.string.btn_add), Ui.BTN, Ui.TEXT,
                        v -> ShiftDlg.edit(a, null, defaultDay())),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 0, 0, 3, 0));
        btns.addView(Ui.button(a, a.getString(R.string.btn_save), Ui.BTN, Ui.TEXT, v -> saveMenu()),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 3, 0, 3, 0));
        btns.addView(Ui.button(a, a.getString(R.string.btn_print), Ui.BTN, Ui.TEXT,
                        v -> Report.print(a, a.month, System.currentTimeMillis())),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 3, 0, 0, 0));
        col.addView(btns, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 0, 8));

        list = new LinearLayout(a);
        list.setOrientation(VERTICAL);
        col.addView(list, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /** Today if it falls in the shown month, else the month's first day. */
    private LocalDate defaultDay() {
        LocalDate t = LocalDate.now();
        // When today lies in another month than the one shown, a new shift starts on day 1 of the
        // shown month instead.
        return YearMonth.from(t).equals(a.month) ? t : a.month.atDay(1);
    }

    void refresh() {
        Data d = Store.data(a);
        // One timestamp is shared by the month total and every day total, so open shifts are
        // measured to the same instant everywhere.
        long now = System.currentTimeMillis();
        List<Data.Shift> l = Calc.inMonth(d, a.month);
        int total = Calc.totalPaid(l, d.set.prep, now);
        sumHours.setText(a.getString(R.string.sum_hours,
                Calc.hm(total), Calc.dec(total), Calc.days(l)));
        Report.Money m = Report.pay(d, total);
        // Report.pay decides when no pay can be given; a null result shows the no-pay text instead
        // of gross and net.
        if (m == null) sumPay.setText(R.string.sum_no_pay);
        else sumPay.setText(a.getString(R.string.sum_pay,
                Calc.money(m.gross, d.set.currency), Calc.money(m.net, d.set.currency)));

        // The list is rebuilt from scratch each time; without clearing it, cards would pile up on
        // every refresh.
        list.removeAllViews();
        if (l.isEmpty()) {
            list.addView(Ui.note(a, a.getString(R.string.month_none)));
            return;
        }
        // LinkedHashMap keeps days in the order they first occur in l, so card order follows
        // Calc.inMonth; a shift is filed under the day of its start.
        Map<LocalDate, List<Data.Shift>> days = new LinkedHashMap<>();
        for (Data.Shift s : l) days.computeIfAbsent(Calc.dayOf(s.start), k -> new ArrayList<>()).add(s);
        for (Map.Entry<LocalDate, List<Data.Shift>> e : days.entrySet()) {
            LinearLayout c = Ui.card(a, Ui.CARD);
            int dayPaid = Calc.totalPaid(e.getValue(), d.set.prep, now);
            LinearLayout head = new LinearLayout(a);
            head.addView(Ui.text(a, Dlg.dateLabel(e.getKey()), 15, Ui.TEXT, true),
                    Ui.lp(0, WRAP_CONTENT, 1f));
            head.addView(Ui.text(a, Calc.hm(dayPaid), 15, Ui.ACCENT, true), Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0f));
            c.addView(head);
            for (Data.Shift s : e.getValue()) {
                String span = Calc.clock(s.start) + " – "
                        + (s.open() ? a.getString(R.string.now_dots) : Calc.clock(s.end));
                String extra = "";
                // Lunch and prep amounts are appended only when positive, and the pin shows when
                // either a start or an end location exists.
                int lu = Calc.lunchOf(s, now);
                if (lu > 0) extra += "  " + a.getString(R.string.card_lunch, lu);
                int pr = Calc.prepOf(s, d.set.prep);
                if (pr > 0) extra += "  " + a.getString(R.string.card_prep, pr);
                if (s.hasStartLoc() || s.hasEndLoc()) extra += "  📍";
                TextView t = Ui.text(a, span + extra + (s.note.isEmpty() ? "" : "\n" + s.note),
                        14, Ui.DIM, false);
                t.setPadding(0, Ui.dp(a, 4), 0, Ui.dp(a, 4));
                // Each listener captures its own shift; the null day tells ShiftDlg this is an
                // edit.
                t.setOnClickListener(v -> ShiftDlg.edit(a, s, null));
                c.addView(t);
            }
            list.addView(c, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
    }

    private void saveMenu() {
        // The month is captured when the menu opens, so the export uses that month even if it
        // changes before a choice is made.
        YearMonth ym = a.month;
        CharSequence[] items = {
                a.getString(R.string.save_csv_share),
                a.getString(R.string.save_html_share),
                a.getString(R.string.save_csv_dl),
                a.getString(R.string.save_html_dl)};
        Dlg.choose(a, a.getString(R.string.btn_save), items, which -> {
            long now = System.currentTimeMillis();
            String base = Report.baseName(a, ym);
            // Items 0 and 2 are CSV, and 1 and 3 are HTML; items below 2 share, and the others
            // save to Downloads.
            boolean csv = which == 0 || which == 2;
            String body = csv ? Report.csv(a, ym, now) : Report.html(a, ym, now);
            String name = base + (csv ? ".csv" : ".html");
            String mime = csv ? "text/csv" : "text/html";
            if (which < 2) {
                Report.share(a, name, mime, body);
            } else if (Report.saveToDownloads(a, name, mime, body)) {
                Toast.makeText(a, a.getString(R.string.saved_dl, name),
                        Toast.LENGTH_LONG).show();
            } else {
                Report.share(a, name, mime, body);
            }
        });
    }
}
