/*
 * Shows the pay tab in two parts: a card with the expected pay for the month's paid time at the
 * saved rate, and a calculator for working back from an amount actually received. The calculator
 * takes the amount, an after-tax or before-tax choice set by two chips, and a tax percentage, and
 * derives before-tax and after-tax hourly rates. refresh() and compute() both reload the data from
 * Store and total the month with the current time, so each result reflects the latest shifts. The
 * "use" button writes the derived rate, the net flag and the tax into the settings and calls
 * a.dataChanged(). gotNet and taxTouched are the state shared by the chips, the text watchers and
 * refresh().
 */
package app.timeclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The pay tab. The expected pay comes from the month's hours and the set
 * rate; the tax conversion is a live calculator (net ↔ before-tax).
 */
final class PayScreen extends LinearLayout {
    private final MainActivity a;
    private final TextView expected, result;
    private final FixedCursorEditText amount, tax;
    private final TextView chipNet, chipGross;
    /**
     * Starts true to match chipNet, which is created selected while chipGross is not.
     */
    private boolean gotNet = true;   // the entered amount is after tax
    /**
     * Becomes true once the user edits the tax field while it has focus; from then on refresh()
     * stops overwriting it with the saved tax, and nothing in this class clears it again.
     */
    private boolean taxTouched;

    PayScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(VERTICAL);
        addView(a.monthBar(), new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ScrollView sv = new ScrollView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(VERTICAL);
        col.setPadding(Ui.dp(a, 16), Ui.dp(a, 4), Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(col);
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));

