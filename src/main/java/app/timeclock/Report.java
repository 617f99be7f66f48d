/*
 * Turns one month of stored shifts into a report, as semicolon-delimited CSV text or as a
 * printable HTML page, and then shares, saves or prints that output. Both builders read the data
 * from Store, take the month's shifts from Calc.inMonth, and format times, decimal hours and money
 * through Calc. They add gross and net pay only when pay returns a value. The share and save
 * methods take ready text and write it as UTF-8, while print renders the HTML in a WebView and
 * passes it to the system print dialog once the page has loaded.
 */
package app.timeclock;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;

/**
 * Builds the monthly report in two flavours:
 * <ul>
 * <li>{@link #csv} – semicolon-delimited for Excel, times both {@code HH:MM} and decimal hours;</li>
 * <li>{@link #html} – printable page, printed via {@code PrintManager};</li>
 * </ul>
 * plus the quoting/escaping helpers and the share, save and print output.
 */
final class Report {

    /**
     * The class has only static members, so the private constructor stops it from being created.
     */
    private Report() {
    }

    // ---------------------------------------------------------------------
    // Money

    static final class Money { double gross; double net; }

    /** Gross/net for a set of minutes; null when no hourly rate is set. */
    static Money pay(Data d, int paid) {
        // A rate of zero or below means no hourly rate, so null is returned and both reports leave
        // out the gross and net lines.
        if (d.set.rate <= 0) return null;
        Money m = new Money();
        // Gross and net are each derived from the same rate, the rateNet flag and the tax, then
        // applied by Calc.pay to the paid minutes.
        m.gross = Calc.pay(Calc.toGross(d.set.rate, d.set.rateNet, d.set.tax), paid);
        m.net = Calc.pay(Calc.toNet(d.set.rate, d.set.rateNet, d.set.tax), paid);
        return m;
    }

    /** Filename without extension: {@code TimeClock_<yyyy-MM>[_<name>]}. */
    static String baseName(Context c, YearMonth month) {
        // Each run of characters that are not letters, digits, underscore or hyphen becomes one
        // underscore, so the trimmed name "Jo Smith" gives the suffix "_Jo_Smith" and a blank name
        // adds no suffix.
        String who = Store.data(c).set.name.trim().replaceAll("[^\\p{L}\\p{N}_-]+", "_");
        return "TimeClock_" + month + (who.isEmpty() ? "" : "_" + who);
    }

    // ---------------------------------------------------------------------
    // CSV, semicolon-delimited for Excel

    /** Quotes a cell when it holds the delimiter, quote or a newline. */
    private static String quote(String s) {
        // A null value becomes an empty cell.
        if (s == null) s = "";
        // Quotes are doubled before the test, so a value holding one is always wrapped, and a"b
        // becomes "a""b".
        s = s.replace("\"", "\"\"");
        return s.contains(";") || s.contains("\"") || s.contains("\n") ? "\"" + s + "\"" : s;
    }

