/*
 * Shared background executor that runs tasks in order on one daemon thread, plus a handler that
 * posts work to the main thread.
 */
package app.timeclock;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Lib {
	private Lib() {}
	static final ExecutorService BG = Executors.newSingleThreadExecutor(
			r -> { Thread t = new Thread(r, "timeclock-bg"); t.setDaemon(true); return t; });
	static final Handler MAIN = new Handler(Looper.getMainLooper());
}
