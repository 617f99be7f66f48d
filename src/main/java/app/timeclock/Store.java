package app.timeclock;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Single-file storage {@code files/timeclock.json}.
 * The {@link Data} structure is loaded once into memory; {@link #save} writes it
 * atomically (.tmp -> move) and keeps a .bak backup of the previous file, then
 * updates the reminder. Small flags live in SharedPreferences.
 */
final class Store {

    private Store() {}

    static final String FILE = "timeclock.json";
    private static Data data;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("timeclock", Context.MODE_PRIVATE);
    }

    /**
     * Loads the file once per process; a missing file leaves raw empty, and Data.fromJson decides
     * what that becomes. A file that exists but cannot be read counts as damaged.
     */
    static synchronized Data data(Context c) {
        if (data == null) {
            String raw = "";
            boolean unreadable = false;
            try {
                File f = new File(c.getFilesDir(), FILE);
                if (f.exists()) {
                    raw = new String(Files.readAllBytes(f.toPath()),
                            StandardCharsets.UTF_8);
                }
            } catch (Exception e) { unreadable = true; }
            data = Data.fromJson(raw);
            if (data.damaged || unreadable) {
                // Keep a copy of the unreadable file before the next save overwrites it.
                try {
                    File f = new File(c.getFilesDir(), FILE);
                    // The timestamp in the name keeps repeated damaged loads from colliding on one
                    // copy file.
                    Files.copy(f.toPath(), new File(c.getFilesDir(),
                            "timeclock-damaged-" + System.currentTimeMillis() + ".json").toPath());
                } catch (Exception ignored) {}
                // Cleared even if the copy failed, so the copy is tried only on the first load and
                // the next save overwrites the damaged file.
                data.damaged = false;
            }
        }
        return data;
    }

    /** Persist the in-memory state. */
    static synchronized void save(Context c) {
        // A save before anything was loaded writes nothing.
        if (data == null) return;
        try {
            File dir = c.getFilesDir();
            File tmp = new File(dir, FILE + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(data.toJson().getBytes(StandardCharsets.UTF_8));
                // The data is flushed to disk before the rename, so the renamed file is never a
                // half-written one.
                out.getFD().sync();
            }
            File main = new File(dir, FILE);
            // An empty main file is not backed up, so it can never replace a good .bak.
            if (main.exists() && main.length() > 0) {
                // Backup of the previous file.
                Files.copy(main.toPath(), new File(dir, FILE + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp.toPath(), main.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) {}
        // Runs even when writing failed, because every error above is swallowed.
        Reminder.update(c);
    }

    /** Test: drop the in-memory state (force re-read from disk). */
    static synchronized void resetForTest() { data = null; }

    static String screen(Context c) { return data(c).set.screen; }
    static void setScreen(Context c, String s) {
        data(c).set.screen = s;
        save(c);
    }

    static boolean askedNotifications(Context c) { return prefs(c).getBoolean("askedNotif", false); }
    static void setAskedNotifications(Context c) {
        prefs(c).edit().putBoolean("askedNotif", true).apply();
    }
    static boolean askedLocation(Context c) { return prefs(c).getBoolean("askedLoc", false); }
    static void setAskedLocation(Context c) {
        prefs(c).edit().putBoolean("askedLoc", true).apply();
    }
}