    static String csv(Context c, YearMonth month, long now) {
        Data d = Store.data(c);
        // When the month has no shifts, the output is still the title, header and total rows.
        List<Data.Shift> shifts = Calc.inMonth(d, month);
        StringBuilder sb = new StringBuilder();
        // The BOM is written as a character and reaches the file as UTF-8 bytes when share or save
        // encodes the text.
        sb.append('\ufeff'); // BOM so Excel reads characters correctly
        sb.append(quote(c.getString(R.string.rep_title, Dlg.monthLabel(month)))).append('\n');
        // The name line is added only when the trimmed name is not blank.
        if (!d.set.name.trim().isEmpty())
            sb.append(quote(c.getString(R.string.rep_name, d.set.name.trim()))).append('\n');
        // The header has twelve cells, and each data row and the total row must keep that count so
        // the columns line up.
        sb.append(String.join(";",
                quote(c.getString(R.string.col_date)),
                quote(c.getString(R.string.col_day)),
                quote(c.getString(R.string.col_arrived)),
                quote(c.getString(R.string.col_left)),
                quote(c.getString(R.string.col_atwork)),
                quote(c.getString(R.string.col_lunch)),
                quote(c.getString(R.string.col_prep)),
                quote(c.getString(R.string.col_paid)),
                quote(c.getString(R.string.col_paid_dec)),
                quote(c.getString(R.string.col_note)),
                quote(c.getString(R.string.col_place_in)),
                quote(c.getString(R.string.col_place_out)))).append('\n');
        for (Data.Shift s : shifts) {
            LocalDate day = Calc.dayOf(s.start);
            // Passing now lets a shift that is still open count up to the present moment.
            int atWork = Calc.atWork(s, now);
            int paid = Calc.paid(s, d.set.prep, now);
            // Only the day name and the note are quoted, and the clock, duration and ISO date
            // values go in as they are; the end time is empty for an open shift, and coordinates
            // use Locale.US so they keep a decimal point whatever the device locale.
            sb.append(String.join(";",
                    day.toString(),
                    quote(day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault())),
                    Calc.clock(s.start),
                    s.open() ? "" : Calc.clock(s.end),
                    Calc.hm(atWork),
                    Calc.hm(Calc.lunchOf(s, now)),
                    Calc.hm(Calc.prepOf(s, d.set.prep)),
                    Calc.hm(paid),
                    Calc.dec(paid),
                    quote(s.note),
                    s.hasStartLoc() ? String.format(Locale.US, "%.5f,%.5f", s.sLat, s.sLon) : "",
                    s.hasEndLoc() ? String.format(Locale.US, "%.5f,%.5f", s.eLat, s.eLon) : ""))
                    .append('\n');
        }
        // The total row puts its label in the first cell, six empty cells, paid time as HH:MM and
        // as decimal hours in the eighth and ninth cells, then three empty cells, which makes
        // twelve.
        int total = Calc.totalPaid(shifts, d.set.prep, now);
        sb.append(String.join(";",
                quote(c.getString(R.string.rep_total)), "", "", "", "", "", "",
                Calc.hm(total), Calc.dec(total), "", "", "")).append('\n');
        // The gross and net rows have two cells each, a label and an amount formatted with the
        // chosen currency.
        Money m = pay(d, total);
        if (m != null) {
            sb.append(quote(c.getString(R.string.rep_gross))).append(';')
                    .append(quote(Calc.money(m.gross, d.set.currency))).append('\n');
            sb.append(quote(c.getString(R.string.rep_net))).append(';')
                    .append(quote(Calc.money(m.net, d.set.currency))).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------------
    // HTML (printing / PDF)

    /** HTML escaping. */
    static String esc(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped twice,
        // and "a<b & c" becomes "a&lt;b &amp; c".
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    static String html(Context c, YearMonth month, long now) {
        Data d = Store.data(c);
        List<Data.Shift> shifts = Calc.inMonth(d, month);
        StringBuilder b = new StringBuilder();
        // The title and styles are inline so the page needs no outside resources when it is loaded
        // with no base URL.
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(c.getString(R.string.rep_title, Dlg.monthLabel(month)))).append("</title><style>")
                .append("body{font-family:sans-serif;margin:24px;color:#111}")
                .append("h1{font-size:22px;margin:0 0 4px}.who{color:#444;margin-bottom:14px}")
                .append("table{border-collapse:collapse;width:100%;font-size:14px}")
                .append("th,td{border-bottom:1px solid #ccc;padding:5px 6px;text-align:left}")
                .append("th{background:#eee}td.n,th.n{text-align:right}")
                .append("tr.tot td{font-weight:bold;border-top:2px solid #000}")
                .append(".pay{margin-top:14px;font-size:15px}.foot{margin-top:18px;color:#777;font-size:11px}")
                .append("</style></head><body>");
        b.append("<h1>").append(esc(c.getString(R.string.rep_title, Dlg.monthLabel(month))))
                .append("</h1>");
        if (!d.set.name.trim().isEmpty())
            b.append("<div class=\"who\">").append(esc(c.getString(R.string.rep_name, d.set.name.trim())))
                    .append("</div>");
        // The printed table has seven columns, leaving out the day name, time at work, decimal
        // hours and locations that the CSV carries.
        b.append("<table><tr><th>").append(esc(c.getString(R.string.col_date))).append("</th>")
                .append("<th>").append(esc(c.getString(R.string.col_arrived))).append("</th>")
                .append("<th>").append(esc(c.getString(R.string.col_left))).append("</th>")
                .append("<th class=\"n\">").append(esc(c.getString(R.string.col_lunch))).append("</th>")
                .append("<th class=\"n\">").append(esc(c.getString(R.string.col_prep))).append("</th>")
                .append("<th class=\"n\">").append(esc(c.getString(R.string.col_paid))).append("</th>")
                .append("<th>").append(esc(c.getString(R.string.col_note))).append("</th></tr>");
        for (Data.Shift s : shifts) {
            LocalDate day = Calc.dayOf(s.start);
            int paid = Calc.paid(s, d.set.prep, now);
            // Clock and duration values are added without escaping and the date and note are
            // escaped, and an open shift gets an empty left cell.
            b.append("<tr><td>").append(esc(Dlg.dateLabel(day))).append("</td>")
                    .append("<td>").append(Calc.clock(s.start)).append("</td>")
                    .append("<td>").append(s.open() ? "" : Calc.clock(s.end)).append("</td>")
                    .append("<td class=\"n\">").append(Calc.hm(Calc.lunchOf(s, now))).append("</td>")
                    .append("<td class=\"n\">").append(Calc.hm(Calc.prepOf(s, d.set.prep))).append("</td>")
                    .append("<td class=\"n\">").append(Calc.hm(paid)).append("</td>")
                    .append("<td>").append(esc(s.note)).append("</td></tr>");
        }
        int total = Calc.totalPaid(shifts, d.set.prep, now);
        // The label spans the first five columns so the total lands under the paid column, and its
        // decimal hours fill the note column, which keeps the row at seven cells.
        b.append("<tr class=\"tot\"><td colspan=\"5\">")
                .append(esc(c.getString(R.string.rep_total_days, Calc.days(shifts))))
                .append("</td><td class=\"n\">").append(Calc.hm(total)).append("</td><td>")
                .append(Calc.dec(total)).append(" h</td></tr></table>");
        Money m = pay(d, total);
        if (m != null) {
            b.append("<div class=\"pay\">").append(esc(c.getString(R.string.rep_gross))).append(": <b>")
                    .append(esc(Calc.money(m.gross, d.set.currency))).append("</b><br>")
                    .append(esc(c.getString(R.string.rep_net))).append(": <b>")
                    .append(esc(Calc.money(m.net, d.set.currency))).append("</b></div>");
        }
        // The app name is added as a small footer.
        b.append("<div class=\"foot\">").append(esc(c.getString(R.string.app_name))).append("</div>");
        b.append("</body></html>");
        return b.toString();
    }

    // ---------------------------------------------------------------------
    // Output

    /**
     * Writes the text to cache and opens the system share sheet (via
     * FileProvider).
     */
    static void share(Activity a, String filename, String mime, String content) {
        try {
            // A failed mkdirs returns quietly, with no toast.
            File dir = new File(a.getCacheDir(), "share");
            if (!dir.exists() && !dir.mkdirs()) return;
            File f = new File(dir, filename);
            // A file with the same name in the share folder is overwritten.
            Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
            // Any failure in writing, getting the URI or starting the chooser goes to the catch,
            // which shows the err_share message.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(send, filename));
        } catch (Exception e) {
            Toast.makeText(a, R.string.err_share, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the text into the public Downloads (Android 10+, via MediaStore);
     * returns true on success.
     */
    static boolean saveToDownloads(Context c, String filename, String mime, String content) {
        // RELATIVE_PATH and MediaStore.Downloads exist only from Android 10, so older devices get
        // false and the caller has to handle that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, filename);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri uri = c.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            // A null URI from insert means no entry was created.
            if (uri == null) return false;
            // The stream is closed by try-with-resources before true is returned, and a null
            // stream gives false.
            try (OutputStream os = c.getContentResolver().openOutputStream(uri)) {
                if (os == null) return false;
                os.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) {
            // Any exception is reported only as false, with no message.
            return false;
        }
    }

    // WebView must stay referenced until the print callback fires.
    private static WebView keep;

    /** Renders the report in a WebView and opens the system print dialog. */
    static void print(Activity a, YearMonth month, long now) {
        // One name serves as both the print job name and the adapter's document name.
        String job = baseName(a, month);
        WebView web = new WebView(a);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once loaded the view is no longer kept, so it does not hold the activity; the
                // print adapter keeps what the print job needs.
                if (keep == view) keep = null;
                // The adapter is created only after onPageFinished, so it is built from the loaded
                // report and not from a blank view.
                PrintManager pm = (PrintManager)
                        a.getSystemService(Context.PRINT_SERVICE);
                // Without a print service the method returns quietly.
                if (pm == null) return;
                PrintDocumentAdapter adapter =
                        view.createPrintDocumentAdapter(job);
                // Default attributes leave paper size and the other print choices to the system
                // dialog.
                pm.print(job, adapter,
                        new PrintAttributes.Builder().build());
            }
        });
        // The static reference holds the WebView until its page finishes; a second print call
        // replaces it, and the first view's callback then leaves the field alone because it no
        // longer matches.
        keep = web;
        // The HTML is loaded with a null base URL and a UTF-8 encoding, matching the charset in
        // the page's meta tag.
        web.loadDataWithBaseURL(null, html(a, month, now), "text/html", "UTF-8", null);
    }
}
