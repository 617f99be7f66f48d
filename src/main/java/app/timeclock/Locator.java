package app.timeclock;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

final class Locator {
	private Locator() {}

	static final long WAIT_MS = 8000;          // give the fix up to 8s, no longer
	private static final long FRESH_MS = 120_000;   // last-known this fresh -> use instantly
	/**
	 * Six hours: 6 × 3,600,000 = 21,600,000 ms.
	 */
	private static final long STALE_MS = 6 * 3_600_000; // older than this -> don't trust as a fallback

	static boolean allowed(Context c) {
		return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/** Called with {lat, lon} or null. Asks the system for a current fix with a
	 *  hard timeout so it can't hang. Falls back to a recent-enough last-known,
	 *  and always calls back, so the caller never waits forever. */
	interface Got { void got(double[] latLon); }

	private static double[] arr(Location l) { return new double[]{ l.getLatitude(), l.getLongitude() }; }

	static void fetch(final Context c, final Got cb) {
		// Without permission or a LocationManager the answer is null, immediately.
		if (!allowed(c)) { cb.got(null); return; }
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) { cb.got(null); return; }

		// Newest last-known across providers. Unless it is fresh, it only serves
		// as a fallback for if everything else fails.
		Location cached = null;
		// Provider queries may throw; then there is no cached fix at all.
		try {
			for (String p : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(p);
				if (l != null && (cached == null || l.getTime() > cached.getTime())) cached = l;
			}
		} catch (RuntimeException e) { cached = null; }
		final long now = System.currentTimeMillis();
		// Only a fix under STALE_MS old can be a fallback; e.g. one from 7 hours ago gives null.
		final double[] fallback = (cached != null && now - cached.getTime() < STALE_MS) ? arr(cached) : null;

		// If the last-known is fresh, just use it -- instant.
		if (cached != null && now - cached.getTime() < FRESH_MS) { cb.got(arr(cached)); return; }

		// Otherwise ask the system for a current fix. We accept the FIRST fix from
		// ANY provider (not all of them) and give up after WAIT_MS regardless, so a
		// provider that never answers can't stall the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Only the enabled network and GPS providers are asked.
			final List<String> provs = new ArrayList<>();
			try {
				for (String s : new String[]{ LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER })
					if (lm.isProviderEnabled(s)) provs.add(s);
			} catch (RuntimeException e) { provs.clear(); }
			if (!provs.isEmpty()) {
				// done lets only the first outcome reach cb: the deadline, a fix, or every
				// provider answering empty.
				final boolean[] done = { false };
				final int[] pending = { provs.size() }; // give up only once EVERY provider has answered empty
				final CancellationSignal cancel = new CancellationSignal();
				// Hard deadline: hand back the fallback (or nothing). Never hang.
				Lib.MAIN.postDelayed(() -> {
					// Cancelling stops requests still outstanding.
					if (done[0]) return; done[0] = true; cancel.cancel();
					cb.got(fallback);
				}, WAIT_MS);
				for (String p : provs) {
					try {
						lm.getCurrentLocation(p, cancel, c.getMainExecutor(), loc -> {
							if (done[0]) return;
							pending[0]--;
							if (loc != null) { done[0] = true; cancel.cancel(); cb.got(arr(loc)); }
							else if (pending[0] <= 0) { done[0] = true; cb.got(fallback); }
						});
					} catch (RuntimeException e) { pending[0]--; } // provider refused the request
				}
				// If every provider threw instead of answering, fall back right away.
				if (pending[0] <= 0 && !done[0]) { done[0] = true; cb.got(fallback); }
				// Return so the fallback below isn't delivered a second time.
				return;
			}
		}
		// Below API 30, or with no enabled provider, the fallback is handed back at once; it may
		// be null.
		cb.got(fallback);
	}
}
