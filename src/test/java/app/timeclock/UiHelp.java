package app.timeclock;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the Robolectric tests: start the app, find views by their text, click,
 *  answer dialogs. Every test starts with empty stored data. */
abstract class UiHelp {
    MainActivity a;

    @Before
    public void fresh() {
        Store.resetForTest();
        Cfg.setForTest(null, null, null, null, null);
    }

    @After
    public void noHiddenValues() {
        Cfg.setForTest(null, null, null, null, null);
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static Data data() {
        return Store.data(ctx());
    }

    MainActivity start() {
        return a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A closed shift on that day from one minute of the day to another, stored. */
    static Data.Shift shift(LocalDate day, int from, int to) {
        Data.Shift s = new Data.Shift();
        s.start = Calc.at(day, from);
        s.end = Calc.at(day, to);
        data().shifts.add(s);
        Store.save(ctx());
        return s;
    }

    /** The shown views in tree order whose text is s. */
    static List<TextView> all(View v, String s) {
        List<TextView> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), s));
        return out;
    }

    static TextView find(View root, String s) {
        List<TextView> l = all(root, s);
        assertFalse("no view shows " + s + " in\n" + texts(root), l.isEmpty());
        return l.get(0);
    }

    TextView find(String s) {
        return find(a.getWindow().getDecorView(), s);
    }

    /** Every shown text below v, a line each. */
    static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The shown text field below v whose hint is hint. */
    static EditText field(View v, String hint) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i), hint);
                if (e != null) return e;
            }
        return null;
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** Taps the item of the latest list dialog that reads label. */
    static void item(String label) {
        AlertDialog d = dialog();
        int i = Arrays.asList(shadowOf(d).getItems()).indexOf(label);
        shadowOf(d).clickOnItem(i);
        idle();
    }

    static void button(int which) {
        click(dialog().getButton(which));
    }

    /** Sets the latest time picker and presses its OK. */
    static void time(int hour, int minute) {
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        button(AlertDialog.BUTTON_POSITIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
