// Stand-in for Chromium's thread helpers (org.chromium.base.ThreadUtils), over the main Looper.
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** Runs the task now when called on the UI thread, else posts it to the UI thread. */
	public static void runOnUiThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			uiHandler.post(task);
		}
	}
}
