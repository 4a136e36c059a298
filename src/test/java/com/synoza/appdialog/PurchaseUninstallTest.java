/*
 * Tests two ways out of the page. A purchase that the billing activity reports as not bought
 * returns the user to the same page. The uninstall activity, started by an outside intent, deletes
 * the app's data, finishes every activity and calls System.exit. That exit would end the test JVM,
 * so the nested Runner adds the Exit interceptor for the package named in @Config. Each test
 * serves a version folder through its own Host and launches to the page, and tearDown stops all of
 * it.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.synoza.appdialog.iab.IaBActivity;
import com.synoza.appdialog.uninstall.UninstallActivity;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.Function;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(PurchaseUninstallTest.Runner.class)
@Config(instrumentedPackages = "com.synoza.appdialog.uninstall")
public class PurchaseUninstallTest
{
	/** The host runner, but System.exit(status) in an instrumented package ends no JVM: it keeps the status in the property "exit". */
	public static class Runner extends HostRunner
	{
		public Runner(Class<?> testClass) throws InitializationError
		{
			super(testClass);
		}

		/**
		 * Starts from every interceptor the host runner installs and appends Exit, so the base
		 * interception stays in place.
		 */
		@Override
		protected Collection<Interceptor> findInterceptors()
		{
			List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
			interceptors.add(new Exit());
			return interceptors;
		}
	}

	/**
	 * Both ways Robolectric dispatches an intercepted call lead to the static exit below. The
	 * lambda unboxes the first argument, and the handle is looked up with the call's own method
	 * type, so exit must keep the int parameter and void return of System.exit.
	 */
	public static class Exit extends Interceptor
	{
		public Exit()
		{
			super(new MethodRef(System.class, "exit"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature)
		{
			return (type, self, params) -> {
				exit((Integer) params[0]);
				return null;
			};
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException
		{
			return MethodHandles.lookup().findStatic(Exit.class, "exit", type);
		}

		public static void exit(int status)
		{
			// Kept as text, so status 0 reads back as "0"; the property outlives a test until it
			// is cleared.
			System.setProperty("exit", String.valueOf(status));
		}
	}

	private final Host host = new Host();

	@After
	public void tearDown() throws Exception
	{
		host.stopAll();
	}

	@Test
	public void unpaidPurchaseReturnsToThePage() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		WebViewActivity page = host.launchToPage();
		((WebViewJavaScriptInterface) page.getWebView().getJavascriptInterface("appdialog")).launchPurchase("pro");
		Intent purchase = shadowOf(Host.app()).peekNextStartedActivity();
		assertEquals(IaBActivity.class.getName(), purchase.getComponent().getClassName());
		// One step lets the billing activity run and finish. Its log line with response 1 shows
		// "pro" was not bought, and the page must be in front again.
		host.step();
		assertTrue(ShadowLog.getLogsForTag(IaBActivity.class.getName()).stream().anyMatch(l -> l.msg.equals("Not purchased: pro, response 1")));
		assertSame(page, host.front());
	}

	@Test
	public void uninstallDeletesTheDataClosesTheAppAndEndsTheProcess() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		WebViewActivity page = host.launchToPage();
		File data = Host.app().getStorage().getDataDir();
		// Cleared so a value left by an earlier run can't satisfy the final assertion.
		System.clearProperty("exit");

		// started from outside, by the intent that names its package and class
		Intent outside = new Intent().setClassName("de.appdialog.dbvc", "com.synoza.appdialog.uninstall.UninstallActivity");
		// Resolving through the package manager checks the manifest entry: the intent from outside
		// must reach UninstallActivity, and that activity must be exported or other apps couldn't
		// start it.
		ActivityInfo resolved = Host.app().getPackageManager().resolveActivity(outside, 0).activityInfo;
		assertEquals(UninstallActivity.class.getName(), resolved.name);
		assertTrue(resolved.exported);
		Activity uninstall = host.start(outside);
		// The whole uninstall has happened by the time start returns: the data folder is gone,
		// both activities are finishing and status 0 is recorded.
		assertFalse(data.exists());
		assertTrue(page.isFinishing());
		assertTrue(uninstall.isFinishing());
		assertEquals("0", System.getProperty("exit"));
	}
}
