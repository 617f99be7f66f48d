/*
 * Holds the settings and the shift list, and converts both to and from one JSON object. toJson
 * writes the settings and the shifts in start order, leaving out empty notes, missing locations,
 * false hand-entry flags and empty break lists; fromJson reads the same keys back with defaults
 * and clamps. Breaks are two-element arrays of start and end, with an end of 0 marking a running
 * break. Any parse failure yields a fresh, empty Data flagged damaged instead of a partial result.
 */
package app.timeclock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All stored state, serialized as one JSON document.
 *
 * A shift with an end of 0 is open (still running).
 */
final class Data {
    static final class Shift {
        /**
         * Twelve hex characters from a random UUID with its dashes removed; fromJson replaces it
         * with the stored id when one exists.
         */
        String id = newId();
        long start;
        long end; // 0 = open
        int lunch;
        /**
         * Prep for this shift; -1 = use the current default.
         */
        int prep = -1;
        String note = "";
        /**
         * NaN means no location; a pair counts only when both of its coordinates are numbers.
         */
        double sLat = Double.NaN, sLon = Double.NaN, eLat = Double.NaN, eLon = Double.NaN;
        boolean sHand, eHand; // entered by hand
        final List<long[]> breaks = new ArrayList<>();

        boolean open() {
            return end == 0;
        }

        /**
         * Returns the first break whose end is 0, or null when no break is running.
         */
        long[] runningBreak() {
            for (long[] b : breaks) if (b[1] == 0) return b;
            return null;
        }

        boolean hasStartLoc() {
            return !Double.isNaN(sLat) && !Double.isNaN(sLon);
        }

        boolean hasEndLoc() {
            return !Double.isNaN(eLat) && !Double.isNaN(eLon);
        }
    }

    static final class Settings {
        int prep = 0;
        int lunch = 30;
        double rate = 0;
        boolean rateNet = false;
        double tax = 0;
        String currency = "";
        boolean location = true;
        String name = "";
        String screen = "auto";
        boolean forgotOn = true;
        int forgotHours = 9;
    }

    final Settings set = new Settings();
    final List<Shift> shifts = new ArrayList<>();
    /**
     * Set only on the empty Data that fromJson returns after a failed parse; null or blank text
     * gives defaults with this false.
     */
    boolean damaged; // true if the stored text could not be parsed

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * With several open shifts, returns the one that started latest; returns null when none is
     * open.
     */
    Shift open() {
        Shift best = null;
        for (Shift s : shifts) if (s.open() && (best == null || s.start > best.start)) best = s;
        return best;
    }

    Shift byId(String id) {
        for (Shift s : shifts) if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * Sorts a copy so the stored order of shifts is untouched; Collections.sort is stable, so
     * shifts with equal starts keep their list order.
     */
    List<Shift> sorted() {
        List<Shift> l = new ArrayList<>(shifts);
        Collections.sort(l, (a, b) -> Long.compare(a.start, b.start));
        return l;
    }

    String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("v",1);
            JSONObject st = new JSONObject();
            st.put("prep",set.prep); st.put("lunch",set.lunch); st.put("rate",set.rate);
            st.put("rateNet", set.rateNet); st.put("tax",set.tax);st.put("cur",set.currency);
            st.put("loc",set.location); st.put("name", set.name); st.put("screen", set.screen);
            st.put("forgotOn", set.forgotOn);
            st.put("forgotHours",set.forgotHours);
            o.put("set", st);
            JSONArray arr = new JSONArray();
            for (Shift s : sorted()) {
                JSONObject j = new JSONObject();
                j.put("id",s.id); j.put("start",s.start); j.put("end",s.end);j.put("lunch",s.lunch);j.put("prep", s.prep);
                if (!s.note.isEmpty()) j.put("note", s.note);
                if (s.hasStartLoc()) {
                    j.put("sLat",s.sLat);j.put("sLon", s.sLon);
                }
                if (s.hasEndLoc()) {
                    j.put("eLat", s.eLat);j.put("eLon", s.eLon);
                }
                if (s.sHand) j.put("sHand", true);
                if (s.eHand) j.put("eHand", true);
                if (!s.breaks.isEmpty()) {
                    JSONArray b = new JSONArray();
                    for (long[] x : s.breaks) b.put(new JSONArray().put(x[0]).put(x[1]));
                    j.put("breaks", b);
                }
                arr.put(j);
            }
            o.put("shifts", arr);
            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Data fromJson(String text) {
        Data d = new Data();
        if (text == null || text.trim().isEmpty()) return d;
        try {
            JSONObject o = new JSONObject(text);
            JSONObject st = o.optJSONObject("set");
            if (st != null) {
                // Stored values outside range are pulled back in: forgotHours 30 becomes 24 and 0
                // becomes 1, tax above 99 becomes 99, and negative prep, lunch or rate become 0.
                d.set.prep = Math.max(0, st.optInt("prep", 0));
                d.set.lunch = Math.max(0, st.optInt("lunch", 30));
                d.set.rate = Math.max(0, st.optDouble("rate", 0));
                d.set.rateNet = st.optBoolean("rateNet", false);
                d.set.tax = Math.max(0, Math.min(99, st.optDouble("tax", 0)));
                d.set.currency = st.optString("cur", "");
                d.set.location = st.optBoolean("loc", true);
                d.set.name = st.optString("name", "");
                d.set.screen = st.optString("screen", "auto");
                d.set.forgotOn = st.optBoolean("forgotOn", true);
                d.set.forgotHours = Math.max(1, Math.min(24, st.optInt("forgotHours", 9)));
            }
            JSONArray arr = o.optJSONArray("shifts");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                Shift s = new Shift();
                s.id = j.optString("id", newId());
                // start is the one required field of a shift: if it is missing, the exception
                // aborts the whole parse and the result is marked damaged.
                s.start = j.getLong("start");
                s.end = j.optLong("end", 0);
                s.lunch = Math.max(0, j.optInt("lunch", 0));
                // Not clamped, so -1 survives as the marker for using the current default prep.
                s.prep = j.optInt("prep", -1);
                s.note = j.optString("note", "");
                if (j.has("sLat") && j.has("sLon")) {
                    s.sLat = j.getDouble("sLat");
                    s.sLon = j.getDouble("sLon");
                }
                if (j.has("eLat") && j.has("eLon")) {
                    s.eLat = j.getDouble("eLat");
                    s.eLon = j.getDouble("eLon");
                }
                s.sHand = j.optBoolean("sHand", false);
                s.eHand = j.optBoolean("eHand", false);
                JSONArray b = j.optJSONArray("breaks");
                if (b != null) for (int k = 0; k < b.length(); k++) {
                    JSONArray x = b.getJSONArray(k);
                    // A break stored without a second element reads as end 0, that is, still
                    // running.
                    s.breaks.add(new long[]{x.getLong(0), x.optLong(1, 0)});
                }
                d.shifts.add(s);
            }
        } catch (Exception e) {
            Data bad = new Data();
            bad.damaged = true;
            return bad;
        }
        return d;
    }
}