        col.addView(Ui.heading(a, a.getString(R.string.pay_expected_head)));
        LinearLayout box = Ui.card(a, Ui.CARD);
        expected = Ui.text(a, "", 15, Ui.TEXT, false);
        box.addView(expected);
        col.addView(box, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 4, 0, 4));
        col.addView(Ui.button(a, a.getString(R.string.pay_set), Ui.BTN, Ui.TEXT,
                v -> a.showSettings(true)), Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

        col.addView(Ui.heading(a, a.getString(R.string.pay_back_head)));
        col.addView(Ui.note(a, a.getString(R.string.pay_back_note)));

        col.addView(Ui.text(a, a.getString(R.string.pay_amount), 15, Ui.TEXT, false),
                Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        amount = Dlg.field(a, a.getString(R.string.pay_amount), "", false, true);
        col.addView(amount, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));

        LinearLayout chips = new LinearLayout(a);
        // Each chip sets gotNet, repaints both chips and recalculates, so the result follows the
        // choice immediately.
        chipNet = Ui.chip(a, a.getString(R.string.pay_after_tax), true, v -> {
            gotNet = true; recolor(); compute();
        });
        chipGross = Ui.chip(a, a.getString(R.string.pay_before_tax), false, v -> {
            gotNet = false; recolor(); compute();
        });
        chips.addView(chipNet, Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 0, 0, 3, 0));
        chips.addView(chipGross, Ui.lpMargin(a, 0, WRAP_CONTENT, 1f, 3, 0, 0, 0));
        col.addView(chips, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));

        col.addView(Ui.text(a, a.getString(R.string.pay_tax), 15, Ui.TEXT, false),
                Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        tax = Dlg.field(a, a.getString(R.string.pay_tax), "", false, true);
        col.addView(tax, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
        col.addView(Ui.note(a, a.getString(R.string.pay_tax_note)));

        LinearLayout rb = Ui.card(a, Ui.CARD);
        result = Ui.text(a, "", 15, Ui.TEXT, false);
        rb.addView(result);
        col.addView(rb, Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 10, 0, 4));
        col.addView(Ui.button(a, a.getString(R.string.pay_use), Ui.BTN, Ui.TEXT,
                v -> useAsRate()), Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));

        // Every edit of the amount recalculates the result live.
        amount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(Editable s) { compute(); }
        });
        tax.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            public void onTextChanged(CharSequence s, int x, int y, int z) {}
            public void afterTextChanged(Editable s) {
                // setText from refresh() runs only while the field is unfocused, so the focus
                // check keeps programmatic fills from counting as a user edit.
                if (tax.hasFocus()) taxTouched = true;
                compute();
            }
        });
    }

    private void recolor() {
        // The selected chip gets the ACCENT background with black text, and the other gets BTN
        // with the normal text colour.
        Ui.pressable(chipNet, gotNet ? Ui.ACCENT : Ui.BTN, 20, a);
        chipNet.setTextColor(gotNet ? Color.BLACK : Ui.TEXT);
        Ui.pressable(chipGross, gotNet ? Ui.BTN : Ui.ACCENT, 20, a);
        chipGross.setTextColor(gotNet ? Ui.TEXT : Color.BLACK);
    }

    private double taxNow() {
        double t = Calc.parse(tax.getText().toString());
        // NaN is tested first because Math.max and Math.min would pass it through; otherwise the
        // value is clamped so that 150 becomes 99 and -5 becomes 0.
        return Double.isNaN(t) ? 0 : Math.max(0, Math.min(99, t));
    }

    void refresh() {
        Data d = Store.data(a);
        int total = Calc.totalPaid(Calc.inMonth(d, a.month), d.set.prep,
                System.currentTimeMillis());
        // A saved tax of 0 leaves the field empty rather than showing "0".
        if (!taxTouched && !tax.hasFocus())
            tax.setText(d.set.tax == 0 ? "" : trim(d.set.tax));
        StringBuilder sb = new StringBuilder(a.getString(R.string.pay_hours,
                Calc.hm(total), Calc.dec(total)));
        // Without a positive rate, only the hours and a no-rate note are shown.
        if (d.set.rate <= 0) {
            sb.append("\n").append(a.getString(R.string.pay_no_rate));
        } else {
            // The saved rate is converted both ways, using rateNet to tell which side it already
            // is on and the saved tax for the conversion.
            double gross = Calc.toGross(d.set.rate, d.set.rateNet, d.set.tax);
            double net = Calc.toNet(d.set.rate, d.set.rateNet, d.set.tax);
            sb.append("\n").append(a.getString(d.set.rateNet
                    ? R.string.pay_rate_net : R.string.pay_rate_gross,
                    Calc.money(d.set.rate, d.set.currency)));
            sb.append("\n\n").append(a.getString(R.string.pay_before,
                    Calc.money(Calc.pay(gross, total), d.set.currency)));
            sb.append("\n").append(a.getString(R.string.pay_after,
                    Calc.money(Calc.pay(net, total), d.set.currency)));
            if (d.set.tax > 0) {
                sb.append("\n").append(a.getString(R.string.pay_tax_line, trim(d.set.tax)));
            }
        }
        expected.setText(sb.toString());
        // Chip colours and the calculator are refreshed too, since the month or the saved tax may
        // have changed.
        recolor();
        compute();
    }

    private static String trim(double v) {
        // Whole values print without decimals, e.g. 30.0 gives "30"; others get one decimal in the
        // default locale, e.g. 32.5 gives "32.5" or "32,5".
        return v == Math.rint(v) ? String.valueOf((long) v)
                : String.format(Locale.getDefault(), "%.1f", v);
    }

    private void compute() {
        Data d = Store.data(a);
        int total = Calc.totalPaid(Calc.inMonth(d, a.month), d.set.prep,
                System.currentTimeMillis());
        double got = Calc.parse(amount.getText().toString());
        // The amount is checked before the hours, so an empty or non-positive amount always shows
        // the prompt, even when the month has no time.
        if (Double.isNaN(got) || got <= 0) {
            result.setText(a.getString(R.string.pay_type_amount));
            return;
        }
        if (total <= 0) {
            result.setText(a.getString(R.string.pay_no_hours));
            return;
        }
        // Uses the tax typed in the field, not the saved one, so the calculator can try other
        // rates without changing settings.
        double t = taxNow();
        double gross = Calc.toGross(got, gotNet, t);
        double net = Calc.toNet(got, gotNet, t);
        String cur = d.set.currency;
        StringBuilder sb = new StringBuilder();
        sb.append(a.getString(R.string.pay_hours, Calc.hm(total), Calc.dec(total)))
                .append("\n\n");
        sb.append(a.getString(R.string.pay_per_before,
                Calc.money(Calc.perHour(gross, total), cur))).append('\n');
        sb.append(a.getString(R.string.pay_per_after,
                Calc.money(Calc.perHour(net, total), cur)));
        // The gross and net totals are added only when a positive tax is entered.
        if (t > 0) {
            sb.append("\n\n").append(a.getString(R.string.pay_totals,
                    Calc.money(gross, cur), Calc.money(net, cur)));
        }
        result.setText(sb.toString());
    }

    private void useAsRate() {
        Data d = Store.data(a);
        int total = Calc.totalPaid(Calc.inMonth(d, a.month), d.set.prep,
                System.currentTimeMillis());
        double got = Calc.parse(amount.getText().toString());
        if (Double.isNaN(got) || got <= 0 || total <= 0) {
            Toast.makeText(a, R.string.pay_need_amount, Toast.LENGTH_LONG).show();
            return;
        }
        // The per-hour figure is rounded to two decimals, e.g. 123.456 becomes 12345.6, then
        // 12346, then 123.46; it is stored on the side gotNet names, with no conversion.
        d.set.rate = Math.round(Calc.perHour(got, total) * 100.0) / 100.0;
        d.set.rateNet = gotNet;
        d.set.tax = taxNow();
        // Settings are changed in place on the loaded Data, and the activity is then told that the
        // data changed.
        a.dataChanged();
        Toast.makeText(a, a.getString(R.string.pay_used,
                Calc.money(d.set.rate, d.set.currency)), Toast.LENGTH_LONG).show();
    }
}
