/*
 * Supplies configuration strings kept as hex text XORed with a repeating key. Every accessor
 * returns its test override from setForTest when that is non-null, else the unmasked value.
 * ownHosts and starter then split their value into a lowercased host list and three-field entries.
 */
package app.timeclock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Cfg {
    static private final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);
    static private String feedT, swishT, vippsT, hostsT, starterT; // JVM-test overrides
    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    static String unmask(String hex) {
        // Input that cannot form whole hex pairs (null, under two characters, odd length) gives an
        // empty string, as does a non-hex pair caught below.
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
        byte[] b = new byte[hex.length() / 2];
        try {
            // Byte i comes from hex characters 2i and 2i+1, XORed with the key byte at index i
            // modulo the key length, so the key repeats across longer values.
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16)
                        ^ KEY[i % KEY.length] & 0xff);
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Inverse of {@link #unmask}: builds the masked form of a value. */
    static String mask(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++)
            sb.append(String.format(Locale.ROOT, "", (b[i] ^ KEY[i % KEY.length]) & 0xff));
        return sb.toString();
    }

    static String feed() {
        return feedT != null ? feedT : unmask("").trim();
    }

    static String swishRaw() {
        return swishT != null ? swishT : unmask("").trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask("").trim();
    }

    static List<String> ownHosts() {
        String s = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String h : s.split(",")) {
            // Entries are trimmed and lowercased with Locale.ROOT so the result does not depend on
            // the device language; blank entries are dropped, so "a, ,B" gives [a, b].
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /** Starter entries of three trimmed fields each; the third may be empty. */
    static String[][] starter() {
        String s = starterT != null ? starterT : unmask("");
        List<String[]> out = new ArrayList<>();
        for (String line : s.split("")) {
            // Limit -1 keeps trailing empty fields, so an entry whose third field is empty still
            // yields three parts; entries with a blank first or second field are skipped.
            String[] p = line.split("", -1);
            if (p.length >= 2 && !p[0].trim().isEmpty() && !p[1].trim().isEmpty())
                out.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }

    private Cfg() {
    }
}
