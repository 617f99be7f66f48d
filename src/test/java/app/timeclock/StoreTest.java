/*
 * Robolectric tests of the stored JSON file: a shift and settings with every field set are saved,
 * dropped from memory and read back, and a second save leaves the first file as
 * timeclock.json.bak. A file that cannot be parsed, or cannot be read at all, is moved aside under
 * a timeclock-damaged- name while the app starts with no shifts.
 */
package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The one JSON file: everything survives a restart, the previous file is kept as .bak, and a
 *  damaged file is kept aside while the app starts empty. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends UiHelp {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void shiftsBreaksAndSettingsSurviveARestart() throws Exception {
        Data d = data();
        Data.Shift s = new Data.Shift();
        // A fixed start, so every stored time is an exact, known number.
        s.start = 1_700_000_000_000L;
        s.end = s.start + 8 * 3_600_000L;
        s.lunch = 30; s.prep = 15; s.note = "late bus";
        s.sLat = 59.5; s.sLon = 18.25; s.eLat = 57.75; s.eLon = 11.5;
        s.sHand = true; s.eHand = true;
        s.breaks.add(new long[]{s.start + 3_600_000L, s.start + 4_000_000L});
        // A break whose end is 0 is still running, and it must come back with that 0.
        s.breaks.add(new long[]{s.start + 5_000_000L, 0});
        d.shifts.add(s);
        Data.Settings set = d.set;
        set.prep = 10; set.lunch = 45; set.rate = 123.5; set.rateNet = true; set.tax = 30;
        set.currency = "kr"; set.location = false; set.name = "Ann"; set.screen = "phone";
        set.forgotOn = false; set.forgotHours = 7;
        Store.save(ctx());
        // The file as the first save wrote it, to compare with the .bak later.
        String first = read(new File(ctx().getFilesDir(), Store.FILE));
        // Drops the in-memory data, so data() below loads it again from the file.
        Store.resetForTest();

        Data r = data();
        Data.Shift t = r.shifts.get(0);
        assertEquals(s.id, t.id);
        assertEquals(s.start, t.start);
        assertEquals(s.end, t.end);
        assertEquals(30, t.lunch);
        assertEquals(15, t.prep);
        assertEquals("late bus", t.note);
        // The coordinates are joined into one string, so a single assert compares all four.
        assertEquals("59.5 18.25 57.75 11.5", t.sLat + " " + t.sLon + " " + t.eLat + " " + t.eLon);
        assertTrue(t.sHand && t.eHand);
        assertEquals(s.start + 4_000_000L, t.breaks.get(0)[1]);
        assertEquals(0, t.breaks.get(1)[1]);
        Data.Settings u = r.set;
        // tax prints as 30.0 because it is a double, while prep, lunch and forgotHours print as
        // whole numbers.
        assertEquals("10 45 123.5 true 30.0 kr false Ann phone false 7",
                u.prep + " " + u.lunch + " " + u.rate + " " + u.rateNet + " " + u.tax + " " + u.currency
                        + " " + u.location + " " + u.name + " " + u.screen + " " + u.forgotOn + " " + u.forgotHours);

        t.note = "changed";
        Store.save(ctx());
        // The second save keeps the file it replaces as .bak, byte for byte the same as the first
        // save.
        assertEquals(first, read(new File(ctx().getFilesDir(), "timeclock.json.bak")));
    }

    @Test
    public void damagedFileIsKeptAsideAndTheAppStartsEmpty() throws Exception {
        File f = new File(ctx().getFilesDir(), Store.FILE);
        // JSON cut off midway, which cannot be parsed.
        Files.write(f.toPath(), "{\"shifts\":[{broken".getBytes(StandardCharsets.UTF_8));
        start();
        find("No shifts yet");
        File[] kept = ctx().getFilesDir().listFiles((dir, n) -> n.startsWith("timeclock-damaged-"));
        assertEquals(1, kept.length);
        // The damaged file is kept aside exactly as it was.
        assertEquals("{\"shifts\":[{broken", read(kept[0]));
        // Stamping in saves again, and the reload shows that the new file holds the one shift.
        click(find("@"));
        Store.resetForTest();
        assertEquals(1, data().shifts.size());
    }

    @Test
    public void unreadableFileIsKeptAsideToo() {
        File f = new File(ctx().getFilesDir(), Store.FILE);
        // A folder where the file should be makes reading fail; the app starts empty and the
        // folder is moved aside under the damaged name.
        assertTrue(f.mkdir());                                    // reading a folder fails
        assertTrue(data().shifts.isEmpty());
        assertEquals(1, ctx().getFilesDir().list((dir, n) -> n.startsWith("timeclock-damaged-")).length);
    }
}
