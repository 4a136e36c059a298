/*
 * Checks the reports the app posts to the stub server. An uncaught exception on any thread goes to
 * the earlier default handler, is posted with device info, version and stack trace, and is shown
 * as a toast. A sync that the server answers with an error posts that answer and the lsync value.
 */
package com.synoza.appdialog;

import com.synoza.util.CrashHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CrashReportTest extends PageTest
{
	@Test
	public void anUncaughtExceptionPostsDeviceInfoAndStack() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		host.launchToPage();
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		// On a device the platform's handler (it ends the process) is the default before the app installs its own, and
		// CrashHandler passes the crash on to it; with none it calls System.exit. A recorder stands in for it here.
		List<Throwable> ended = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.add(e));
		// init runs again after the recorder is installed, so the recorder is the default handler
		// that CrashHandler finds.
		CrashHandler.getInstance().init(Host.app());

		Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
		crashing.start();
		// Waits for the thread to end, at most 20 seconds; the assertions below rely on the
		// handler having finished by then.
		crashing.join(20000);

		assertEquals(1, ended.size());
		assertEquals("boom", ended.get(0).getMessage());
		assertEquals(1, host.server.getCrashLogs().size());
		String log = host.server.getCrashLogs().get(0);
		assertTrue(log, log.startsWith("Crash:\n") && log.contains("\nMODEL=") && log.contains("versionName="));
		assertTrue(log, log.contains("java.lang.IllegalStateException: boom\n\tat " + CrashReportTest.class.getName()));
		assertTrue(ShadowToast.showedToast(Host.app().getString(R.string.app_crashed)));
	}

	@Test
	public void aFailedSyncPostsItsReport() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\nerror=down for maintenance\n"));
		host.launch();

		// The report is posted without any user step, so the test polls host.until with a limit of
		// 30 until one arrives.
		assertTrue(host.until(() -> !host.server.getCrashLogs().isEmpty(), 30));
		String log = host.server.getCrashLogs().get(0);
		assertTrue(log, log.startsWith("Error:\nSync State failed:\n") && log.contains("<error>down for maintenance</error>"));
		assertTrue(log, log.contains("\nlsync=20261201120000\n"));
	}
}
