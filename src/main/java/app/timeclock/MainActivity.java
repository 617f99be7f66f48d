/*
 * Hosts the app's single screen: a header with a title and settings button, a body showing one of
 * three tab screens, and a bottom tab bar, with calendar and settings overlays on top. The screen
 * views are made once in createViews. build moves them into a fresh view tree on creation and on
 * every configuration change, keeping their state and overlay visibility. Stamping, pausing and
 * permission answers go through Stamps and Store, and nearly every change ends in refreshAll,
 * which updates the month labels and the screens. Back closes the overlays first, then returns to
 * the first tab.
 */
package app.timeclock;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Index of the selected tab, 0 to 2; it outlives build(), so a rebuild reopens the same tab.
	 */
	private int tab;
	boolean wide;

	/** the month being viewed */
	YearMonth month = YearMonth.now();

	private FrameLayout root, body;
	private final TextView[] tabViews = new TextView[3];
	private TextView title;
	/**
	 * Each monthBar() call adds its label here, so refreshAll can update every bar at once.
	 */
	private final List<TextView> monthLabels = new ArrayList<>();

	// screens -- created once, re-attached on every build()
	StampScreen stamp;
	MonthScreen monthScreen;
	PayScreen pay;
	SettingsScreen settings;
	CalendarScreen calendar;

	@Override protected void onCreate(Bundle b) {
		super.onCreate(b);
		getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
		// The screens must exist before build(), which only re-attaches them.
		createViews();
		build();
		registerBackGesture();
	}

	@Override protected void onStart() {
		super.onStart();
		UpdateCheck.auto(this);
		Reminder.update(this);
		// Runs each time the activity becomes visible, so the screens show current data after
		// returning.
		refreshAll();
		askForNotifications();
	}

	@Override public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);
		// A full rebuild lets wide and the layout follow the new screen width.
		build();
	}

	/** Ask for notification permission once (Android 13+) */
	private void askForNotifications() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
		// The asked flag is stored, so a refusal is not followed by another prompt on later
		// starts.
		if (Store.askedNotifications(this)) return;
		if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED) return;
		Store.setAskedNotifications(this);
		requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 11);
	}

	/** user override wins; otherwise treat anything at 600dp+ as a tablet */
	boolean isTablet() {
		String pref = Store.screen(this);
		// Any stored value other than tablet or phone falls back to the size check; e.g. a 600dp
		// smallest width counts as a tablet.
		if (pref.equals("tablet")) return true;
		if (pref.equals("phone")) return false;
		return getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	private void createViews() {
		Ui.k = isTablet() ? 1.15f : 1f;
		stamp = new StampScreen(this);
		monthScreen = new MonthScreen(this);
		pay = new PayScreen(this);
		settings = new SettingsScreen(this);
		// Overlays start hidden; after that, build keeps whatever visibility they have.
		settings.setVisibility(View.GONE);
		calendar = new CalendarScreen(this);
		calendar.setVisibility(View.GONE);
	}

	private static void detach(View v) {
		// A view can have only one parent, so it must leave the old tree before it is added to the
		// new one.
		if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
	}

	void build() {
		// Overlay visibility is read before detaching and restored after re-adding.
		boolean settingsOpen = settings.getVisibility() == View.VISIBLE;
		boolean calendarOpen = calendar.getVisibility() == View.VISIBLE;
		// the views keep their state, so they only need to leave their old parent
		detach(stamp); detach(monthScreen); detach(pay); detach(settings); detach(calendar);

		// Needs both tablet mode and 720dp of current width; e.g. a tablet 600dp wide in portrait
		// is not wide.
		wide = isTablet() && getResources().getConfiguration().screenWidthDp >= 720;

		root = new FrameLayout(this);
		root.setBackgroundColor(Ui.BG);
		// edge-to-edge: inset for system bars, display cutout and the keyboard
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
			Insets i = insets.getInsets(
					WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout()
					| WindowInsetsCompat.Type.ime());
			v.setPadding(i.left, i.top, i.right, i.bottom);
			// Consuming the insets keeps child views from applying the same padding again.
			return WindowInsetsCompat.CONSUMED;
		});
		setContentView(root);
		ViewCompat.requestApplyInsets(root);

		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);

		// header row -- title + settings button
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 8), 0);
		title = Ui.text(this, "", 22, Ui.TEXT, true);
		// Width 0 with weight 1 lets the title fill the space the button leaves.
		header.addView(title, Ui.lp(0, WRAP_CONTENT, 1));
		header.addView(Ui.iconButton(this, R.drawable.ic_settings, 24, v -> showSettings(true)),
				Ui.lp(WRAP_CONTENT, WRAP_CONTENT, 0));
		page.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		body = new FrameLayout(this);
		// Height 0 with weight 1 gives the body all the height left between the header and the nav
		// bar.
		page.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		// bottom nav
		LinearLayout nav = new LinearLayout(this);
		nav.setBackgroundColor(Ui.CARD);
		int[] labels = { R.string.tab_stamp, R.string.tab_month, R.string.tab_pay };
		for (int i = 0; i < 3; i++) {
			final int idx = i;
			// The first tab's label is drawn larger than the others, 20 against 14.
			TextView t = Ui.text(this, getString(labels[i]), i == 0 ? 20 : 14, Ui.DIM, true);
			t.setGravity(Gravity.CENTER);
			t.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
			t.setOnClickListener(v -> selectTab(idx));
			Ui.pressable(t, Ui.CARD, 0, this);
			tabViews[i] = t;
			nav.addView(t, Ui.lp(0, WRAP_CONTENT, 1));
		}
		page.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		for (View v : new View[]{ stamp, monthScreen, pay })
			body.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// Both overlays go into root above the page, so when visible they cover the header, body
		// and nav. Settings is added last and so sits above the calendar.
		root.addView(calendar, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		calendar.setVisibility(calendarOpen ? View.VISIBLE : View.GONE);
		root.addView(settings, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);

		// Reapplies the remembered tab, which sets the title and screen visibility in the new
		// tree.
		selectTab(tab);
		refreshAll();
	}

	void selectTab(int i) {
		tab = i;
		View[] views = { stamp, monthScreen, pay };
		int[] titles = { R.string.title_stamp, R.string.title_month, R.string.title_pay };
		for (int k = 0; k < 3; k++) {
			// Only the chosen screen is visible; the others are GONE and take no space.
			views[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
			tabViews[k].setTextColor(k == i ? Ui.ACCENT : Ui.DIM);
		}
		title.setText(titles[i]);
		refreshAll();
	}

	void showSettings(boolean show) {
		settings.setVisibility(show ? View.VISIBLE : View.GONE);
		// Settings reloads its contents only when opened.
		if (show) settings.refresh();
	}

	void showCalendar(boolean show) {
		calendar.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) calendar.open();
	}

	/** prev / month label / next -- tapping the label jumps back to the current month */
	View monthBar() {
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), 0);
		TextView prev = Ui.button(this, "◀", Ui.BTN, Ui.TEXT, v -> { month = month.minusMonths(1); refreshAll(); });
		TextView next = Ui.button(this, "▶", Ui.BTN, Ui.TEXT, v -> { month = month.plusMonths(1); refreshAll(); });
		// Each bar gets its own label, and refreshAll keeps every label in step with month.
		TextView label = Ui.text(this, Dlg.monthLabel(month), 18, Ui.TEXT, true);
		label.setGravity(Gravity.CENTER);
		label.setOnClickListener(v -> { month = YearMonth.now(); refreshAll(); });
		monthLabels.add(label);
		bar.addView(prev, Ui.lp(Ui.dp(this, 56), WRAP_CONTENT, 0));
		bar.addView(label, Ui.lp(0, WRAP_CONTENT, 1));
		bar.addView(next, Ui.lp(Ui.dp(this, 56), WRAP_CONTENT, 0));
		return bar;
	}

	// ---- stamping ----

	void stampTap() {
		Data.Shift open = Store.data(this).open();
		// When Stamps.tooSoon flags the open shift, the stamp waits for confirmation, with the
		// shift's start time in the message; otherwise it happens at once.
		if (Stamps.tooSoon(open, System.currentTimeMillis())) {
			Dlg.confirm(this, getString(R.string.too_soon, Calc.clock(open.start)), R.string.leave_anyway, this::doStamp);
		} else {
			doStamp();
		}
	}

	/** The pause button: mark a pause now, or resume the one in progress. */
	void pauseTap() {
		Boolean paused = Stamps.togglePause(this, System.currentTimeMillis());
		// Null means nothing was toggled, so there is no message and no refresh.
		if (paused == null) return;
		Toast.makeText(this, getString(paused ? R.string.msg_paused : R.string.msg_resumed,
				Calc.clock(System.currentTimeMillis())), Toast.LENGTH_SHORT).show();
		refreshAll();
	}

	private void doStamp() {
		Stamps.Result r = Stamps.toggle(this, System.currentTimeMillis());
		Toast.makeText(this, Stamps.message(this, r), Toast.LENGTH_LONG).show();
		// The screens refresh before any location work, so the stamp shows at once; locate calls
		// refreshAll again when it finishes.
		refreshAll();
		if (!Store.data(this).set.location) return;
		// Ask for location permission once, the first time a stamp needs it.
		if (!Locator.allowed(this) && !Store.askedLocation(this)) {
			Store.setAskedLocation(this);
			// The stamp result is kept so its place can still be looked up once the permission
			// answer arrives.
			pendingPlace = r;
			requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, 21);
			return;
		}
		Stamps.locate(this, r, this::refreshAll);
	}

	private Stamps.Result pendingPlace; // remembered across the permission dialog

	@Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
		super.onRequestPermissionsResult(req, perms, res);
		// Codes 21 and 22 are both treated as location requests; doStamp uses 21.
		boolean loc = req == 21 || req == 22;
		if (loc && SettingsScreen.granted(res) && pendingPlace != null) {
			Stamps.Result r = pendingPlace;
			// Cleared before locating, so the same stamp is not located twice.
			pendingPlace = null;
			Stamps.locate(this, r, this::refreshAll);
		}
		// Settings hears about every answer, whatever the request code.
		settings.permissionAnswered();
	}

	void dataChanged() {
		// Persists the data, updates the widgets, then redraws every screen.
		Store.save(this);
		StampWidget.updateAll(this);
		refreshAll();
	}

	void refreshAll() {
		for (TextView t : monthLabels) t.setText(Dlg.monthLabel(month));
		stamp.refresh();
		monthScreen.refresh();
		pay.refresh();
		// The calendar refreshes here only while visible; opening it goes through open instead.
		if (calendar.getVisibility() == View.VISIBLE) calendar.refresh();
	}

	@Override public void onBackPressed() {
		// Back closes settings first, then the calendar, then returns to the first tab, and leaves
		// only from the first tab.
		if (settings.getVisibility() == View.VISIBLE) { showSettings(false); return; }
		if (calendar.getVisibility() == View.VISIBLE) { showCalendar(false); return; }
		if (tab != 0) { selectTab(0); return; }
		super.onBackPressed();
	}

	/** route the system back gesture through onBackPressed on Android 13+ */
	private void registerBackGesture() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
		}
	}
}
