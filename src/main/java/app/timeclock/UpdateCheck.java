package app.timeclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * The update check. The feed (Cfg.feed()) answers a JSON object with versionCode, versionName
 * and url; a version is new when its versionCode is above the installed one. What a check found,
 * and when it last ran, is kept in SharedPreferences.
 */
final class UpdateCheck {
	private UpdateCheck() {}

	/** The notification icon; set by the caller, since this class takes no R. */
	static int SMALL_ICON;
	static final String CHANNEL = "updates";
	static final int NOTE_ID = 7002;
	private static final long DAY_MS = 24 * 3_600_000L;
	private static final int NEWEST = 0, AVAILABLE = 1, UNREACHABLE = 2;

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("update", Context.MODE_PRIVATE);
	}

	private static long installedCode(Context c) {
		try {
			return PackageInfoCompat.getLongVersionCode(
					c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
		} catch (Exception e) { return 0; }
	}

	/** The installed versionName; empty if the lookup fails. */
	static String versionLine(Context c) {
		try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
		catch (Exception e) { return ""; }
	}

	/** A version that a check found and that is still newer than the installed one. */
	private static boolean found(Context c) {
		return prefs(c).getLong("code", 0) > installedCode(c);
	}

	static String label(Context c) {
		return found(c) ? "Version " + prefs(c).getString("name", "") + " is available"
				: "Check for updates";
	}

	/** Reads the feed on Lib.BG and hands NEWEST, AVAILABLE or UNREACHABLE to Lib.MAIN. */
	private static void check(Context c, IntConsumer done) {
		Context app = c.getApplicationContext();
		String feed = Cfg.feed();
		prefs(app).edit().putLong("last", System.currentTimeMillis()).apply();
		Lib.BG.execute(() -> {
			int r;
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(feed).openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = con.getInputStream()) {
					byte[] buf = new byte[4096]; int n;
					while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				} finally { con.disconnect(); }
				JSONObject o = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
				long code = o.getLong("versionCode");
				prefs(app).edit().putLong("code", code).putString("name", o.optString("versionName"))
						.putString("url", o.optString("url")).apply();
				r = code > installedCode(app) ? AVAILABLE : NEWEST;
			} catch (Exception e) { r = UNREACHABLE; }
			int result = r;
			Lib.MAIN.post(() -> done.accept(result));
		});
	}

	/** Checks now and shows the outcome in a dialog. */
	static void status(Activity a) {
		if (Cfg.feed().isEmpty()) { message(a, "No update feed is set up in this build."); return; }
		check(a, r -> {
			if (a.isFinishing() || a.isDestroyed()) return;
			if (r == AVAILABLE) available(a);
			else message(a, r == NEWEST ? "You have the newest version, " + versionLine(a) + "."
					: "Could not reach the update server.");
		});
	}

	/** On start: at most once a day and only with a feed, the same check in the background. */
	static void auto(Activity a) {
		if (Cfg.feed().isEmpty()
				|| System.currentTimeMillis() - prefs(a).getLong("last", 0) < DAY_MS) return;
		check(a, r -> {
			if (r == AVAILABLE && !a.isFinishing() && !a.isDestroyed()) available(a);
		});
	}

	private static void message(Activity a, String text) {
		Dlg.builder(a).setTitle("Updates").setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** The "available" dialog; its download button only for a url on one of Cfg.ownHosts(). */
	private static void available(Activity a) {
		SharedPreferences p = prefs(a);
		String url = p.getString("url", "");
		String host = Uri.parse(url).getHost();
		AlertDialog.Builder b = Dlg.builder(a).setTitle("Updates")
				.setMessage("Version " + p.getString("name", "") + " is available. You have "
						+ versionLine(a) + ".")
				.setNegativeButton("Close", null);
		if (host != null && Cfg.ownHosts().contains(host.toLowerCase(Locale.ROOT)))
			b.setPositiveButton("Download", (d, w) -> {
				try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
				catch (RuntimeException ignored) {}
			});
		b.show();
	}

	/** After the app was updated: forgets a found version that is now installed and says so. */
	static void afterReplaced(Context c) {
		if (!found(c)) prefs(c).edit().remove("code").remove("name").remove("url").apply();
		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) return;
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Updates",
				NotificationManager.IMPORTANCE_DEFAULT));
		PendingIntent tap = PendingIntent.getActivity(c, 4,
				new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		nm.notify(NOTE_ID, new Notification.Builder(c, CHANNEL)
				.setSmallIcon(SMALL_ICON)
				.setContentTitle("App updated")
				.setContentText("Updated to version " + versionLine(c) + ".")
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build());
	}
}
