/*
 * Robolectric tests that start MainActivity through the UiHelp steps and drive the pay tab, the
 * calendar and the settings screen by tapping views found by their shown text. Each test checks
 * what the screen then shows, the toasts and dialogs, and the values kept in Data. Shifts and
 * settings that a test needs are stored before start(), so the freshly built activity shows them.
 */
package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.YearMonth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pay tab, the calendar and the settings, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends UiHelp {

    /** 10:30 paid this month at a rate of 100 before a tax of 25 %. */
    private void month() {
        YearMonth m = YearMonth.now();
        // 8:00 to 16:00 is 8:00 long, and the 30 min lunch leaves 7:30 paid; with the 3:00 of the
        // next line the month comes to 10:30, or 10.5 h.
        shift(m.atDay(1), 8 * 60, 16 * 60).lunch = 30;
        shift(m.atDay(2), 9 * 60, 12 * 60);
        // At a rate of 100, 10.5 h gives 1050.00 before tax, and the 25 % tax of the next line
        // takes that to 787.50 after tax.
        data().set.rate = 100;
        data().set.tax = 25;
        // shift() saved before the rate and tax were set, so this save stores those settings too.
        Store.save(ctx());
    }

    @Test
    public void payTabShowsExpectedPayAndTurnsAnAmountIntoARate() {
        month();
        start();
        click(find("Pay"));
        View root = a.getWindow().getDecorView();
        String shown = texts(root);
        assertTrue(shown, shown.contains("Before tax 1050.00\nAfter tax 787.50\nTax 25 percent"));
        find("Type an amount.");
        // With the amount field still empty, the button only shows a toast and leaves the saved
        // rate at 100.
        click(find("Use as my rate"));
        assertEquals("Type an amount for a month with hours first.", toast());
        assertEquals(100, data().set.rate, 1e-9);

        // The comma is read as a decimal point: 787.5 after tax at 25 % is 1050 before tax, and
        // 1050 / 10.5 h gives 100.00 an hour, or 75.00 after tax.
        field(root, "Amount").setText("787,5");                 // after tax, at the saved 25 %
        shown = texts(root);
        assertTrue(shown, shown.contains("An hour before tax 100.00\nAn hour after tax 75.00"));
        // Read as before tax, the same 787.5 gives 787.5 / 10.5 = 75.00 an hour, and 75 × 0.75 =
        // 56.25 after tax.
        click(find("Before tax"));
        assertTrue(texts(root).contains("An hour before tax 75.00\nAn hour after tax 56.25"));
        click(find("After tax"));
        // With After tax chosen, the stored rate is the 75.00 after-tax hourly figure, marked by
        // rateNet, and the tax stays at 25.
        click(find("Use as my rate"));
        assertEquals("Rate set to 75.00 an hour", toast());
        assertEquals(75, data().set.rate, 1e-9);
        assertTrue(data().set.rateNet);
        assertEquals(25, data().set.tax, 1e-9);
    }

    @Test
    public void calendarOpensOnTodayShowsTheDayAndAddsOnAnotherDay() {
        LocalDate today = LocalDate.now();
        shift(today, 8 * 60, 16 * 60).lunch = 30;
        start();
        click(find("Calendar"));
        // The calendar's third child is its list of days.
        ListView list = (ListView) a.calendar.getChildAt(2);
        // Today's row sits at BACK_DAYS, and the list opens with the day before it as the first
        // visible row.
        assertEquals(CalendarScreen.BACK_DAYS - 1, list.getFirstVisiblePosition());
        // Scrolling to the top first lets the next tap show that Today brings the list back.
        list.setSelection(0);
        idle();
        click(find(a.calendar, "Today"));                       // jumps back
        assertEquals(CalendarScreen.BACK_DAYS - 1, list.getFirstVisiblePosition());
        String row = texts(a.calendar.rowView(CalendarScreen.BACK_DAYS));
        // Today's row shows the date, the paid time of 7:30 (8:00 less the 30 min lunch), a +
        // button and the shift line.
        assertTrue(row, row.startsWith(Dlg.dateLabel(today) + "\n7:30\n+\n08:00 – 16:00   paid 7:30  lunch 30 min"));
        assertTrue(texts(a.calendar.rowView(0)).contains(" · "));   // the first row's month header

        LocalDate next = today.plusDays(1);
        click(find(a.calendar.rowView(CalendarScreen.BACK_DAYS + 1), "+"));
        assertEquals(2, all(dialogView(), Dlg.dateLabel(next)).size());
        button(AlertDialog.BUTTON_POSITIVE);
        // The added shift starts at 8:00 on the next day and sorts after today's shift.
        assertEquals(Calc.at(next, 8 * 60), data().sorted().get(1).start);
    }

    @Test
    public void settingsStoreWhatIsTypedAndChosenAndOpenHelpTermsAbout() {
        start();
        // A long press on the big button opens the menu that holds Settings.
        find("@").performLongClick();
        item("Settings");
        View s = a.settings;
        // The comma is read as a decimal point, so 150,5 is stored as 150.5.
        field(s, "Hourly rate").setText("150,5");
        field(s, "Tax in percent").setText("30");
        field(s, "Currency").setText("kr");
        field(s, "Your name").setText(" Ann Lee ");
        // The first Off switch is the reminder; turning it off hides its Remind after row.
        click(all(s, "Off").get(0));                             // the reminder
        assertFalse(texts(s).contains("Remind after"));
        click(all(s, "Off").get(1));                             // location
        // Data is dropped from memory here, so the values below are the ones the settings screen
        // stored as they were typed and chosen.
        Store.resetForTest();
        Data.Settings set = data().set;
        assertEquals(150.5, set.rate, 1e-9);
        assertEquals(30, set.tax, 1e-9);
        assertEquals("kr", set.currency);
        // The name is stored with its surrounding spaces trimmed.
        assertEquals("Ann Lee", set.name);
        assertFalse(set.forgotOn);
        assertFalse(set.location);

        // The first Help in the tree is the heading's text, so the second one is the button.
        click(all(s, "Help").get(1));                            // the button under the heading
        assertTrue(texts(dialogView()).contains("Tap the big button when you arrive"));
        click(find(s, "Terms"));
        String terms = texts(dialogView());
        assertTrue(terms, terms.contains("Terms of use") && terms.contains("support@example.com"));
        click(find(s, "About"));
        String about = texts(dialogView());
        assertTrue(about, about.contains("Time Clock\nVersion 1.0\nStamp in, stamp out"));
        click(find(s, "Tablet"));
        assertEquals("tablet", Store.screen(ctx()));
    }
}
