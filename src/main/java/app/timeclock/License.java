/*
 * Reads the bundled LICENSE.txt asset as UTF-8 and fills in the contact placeholder from a string
 * resource. The text is then shown in a scrollable, selectable dark dialog.
 */
package app.timeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class License {
	private License() {}

	static String text(Context c) {
		// If the asset can't be opened or read, the catch returns an empty string and the dialog
		// opens with no text.
		try (InputStream in = c.getAssets().open("LICENSE.txt")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096]; int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8)
					.replace("{CONTACT}", c.getString(R.string.contact_email));
		} catch (Exception e) { return ""; }
	}

	static void show(final Activity a) {
		TextView tv = new TextView(a);
		tv.setText(text(a));
		tv.setTextSize(15);
		tv.setTextColor(Color.parseColor("#E0E0E0"));
		tv.setLineSpacing(0, 1.15f);
		tv.setTextIsSelectable(true);
		// 20dp in pixels, e.g. 40 at density 2, used for the side padding, with half of it above
		// and below.
		int p = Math.round(a.getResources().getDisplayMetrics().density * 20);
		tv.setPadding(p, p / 2, p, p / 2);
		ScrollView sv = new ScrollView(a);
		sv.addView(tv);
		new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
				.setTitle("Terms of use").setView(sv)
				.setPositiveButton(a.getString(android.R.string.ok), null).show();
	}
}
