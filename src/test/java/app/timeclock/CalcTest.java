/*
 * Checks Calc's rules with plain JUnit: paid time from lunch, breaks and prep on closed and open
 * shifts, the month of an overnight shift, number parsing, and tax and rate arithmetic. Instants
 * are built with Calc.at, so they follow the same device time zone that Calc reads them in.
 */
package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;

import org.junit.Test;

public class CalcTest {
    private static final long MIN = 60_000L;

    /**
     * Prep keeps Data.Shift's own default, which the first test treats as unset, so the default
     * passed to Calc.paid applies.
     */
    private static Data.Shift shift(long start, long end) {
        Data.Shift s = new Data.Shift();
        s.start = start;
        s.end = end;
        return s;
    }

    @Test
    public void paidTimeTakesOffLunchAndBreaksAndAddsPrep() {
        long day = Calc.at(LocalDate.of(2026, 3, 2), 8 * 60);
        Data.Shift s = shift(day, day + 510 * MIN);          // 08:00 - 16:30
        s.lunch = 30;
        s.breaks.add(new long[]{day + 240 * MIN, day + 255 * MIN});
        // The shift is closed, so the now of 0 is never read by atWork or breakMinutes.
        assertEquals(510, Calc.atWork(s, 0));
        assertEquals(45, Calc.lunchOf(s, 0));
        // 510 at work, less 30 lunch and the 15-minute break, is 465; the default prep of 10
        // brings it to 475.
        assertEquals(475, Calc.paid(s, 10, 0));              // prep -1: the default 10
        s.prep = 0;
        assertEquals(465, Calc.paid(s, 10, 0));              // its own prep wins
        s.lunch = 600;
        // 510 less 615 is negative, so the floor of 0 applies, and prep 0 adds nothing.
        assertEquals(0, Calc.paid(s, 10, 0));                // never below 0

        long now = day + 60 * MIN;                           // an open shift with a running break
        Data.Shift open = shift(day, 0);
        open.breaks.add(new long[]{now - 20 * MIN, 0});
        assertEquals(60, Calc.atWork(open, now));
        assertEquals(20, Calc.breakMinutes(open, now));
        // 60 minutes at work less 20 of running break is 40, plus prep 5 gives 45.
        assertEquals(45, Calc.paid(open, 5, now));
        // The open shift gives 40 with prep 0 and the closed one 475, together 515.
        assertEquals(515, Calc.totalPaid(Arrays.asList(open, shift(day, day + 475 * MIN)), 0, now));
        assertEquals("7:55", Calc.hm(475));

        Data.Shift closed = shift(day, now);                 // closed by hand, its break still running
        closed.breaks.add(new long[]{now - 20 * MIN, 0});
        // The running break counts only to the shift's end, so the result stays 40 an hour later.
        assertEquals(40, Calc.paid(closed, 0, now));
        assertEquals(40, Calc.paid(closed, 0, now + 60 * MIN));
    }

    @Test
    public void overnightShiftBelongsToTheMonthItStartsIn() {
        Data d = new Data();
        Data.Shift s = shift(Calc.at(LocalDate.of(2026, 1, 31), 22 * 60),
                Calc.at(LocalDate.of(2026, 2, 1), 6 * 60));
        d.shifts.add(s);
        // 22:00 to 06:00 the next day is 480 minutes across the date change.
        assertEquals(480, Calc.atWork(s, 0));
        assertEquals(Arrays.asList(s), Calc.inMonth(d, YearMonth.of(2026, 1)));
        assertTrue(Calc.inMonth(d, YearMonth.of(2026, 2)).isEmpty());
        // days counts distinct start dates, so the overnight shift counts once.
        assertEquals(1, Calc.days(d.shifts));
        assertEquals("22:00", Calc.clock(s.start));
        assertEquals(22 * 60, Calc.minuteOfDay(s.start));
    }

    @Test
    public void parseTakesACommaOrADotAndGivesNaNWhenEmpty() {
        assertEquals(12.5, Calc.parse("12,5"), 1e-9);
        assertEquals(12.5, Calc.parse(" 12.5 "), 1e-9);
        assertTrue(Double.isNaN(Calc.parse("")));
        // Double.parseDouble rejects "1.2.3", and the caught exception becomes NaN.
        assertTrue(Double.isNaN(Calc.parse("1.2.3")));
    }

    @Test
    public void taxConvertsBothWays() {
        // 75 / (1 − 0.25) gives 100.
        assertEquals(100, Calc.toGross(75, true, 25), 1e-9);
        assertEquals(75, Calc.toNet(75, true, 25), 1e-9);
        assertEquals(75, Calc.toNet(100, false, 25), 1e-9);
        assertEquals(100, Calc.toGross(100, false, 25), 1e-9);
        // 100 an hour for 90 minutes is 150, and perHour turns 150 over 90 minutes back into 100.
        assertEquals(150, Calc.pay(100, 90), 1e-9);
        assertEquals(100, Calc.perHour(150, 90), 1e-9);
    }
}
