package app.timeclock;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Opens Swish or Vipps / MobilePay for a payment to the configured number. */
final class Pay {
    static final String SWISH_PKG = "se.bankgirot.swish";

    private Pay() {}

    /** Just the digits, normalized to country code 46 (0701.. -> 46701..). */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        }
        String n = d.toString();
        // The international prefix 00 is dropped: 0046701234567 becomes 46701234567. A national
        // number loses its 0: "070-123 45 67" gives 0701234567, which becomes 46701234567.
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // 46 followed by 8 to 10 digits
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /**
     * Just letters, digits and a little punctuation, at most 50 characters,
     * so nothing odd from the user's note reaches an intent.
     */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // The 50-character cap counts kept characters before trimming, so trailing spaces can
        // leave the result shorter.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** The Swish payment link with the number and, if any, the message. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Fallback: swish://payment?data=<json> */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        String json = "{\"version\":1,"
                + "\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\""
                        + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        // The whole JSON object is URL-encoded as the single data parameter.
        return "swish://payment?data=" + Uri.encode(json);
    }

    static boolean installed(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }

    /**
     * Start Swish with the note. Returns 0 if Swish was opened, 1 if it is
     * not installed, 2 if the number is missing or no link was accepted.
     */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        // The install check comes first so the caller can tell "not installed" (1) apart from "no
        // link accepted" (2).
        if (!installed(a, SWISH_PKG)) return 1;
        for (String u : new String[]{url, swishDataUrl(Cfg.swishRaw(), message)}) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))
                        .setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException
                     | SecurityException ignore) {
                // try the next link form
            }
        }
        return 2;
    }

    // Vipps / MobilePay: the number is copied to the clipboard and the app opened.
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    static boolean vippsAvailable() {
        return !vippsNumber(Cfg.vippsRaw()).isEmpty();
    }

    /** Country code + number with a leading +. */
    static String vippsNumber(String raw) {
        // Uses the same normalization as Swish, so only numbers that become 46 followed by 8 to 10
        // digits are accepted.
        String n = swishNumber(raw);
        return n.isEmpty() ? "" : "+" + n;
    }

    /** @return 0 done, 1 not installed, 2 number missing or app could not be opened */
    static int openVipps(Activity a) {
        String num = vippsNumber(Cfg.vippsRaw());
        if (num.isEmpty()) return 2;
        String pkg = null;
        // The first installed package in VIPPS_PKGS order is used.
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The number is copied before the launch, so it is on the clipboard when the app opens. It
        // stays copied even if the launch fails.
        copySensitive(a, num);
        try {
            a.startActivity(launch);
            return 0;
        } catch (ActivityNotFoundException | SecurityException e) {
            return 2;
        }
    }

    /** Copies text to the clipboard, marked as sensitive on API 33+. */
    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager)
                c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
