package app.timeclock;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The time and pay rules: clock texts, minutes at work, lunch, breaks and prep, and money.
 *  Times are read in the device's time zone. Paid time is the time at work less lunch and
 *  breaks (never below 0), plus prep. */
final class Calc {

    private Calc() {}

    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    static String clock(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(HM);
    }

    static String clock(int minuteOfDay) {
        return String.format(Locale.ROOT, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    static int minuteOfDay(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime().toSecondOfDay() / 60;
    }

    static LocalDate dayOf(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The instant of that day at that minute. */
    static long at(LocalDate day, int minuteOfDay) {
        return day.atTime(minuteOfDay / 60, minuteOfDay % 60)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Whole minutes between two instants, as the clock shows them; never negative. */
    static int minutes(long from, long to) {
        return (int) Math.max(0, to / 60000 - from / 60000);
    }

    /** Minutes from start to end, or to now while the shift is open. */
    static int atWork(Data.Shift s, long now) {
        return minutes(s.start, s.open() ? now : s.end);
    }

    /** The breaks' minutes; a running break counts to now, or to the end once the shift is closed. */
    static int breakMinutes(Data.Shift s, long now) {
        int sum = 0;
        for (long[] b : s.breaks) sum += minutes(b[0], b[1] != 0 ? b[1] : s.open() ? now : s.end);
        return sum;
    }

    /** What is taken off the shift: its lunch plus its breaks. */
    static int lunchOf(Data.Shift s, long now) {
        return s.lunch + breakMinutes(s, now);
    }

    static int prepOf(Data.Shift s, int defaultPrep) {
        return s.prep < 0 ? defaultPrep : s.prep;
    }

    static int paid(Data.Shift s, int defaultPrep, long now) {
        return Math.max(0, atWork(s, now) - lunchOf(s, now)) + prepOf(s, defaultPrep);
    }

    static int totalPaid(List<Data.Shift> shifts, int defaultPrep, long now) {
        int sum = 0;
        for (Data.Shift s : shifts) sum += paid(s, defaultPrep, now);
        return sum;
    }

    /** The shifts that start in the month, in start order. */
    static List<Data.Shift> inMonth(Data d, YearMonth month) {
        List<Data.Shift> out = new ArrayList<>();
        for (Data.Shift s : d.sorted()) if (YearMonth.from(dayOf(s.start)).equals(month)) out.add(s);
        return out;
    }

    /** How many different days the shifts start on. */
    static int days(List<Data.Shift> shifts) {
        Set<LocalDate> set = new HashSet<>();
        for (Data.Shift s : shifts) set.add(dayOf(s.start));
        return set.size();
    }

    /** "H:MM": 450 gives "7:30". */
    static String hm(int minutes) {
        return String.format(Locale.ROOT, "%d:%02d", minutes / 60, minutes % 60);
    }

    /** Decimal hours in the device's locale: 450 gives "7.50" or "7,50". */
    static String dec(int minutes) {
        return String.format(Locale.getDefault(), "%.2f", minutes / 60.0);
    }

    static String money(double v, String currency) {
        String s = String.format(Locale.getDefault(), "%.2f", v);
        return currency.isEmpty() ? s : s + " " + currency;
    }

    /** A number typed with "." or ","; NaN when empty or unreadable. */
    static double parse(String s) {
        try {
            return Double.parseDouble(s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** The amount before tax; an amount after tax of 75 at 25 % is 100. */
    static double toGross(double amount, boolean isNet, double taxPercent) {
        return isNet ? amount / (1 - taxPercent / 100) : amount;
    }

    /** The amount after tax; one before tax of 100 at 25 % is 75. */
    static double toNet(double amount, boolean isNet, double taxPercent) {
        return isNet ? amount : amount * (1 - taxPercent / 100);
    }

    static double pay(double hourly, int minutes) {
        return hourly * minutes / 60.0;
    }

    static double perHour(double amount, int minutes) {
        return amount * 60.0 / minutes;
    }
}
