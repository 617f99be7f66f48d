package app.timeclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

/** Performs one stamp toggle, then finishes.
 *  Asks before leaving too soon after arriving, and asks once for the
 *  location permission when location stamps are switched on. */
public class StampActivity extends Activity {

    /**
     * The stamp result is kept across the permission request so it can still get a location
     * afterwards.
     */
    private Stamps.Result pending;
    /** Set once the stamp is made, so that a recreated activity never makes it a second time. */
    private boolean stamped;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Recreated after the stamp, e.g. by a rotation: a permission answer still to come reaches
        // this instance with the kept result; otherwise the first instance attaches the location.
        if (b != null && b.getBoolean("stamped")) {
            stamped = true;
            pending = (Stamps.Result) b.getSerializable("pending");
            if (pending == null) finish();
            return;
        }
        Data d = Store.data(this);
        Data.Shift open = d.open();
        long now = System.currentTimeMillis();

        // A leave-only launch must never start a shift.
        if (open == null && getIntent() != null
                && getIntent().getBooleanExtra(Reminder.EXTRA_LEAVE_ONLY, false)) {
            // A leave-only stamp with no open shift: explain it, no accidental arrival.
            Toast.makeText(this, R.string.rem_already_out, Toast.LENGTH_LONG).show();
            Reminder.cancelNote(this);
            finish();
            return;
        }

        if (Stamps.tooSoon(open, now)) {
            AlertDialog dlg = Dlg.builder(this)
                    .setMessage(getString(R.string.too_soon, Calc.clock(open.start)))
                    .setPositiveButton(R.string.leave_anyway, (x, w) -> go())
                    .setNegativeButton(R.string.cancel, (x, w) -> finish())
                    .create();
            // Dismissing with back also finishes, so the activity never lingers without UI.
            dlg.setOnCancelListener(x -> finish());
            dlg.show();
            return;
        }
        go();
    }

    private void go() {
        // The stamp is recorded before any location work, so it stands even if location is denied
        // or fails.
        Stamps.Result r = Stamps.toggle(this, System.currentTimeMillis());
        stamped = true;
        Toast.makeText(this, Stamps.message(this, r), Toast.LENGTH_LONG).show();

        Data d = Store.data(this);
        if (!d.set.location) { finish(); return; }

        // The permission is requested at most once.
        if (!Locator.allowed(this) && !Store.askedLocation(this)) {
            Store.setAskedLocation(this);
            pending = r;
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 21);
            return;
        }
        Stamps.locate(this, r, this::finish);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("stamped", stamped);
        out.putSerializable("pending", pending);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        boolean ok = false;
        // Either fine or coarse is enough. Empty grants, from an interrupted request, just finish.
        for (int g : grants) if (g == PackageManager.PERMISSION_GRANTED) ok = true;
        if (ok && pending != null) Stamps.locate(this, pending, this::finish);
        else finish();
    }
}
