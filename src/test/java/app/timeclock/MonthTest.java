/*
 * Drives MainActivity's month tab through UiHelp's click, find and dialog helpers to test the
 * shift editor, the totals and day cards, CSV and HTML export, and printing. twoShifts seeds data
 * and stores it before start, so the tab shows it when opened. The print test installs a WebView
 * shadow that can make a print adapter and a proxy print service that records the job names it
 * receives.
 */
package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWebView;

/** The shift editor, the month tab, its export and its print, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MonthTest extends UiHelp {
    /**
     * The current month, so the seeded shifts fall in the month the tab opens on.
     */
    private final YearMonth month = YearMonth.now();

    /** Two shifts on the month's first two days: 7:30 and 3:00 paid, a rate of 100. */
    private void twoShifts() {
        Data.Shift s = shift(month.atDay(1), 8 * 60, 16 * 60);
        s.lunch = 30;
        // The note holds the CSV separator and double quotes, so the export checks can see both
        // CSV quoting and HTML escaping.
        s.note = "Stock; \"big\" day";
        shift(month.atDay(2), 9 * 60, 12 * 60);
        data().set.rate = 100;
        Store.save(ctx());
    }

    @Test
    public void shiftEditorAddsWithABreakRefusesAnEndBeforeTheStartAndDeletes() {
        start();
        click(find("Month"));
        click(find("Add"));
        AlertDialog editor = dialog();
        View form = dialogView();
        // A break takes two time picks, start then end, with a toast between them.
        click(find(form, "Add a break"));
        time(12, 0);
        assertEquals("Now pick when the break ended", toast());
        time(12, 30);
        // find fails when no view has this text, so this asserts the break row with its 30
        // minutes.
        find(form, "12:00 – 12:30 (30 min)   ✕");
        click(editor.getButton(AlertDialog.BUTTON_POSITIVE));
        Data.Shift s = data().shifts.get(0);
        LocalDate day = Calc.dayOf(s.start);
        // A shift added without changing the times gets 08:00 to 16:00 on its day.
        assertEquals(Calc.at(day, 8 * 60), s.start);
        assertEquals(Calc.at(day, 16 * 60), s.end);
        assertEquals(Calc.at(day, 12 * 60), s.breaks.get(0)[0]);
        assertEquals(Calc.at(day, 12 * 60 + 30), s.breaks.get(0)[1]);

        ShiftDlg.edit(a, s, null);
        editor = dialog();
        // Start and end both show the same date label; the second match is the end's.
        click(all(dialogView(), Dlg.dateLabel(day)).get(1));      // the end's date
        ((DatePickerDialog) dialog()).updateDate(day.minusDays(1).getYear(),
                day.minusDays(1).getMonthValue() - 1, day.minusDays(1).getDayOfMonth());
        button(AlertDialog.BUTTON_POSITIVE);
        // Saving with the end a day before the start is refused with a toast, and the shift's end
        // is left as it was.
        click(editor.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("The end must come after the start.", toast());
        assertEquals(Calc.at(day, 16 * 60), s.end);
        // The neutral button deletes, and the positive button of the confirmation that follows
        // carries it out.
        click(editor.getButton(AlertDialog.BUTTON_NEUTRAL));
        button(AlertDialog.BUTTON_POSITIVE);                      // delete, confirmed
        assertTrue(data().shifts.isEmpty());
    }

    @Test
    public void monthTabShowsTotalsPayAndADayCardEach() {
        twoShifts();
        start();
        click(find("Month"));
        // 7:30 plus 3:00 is 10:30, or 10.50 decimal hours, over two distinct days.
        find("10:30 (10.50 h) · days: 2");
        // 10.5 hours at a rate of 100 gives 1050, and here both figures are equal.
        find("1050.00 before tax · 1050.00 after tax");
        find(Dlg.dateLabel(month.atDay(1)));
        find(Dlg.dateLabel(month.atDay(2)));
        find("08:00 – 16:00  lunch 30 min\nStock; \"big\" day");
        // The first ◀ moves to the previous month, which has no shifts, so the totals drop to
        // zero.
        click(all(a.getWindow().getDecorView(), "◀").get(0));
        find("No shifts this month.");
        find("0:00 (0.00 h) · days: 0");
    }

    @Test
    public void exportSharesTheCsvAndSavesTheHtmlToDownloads() throws Exception {
        twoShifts();
        data().set.name = "Ann Lee";
        start();
        click(find("Month"));
        click(find("Save"));
        item("Share as CSV");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the send intent, whose stream is a URI from the app's file provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("app.timeclock.files", uri.getAuthority());
        String csv = read(a.getContentResolver().openInputStream(uri));
        // The space in the user's name becomes an underscore in the file name.
        String name = "TimeClock_" + month + "_Ann_Lee";
        assertTrue(uri.getPath().endsWith(name + ".csv"));
        assertTrue(csv, csv.contains("Date;Day;Arrived;Left;At work;Lunch;Prep;Paid;Paid (h);Note;Place in;Place out\n"));
        assertTrue(csv, csv.contains(month.atDay(1) + ";"));
        // Fields are separated by ";", so the note containing ";" is quoted, and its inner quotes
        // are doubled.
        assertTrue(csv, csv.contains(";08:00;16:00;8:00;0:30;0:00;7:30;7.50;\"Stock; \"\"big\"\" day\";;\n"));
        assertTrue(csv, csv.contains("Total;;;;;;;10:30;10.50;;;\nBefore tax;1050.00\n"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out);
        click(find("Save"));
        item("Save HTML to Downloads");
        assertEquals("Saved " + name + ".html in Downloads", toast());
        String html = out.toString("UTF-8");
        // The note's quotes appear escaped as &quot; in the HTML.
        assertTrue(html, html.contains("<th>Arrived</th>") && html.contains("Stock; &quot;big&quot; day"));
        assertTrue(html, html.contains("Total (days: 2)</td><td class=\"n\">10:30</td>"));
    }

    /** Robolectric's WebView gives no print adapter; this one gives an empty one. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
                                     LayoutResultCallback cb, Bundle extras) {}

                @Override
                public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal c,
                                    WriteResultCallback cb) {}
            };
        }
    }

    @Test
    @Config(shadows = PrintableWebView.class)
    public void printSendsTheLoadedReportToThePrintManager() throws Exception {
        start();
        List<String> jobs = new ArrayList<>();
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[]{IPrintManager.class}, (p, m, args) -> {
                    // Each print call records its first argument, the job name; every call answers
                    // null.
                    if (m.getName().equals("print")) jobs.add((String) args[0]);
                    return null;
                });
        PrintManager pm = new PrintManager(a, service, 0, 0);
        ((ShadowContextImpl) Shadow.extract(a.getBaseContext())).setSystemService(Context.PRINT_SERVICE, pm);
        click(find("Month"));
        click(find("Print"));
        // Report keeps the WebView in a static field named keep, which the test reads by
        // reflection.
        Field keep = Report.class.getDeclaredField("keep");
        keep.setAccessible(true);
        WebView web = (WebView) keep.get(null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Hours "));
        // No job may be sent while the report page is still loading.
        assertTrue(jobs.isEmpty());                              // not before the page is loaded
        // Finishing the page by hand triggers the print, with the job named after the month.
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        assertEquals(List.of("TimeClock_" + month), jobs);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
