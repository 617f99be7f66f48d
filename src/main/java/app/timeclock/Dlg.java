/*
 * Static helpers that build dark-themed dialogs, format dates and months in the device locale, run
 * date and time pickers that report java.time dates and minutes of the day, and create padded
 * columns and styled text fields for dialog content.
 */
package app.timeclock;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Shared dialog helpers. */
final class Dlg {
    static AlertDialog.Builder builder(Context c) {
        return new AlertDialog.Builder(c, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    static String dateLabel(LocalDate d) {
        // The year is shown only for dates outside the current year.
        String pattern = d.getYear() == LocalDate.now().getYear()
                ? "EEE d MMM" : "EEE d MMM yyyy";
        return d.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()));
    }

    static String monthLabel(YearMonth m) {
        String s = m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()));
        // The first character is uppercased because month names in some locales come out
        // lowercase; the empty check keeps substring from failing.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    static void pickDate(Context c, LocalDate init, Consumer<LocalDate> cb) {
        // Android's date picker counts months from 0, so the month is lowered by one going in and
        // raised by one coming out.
        new DatePickerDialog(c, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                (v, y, m, d) -> cb.accept(LocalDate.of(y, m + 1, d)),
                init.getYear(), init.getMonthValue() - 1, init.getDayOfMonth()).show();
    }

    /**
     * Times travel as minutes since midnight: 570 opens the picker at 9:30 in 24-hour mode, and
     * picking 9:30 reports 570.
     */
    static void pickTime(Context c, int minuteOfDay, IntConsumer cb) {
        new TimePickerDialog(c, AlertDialog.THEME_DEVICE_DEFAULT_DARK,
                (v, h, m) -> cb.accept(h * 60 + m),
                minuteOfDay / 60, minuteOfDay % 60, true).show();
    }

    static void choose(Context c, CharSequence title, CharSequence[] items, IntConsumer cb) {
        // The callback receives the index of the tapped item; cancel closes the dialog without
        // calling it.
        builder(c).setTitle(title).setItems(items, (d, which) -> cb.accept(which))
                .setNegativeButton(R.string.cancel, null).show();
    }

    static void confirm(Context c, CharSequence message, int okLabel, Runnable yes) {
        // yes runs only on the positive button.
        builder(c).setMessage(message).setPositiveButton(okLabel, (d, w) -> yes.run())
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** Wraps a dialog's content so long content scrolls instead of being clipped. */
    static ScrollView scroll(Context c, View v) {
        ScrollView s = new ScrollView(c);
        s.addView(v);
        return s;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(Ui.dp(c, 20), Ui.dp(c, 8), Ui.dp(c, 20), Ui.dp(c, 8));
        return l;
    }

    static FixedCursorEditText field(Context c, String hint, String value, boolean multi, boolean number) {
        FixedCursorEditText e = new FixedCursorEditText(c);
        e.setHint(hint);
        e.setText(value);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.DIM);
        e.setTextSize(Ui.k * 15);
        // Numeric mode takes precedence over multi; it accepts both dot and comma so either
        // decimal separator can be typed, leaving parsing to the caller.
        if (number) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            e.setSingleLine(true);
            e.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        } else if (multi) {
            e.setSingleLine(false);
            e.setMinLines(3);
            e.setGravity(android.view.Gravity.TOP);
        } else {
            e.setSingleLine(true);
        }
        return e;
    }

    private Dlg() {
    }
}
