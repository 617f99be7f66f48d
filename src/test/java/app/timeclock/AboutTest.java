/*
 * Drives About.show under Robolectric with one payment number set at a time, then checks which
 * support button appears and what its click does. A payment app is made present by installing a
 * package record into the shadow package manager, and the started intent, toast or clipboard is
 * read back through shadows.
 */
package app.timeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about dialog's Swish and Vipps support buttons, with the numbers set as the hidden values
 *  would set them and Robolectric's package manager standing in for the payment apps. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends UiHelp {

    private static void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(ctx().getPackageManager()).installPackage(p);
    }

    private void about() {
        About.show(a, "@", "Time Clock", "1.0", "tagline");
    }

    @Test
    public void swishButtonOpensThePaymentLinkOrSaysItIsMissing() {
        // Only the Swish number is set, so the dialog must not offer the Vipps button.
        Cfg.setForTest(null, "070-123 45 67", null, null, null);
        start();
        about();
        assertFalse(texts(dialogView()).contains("Vipps"));
        // The package is not installed yet, so the click yields Pay's not-installed code and the
        // matching toast.
        click(find(dialogView(), "Support with Swish"));
        assertEquals("The app is not installed.", toast());

        install(Pay.SWISH_PKG);
        click(find(dialogView(), "Support with Swish"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        // The typed "070-123 45 67" arrives as 46701234567, with the space and dash dropped and
        // the leading 0 replaced by 46, and the app name goes into the message percent-encoded.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701234567&msg=Time%20Clock", i.getDataString());
    }

    @Test
    public void vippsButtonCopiesTheNumberAndLaunchesTheApp() {
        Cfg.setForTest(null, null, "0701234567", null, null);
        install("no.dnb.vipps");
        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "no.dnb.vipps";
        r.activityInfo.name = "no.dnb.vipps.Main";
        // The launcher entry gives the package an activity to start, which the last assertion
        // reads back as the started component.
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("no.dnb.vipps"), r);
        start();
        about();
        assertFalse(texts(dialogView()).contains("Swish"));
        click(find(dialogView(), "Support with Vipps / MobilePay"));
        ClipboardManager cm = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the number in international form: "0701234567" becomes
        // "+46701234567".
        assertEquals("+46701234567", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("no.dnb.vipps", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }
}
