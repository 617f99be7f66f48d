/*
 * Builds the settings page as a vertical layout, with a fixed header row holding a back button and
 * title above a scrolling column. The constructor leaves that column empty, so refresh must run
 * before any setting appears. refresh reads the Data object from Store once and adds each section
 * in turn. Fields and steppers write into d.set and call dataChanged on every edit. On/off chips
 * write their flag, call dataChanged, then rebuild the list so the rows that depend on the flag
 * appear or vanish. The screen-size chips save through Store.setScreen and recreate the activity
 * instead of rebuilding.
 */
package app.timeclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.function.Consumer;

/** Settings page. Every input saves as you type; there is no Save button.
 * refresh() rebuilds the whole list whenever a chip is tapped. */
final class SettingsScreen extends LinearLayout {

    // Values stored by Store.setScreen for each screen choice; auto defers to the display.
    private static final String[] SCREENS = { "auto", "phone", "tablet" };

    private final MainActivity a;
    /**
     * The scrolling column that refresh empties and refills; the header row outside it is built
     * once and never touched again.
     */
    private final LinearLayout col;
    private boolean permNoteShown; // the denied-permission note is on screen

    SettingsScreen(MainActivity a) {
        super(a);
        this.a = a;
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 8), 0);
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed()),
                Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
        // Width 0 with weight 1 lets the title take all the space left of the back button.
        head.addView(Ui.text(a, a.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, WRAP_CONTENT, 1));
        addView(head, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        sv.addView(col);
        // Height 0 with weight 1 gives the scroll view all the height left below the header.
        addView(sv, new LayoutParams(MATCH_PARENT, 0, 1));
    }

    /**
     * Whole values print without a decimal point; others print with two decimals and Locale.US, so
     * the separator is always a dot, e.g. 15.0 gives "15" and 12.5 gives "12.50".
     */
    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(Locale.US, "%.2f", d);
    }

    /** Numeric field that saves as you type. */
    private FixedCursorEditText numberField(String hint, String value, Consumer<Double> save) {
        FixedCursorEditText f = Dlg.field(a, hint, value, false, true);
        f.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int b, int n) {}
            @Override public void onTextChanged(CharSequence c, int s, int b, int n) {}
            @Override public void afterTextChanged(Editable e) {
                // A NaN result from Calc.parse is saved as 0, so the setter's clamp always
                // receives a number. The save and the dataChanged call run after every keystroke.
                double v = Calc.parse(e.toString());
                save.accept(Double.isNaN(v) ? 0 : v);
                a.dataChanged();
            }
        });
        return f;
    }

    private FixedCursorEditText textField(String hint, String value, Consumer<String> save) {
        FixedCursorEditText f = Dlg.field(a, hint, value, false, false);
        f.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int s, int b, int n) {}
            @Override public void onTextChanged(CharSequence c, int s, int b, int n) {}
            @Override public void afterTextChanged(Editable e) {
                // Surrounding spaces are dropped before saving, so text of only spaces is stored
                // as an empty string.
                save.accept(e.toString().trim());
                a.dataChanged();
            }
        });
        return f;
    }

    /**
     * Full-width, wrap-height params with the 8 spacing used between rows. Each call returns a new
     * object, because each view needs its own params.
     */
    private LayoutParams gap() { return Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0); }

    void refresh() {
        col.removeAllViews();
        permNoteShown = false; // re-checked on every refresh
        // Every callback below captures this d and writes straight into d.set. A later refresh
        // fetches the data again.
        Data d = Store.data(a);

        col.addView(Ui.heading(a, a.getString(R.string.set_time_head)));

        col.addView(Ui.text(a, a.getString(R.string.set_prep), 15, Ui.TEXT, false));
        // The typed minutes are rounded, then clamped to 0..240, e.g. 250.4 becomes 240 and -5
        // becomes 0. The field keeps showing the text as typed, not the clamped value.
        col.addView(numberField(a.getString(R.string.fmt_min_hint), String.valueOf(d.set.prep),
                v -> d.set.prep = (int) Math.max(0, Math.min(240, Math.round(v)))), gap());
        col.addView(Ui.note(a, a.getString(R.string.set_prep_note)));

        col.addView(Ui.text(a, a.getString(R.string.set_lunch), 15, Ui.TEXT, false), gap());
        // The same rounding as the prep field, with a wider ceiling of 480 minutes.
        col.addView(numberField(a.getString(R.string.fmt_min_hint), String.valueOf(d.set.lunch),
                v -> d.set.lunch = (int) Math.max(0, Math.min(480, Math.round(v)))), gap());
        col.addView(Ui.note(a, a.getString(R.string.set_lunch_note)));

        col.addView(Ui.heading(a, a.getString(R.string.set_forgot_head)));
        col.addView(Ui.note(a, a.getString(R.string.set_forgot_note)));
        LinearLayout fo = new LinearLayout(a);
        // Tapping a chip sets the flag, then refresh replaces the whole list, including this chip
        // row, so the selected chip and the hour stepper stay in step with forgotOn.
        fo.addView(Ui.chip(a, a.getString(R.string.on), d.set.forgotOn, v -> {
            d.set.forgotOn = true; a.dataChanged(); refresh();
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        fo.addView(Ui.chip(a, a.getString(R.string.off), !d.set.forgotOn, v -> {
            d.set.forgotOn = false; a.dataChanged(); refresh();
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(fo, gap());
        if (d.set.forgotOn) {
            // The hour stepper is only shown while the reminder is on. The
            // array lets the callback read the stepper it belongs to.
            Ui.Stepper[] st = new Ui.Stepper[1];
            // The change callback reads the stepper's current value through st[0] and saves it as
            // the reminder hours.
            st[0] = new Ui.Stepper(a, a.getString(R.string.set_forgot_after),
                    d.set.forgotHours, 1, 24, 1, "%d h",
                    () -> { d.set.forgotHours = st[0].value; a.dataChanged(); });
            col.addView(st[0], gap());
            // Only shown when notifications are blocked for this app.
            permNoteShown = !notificationsAllowed();
            if (permNoteShown) {
                col.addView(Ui.note(a, a.getString(R.string.set_forgot_perm_note)), gap());
                // Opens the system notification page for this app. onWindowFocusChanged notices
                // the change when the user comes back.
                col.addView(Ui.button(a, a.getString(R.string.set_forgot_perm),
                        Ui.WARN, Color.BLACK, v -> openNotificationSettings()),
                        Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
            }
        }

        col.addView(Ui.heading(a, a.getString(R.string.set_pay_head)));
        col.addView(Ui.note(a, a.getString(R.string.set_pay_note)));
        col.addView(Ui.text(a, a.getString(R.string.set_rate), 15, Ui.TEXT, false));
        // A rate of 0 or less shows an empty field so the hint is visible. Saved rates have a
        // floor of 0 but no upper limit, e.g. -3 is stored as 0.
        col.addView(numberField(a.getString(R.string.set_rate), d.set.rate > 0 ? num(d.set.rate) : "",
                v -> d.set.rate = Math.max(0, v)), gap());

        LinearLayout kind = new LinearLayout(a);
        // The chip pair stores whether the rate is after tax. The chip for the current value is
        // drawn selected.
        kind.addView(Ui.chip(a, a.getString(R.string.pay_before_tax), !d.set.rateNet, v -> {
            d.set.rateNet = false; a.dataChanged(); refresh();
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        kind.addView(Ui.chip(a, a.getString(R.string.pay_after_tax), d.set.rateNet, v -> {
            d.set.rateNet = true; a.dataChanged(); refresh();
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(kind, gap());

        col.addView(Ui.text(a, a.getString(R.string.pay_tax), 15, Ui.TEXT, false), gap());
        // The tax value is clamped to 0..99, e.g. 120 is stored as 99. An empty field saves 0 only
        // if Calc.parse yields NaN or 0 for it.
        col.addView(numberField(a.getString(R.string.pay_tax), d.set.tax > 0 ? num(d.set.tax) : "",
                v -> d.set.tax = Math.max(0, Math.min(99, v))), gap());
        col.addView(Ui.note(a, a.getString(R.string.pay_tax_note)));

        col.addView(Ui.text(a, a.getString(R.string.set_currency), 15, Ui.TEXT, false), gap());
        // The currency is saved as trimmed free text, with no check on its form.
        col.addView(textField(a.getString(R.string.set_currency), d.set.currency, v -> d.set.currency = v), gap());

        col.addView(Ui.heading(a, a.getString(R.string.set_report_head)));
        col.addView(Ui.text(a, a.getString(R.string.set_name), 15, Ui.TEXT, false));
        // The name is saved the same way as the currency, trimmed, on every keystroke.
        col.addView(textField(a.getString(R.string.set_name), d.set.name, v -> d.set.name = v), gap());
        col.addView(Ui.note(a, a.getString(R.string.set_name_note)));

        col.addView(Ui.heading(a, a.getString(R.string.set_place_head)));
        col.addView(Ui.note(a, a.getString(R.string.set_place_note)));
        LinearLayout pl = new LinearLayout(a);
        pl.addView(Ui.chip(a, a.getString(R.string.on), d.set.location, v -> {
            d.set.location = true; a.dataChanged(); refresh();
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 3, 0));
        pl.addView(Ui.chip(a, a.getString(R.string.off), !d.set.location, v -> {
            d.set.location = false; a.dataChanged(); refresh();
        }), Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 3, 0, 0, 0));
        col.addView(pl, gap());
        // Location is on but not granted: show a note and a button to ask for it.
        if (d.set.location && !Locator.allowed(a)) {
            col.addView(Ui.note(a, a.getString(R.string.set_place_perm_note)), gap());
            // Asks for both the fine and coarse location permissions in one request. The answer
            // reaches the activity's permission callback under request code 22.
            col.addView(Ui.button(a, a.getString(R.string.set_place_perm),
                    Ui.WARN, Color.BLACK, v -> a.requestPermissions(new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION }, 22)),
                    Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 6, 0, 0));
        }

        col.addView(Ui.heading(a, a.getString(R.string.set_widget_head)));
        col.addView(Ui.note(a, a.getString(R.string.set_widget_note)));
        col.addView(Ui.button(a, a.getString(R.string.set_widget_add), Ui.BTN, Ui.TEXT, v -> {
            AppWidgetManager m = AppWidgetManager.getInstance(a);
            // When the launcher cannot pin widgets, a long toast is shown instead of the pin
            // request.
            if (m.isRequestPinAppWidgetSupported()) {
                m.requestPinAppWidget(new ComponentName(a, StampWidget.class), null, null);
            } else {
                Toast.makeText(a, R.string.set_widget_manual, Toast.LENGTH_LONG).show();
            }
        }), gap());

        col.addView(Ui.heading(a, a.getString(R.string.screen_title)));
        col.addView(Ui.note(a, a.getString(R.string.screen_note)));
        int[] sLabels = { R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet };
        LinearLayout sc = new LinearLayout(a);
        // SCREENS and sLabels are matched by index, so an added label needs a value at the same
        // index. The first chip has no left margin and the last has no right margin; the middle
        // chip gets 3 on each side.
        for (int i = 0; i < sLabels.length; i++) {
            final String m = SCREENS[i];
            // The chip for the stored screen choice is drawn selected. A tap saves the choice and
            // recreates the activity rather than only rebuilding this list.
            sc.addView(Ui.chip(a, a.getString(sLabels[i]),
                    Store.screen(a).equals(m), v -> { Store.setScreen(a, m); a.recreate(); }),
                    Ui.lpMargin(a, 0, WRAP_CONTENT, 1, i == 0 ? 0 : 3, 0, i == sLabels.length - 1 ? 0 : 3, 0));
        }
        col.addView(sc, gap());

        col.addView(Ui.heading(a, a.getString(R.string.set_update_title)));
        col.addView(Ui.note(a, a.getString(R.string.set_update_note)));
        // The label is read once per refresh, so it only changes when the list is rebuilt.
        col.addView(Ui.button(a, UpdateCheck.label(a) + " · " + UpdateCheck.versionLine(a),
                Ui.BTN, Ui.TEXT,
                v -> UpdateCheck.status(a)), gap());

        col.addView(Ui.heading(a, a.getString(R.string.help_title)));
        LinearLayout hb = new LinearLayout(a);
        // Three buttons share the row with equal weight. The 4 margins keep a gap only between
        // neighbours.
        hb.addView(Ui.button(a, a.getString(R.string.help), Ui.BTN, Ui.TEXT, v -> helpDialog()),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 0, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                v -> License.show(a)),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 4, 0));
        hb.addView(Ui.button(a, a.getString(R.string.about), Ui.BTN, Ui.TEXT,
                v -> About.show(a, "@", a.getString(R.string.app_name), UpdateCheck.versionLine(a),
                        a.getString(R.string.about_tagline))),
                Ui.lpMargin(a, 0, WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, gap());
    }

    /** Whether the phone will show a notification from this app. */
    private boolean notificationsAllowed() {
        NotificationManager nm = (NotificationManager) a.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // A missing NotificationManager counts as allowed, so in that case the permission note and
        // button are not shown.
        return nm == null || nm.areNotificationsEnabled();
    }

    /** Opens the system notification settings for this app. */
    private void openNotificationSettings() {
        // The intent names this app's package through EXTRA_APP_PACKAGE. Any RuntimeException
        // while starting it, such as no activity to handle it, is caught.
        try {
            a.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
        } catch (RuntimeException ignored) {
            // The note text is reused as a toast so the user still learns why reminders may not
            // appear.
            Toast.makeText(a, R.string.set_forgot_perm_note, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Once notifications are allowed, refresh sets permNoteShown back to false. Later focus
        // changes then skip the rebuild until the note shows again.
        super.onWindowFocusChanged(hasFocus);
        // A change made in system settings is noticed when focus comes back;
        // only redraw while the note is shown and this screen is visible.
        if (hasFocus && permNoteShown && getVisibility() == VISIBLE
                && notificationsAllowed()) refresh();
    }

    /** Redraws the list after a permission request was answered. */
    void permissionAnswered() { if (getVisibility() == VISIBLE) refresh(); }

    /** True once any requested permission was granted. */
    static boolean granted(int[] res) {
        // Returns on the first granted entry. An empty result array returns false.
        for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    private void helpDialog() {
        TextView t = Ui.text(a, a.getString(R.string.help_text), 14, Ui.TEXT, false);
        // The padding keeps the help text off the dialog edges, and the scroll view lets long text
        // fit on small screens.
        t.setPadding(Ui.dp(a, 20), Ui.dp(a, 12), Ui.dp(a, 20), Ui.dp(a, 12));
        t.setTextIsSelectable(true);
        ScrollView s = new ScrollView(a);
        s.addView(t);
        // The close button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle(R.string.help).setView(s).setPositiveButton(R.string.close, null).show();
    }
}
