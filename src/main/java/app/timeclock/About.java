/*
 * Builds the about dialog as a centered column of four text lines, adds one support button for
 * each payment route that Pay reports as available, and shows the column scrollable with a Close
 * button. Each button's click runs Pay's opener and passes its int result to result, which turns
 * the failure codes into toasts.
 */
package app.timeclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** The about dialog: icon, name, version and tagline, with the Swish and Vipps support buttons
 *  of {@link Pay} when a number is configured. */
final class About {
	private About() {}

	static void show(final Activity a, String icon, String name, String version, String tagline) {
		LinearLayout col = Dlg.column(a);
		col.setGravity(Gravity.CENTER_HORIZONTAL);
		col.addView(centered(Ui.text(a, icon, 64, Ui.ACCENT, true)));
		col.addView(centered(Ui.text(a, name, 22, Ui.TEXT, true)));
		col.addView(centered(Ui.text(a, "Version " + version, 15, Ui.DIM, false)));
		col.addView(centered(Ui.text(a, tagline, 15, Ui.TEXT, false)));
		// Each button is added only when its route is available, so with neither the dialog holds
		// just the text lines.
		if (Pay.swishAvailable())
			col.addView(Ui.button(a, "Support with Swish", Ui.BTN, Ui.TEXT,
					v -> result(a, Pay.openSwish(a, name))), Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 12, 0, 0));
		if (Pay.vippsAvailable())
			col.addView(Ui.button(a, "Support with Vipps / MobilePay", Ui.BTN, Ui.TEXT,
					v -> result(a, Pay.openVipps(a))), Ui.lpMargin(a, MATCH_PARENT, WRAP_CONTENT, 0, 0, 8, 0, 0));
		Dlg.builder(a).setView(Dlg.scroll(a, col)).setPositiveButton("Close", null).show();
	}

	private static TextView centered(TextView t) {
		t.setGravity(Gravity.CENTER);
		return t;
	}

	/** 1 and 2 are Pay's "not installed" and "could not be opened". */
	private static void result(Activity a, int r) {
		// Any other code, such as a successful open, shows nothing.
		if (r == 1) Toast.makeText(a, "The app is not installed.", Toast.LENGTH_LONG).show();
		else if (r == 2) Toast.makeText(a, "The app could not be opened.", Toast.LENGTH_LONG).show();
	}
}
