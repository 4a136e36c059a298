/*
 * Base of the page tests. Every test runs under HostRunner with its own Host, whose stopAll() in
 * tearDown ends the activities and the stub server. The helpers reach the JavaScript interface the
 * page activity registers as appdialog, write files into the app's files folder, start an intent
 * and wait for the new page, run scripts in Rhino, and answer a permission request as the system
 * would.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.After;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of the page's jobs share: the host, the page's appdialog object and its values, the files folder. */
@RunWith(HostRunner.class)
public abstract class PageTest
{
	/**
	 * JUnit makes one test instance per test method, so each test gets a fresh Host and a fresh
	 * activity list.
	 */
	protected final Host host = new Host();

	@After
	public void tearDown() throws Exception
	{
		host.stopAll();
	}

	protected static WebViewJavaScriptInterface page(WebViewActivity activity)
	{
		return (WebViewJavaScriptInterface) activity.getWebView().getJavascriptInterface("appdialog");
	}

	/** The value the page in front reads under the key. */
	protected String value(String key)
	{
		// The front activity must be a page activity, or the cast throws.
		return page((WebViewActivity) host.front()).getValue(key);
	}

	protected static File file(String name, String content) throws Exception
	{
		File file = new File(Host.app().getStorage().getFilesDir(), name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** Starts the intent's activity and steps until a new WebViewActivity shows its page; returns that page's url. */
	protected String pageAfter(Intent intent)
	{
		Activity before = host.front();
		host.start(intent);
		// The new page must differ from the one in front before the start, so a page already
		// loaded does not end the wait at once.
		if (!host.until(() -> host.front() != before && host.front() instanceof WebViewActivity && ((WebViewActivity) host.front()).isPageLoaded(), 60))
			throw new AssertionError("no page; in front: " + host.front());
		return ((WebViewActivity) host.front()).getWebView().getUrl();
	}

	/** Runs the scripts in one scope of the page's script engine (Rhino); returns the last one's value as text. */
	protected static String evaluate(String... scripts)
	{
		Context js = Context.enter();
		try
		{
			// All scripts share this one scope, so names defined by an earlier script are visible
			// to later ones.
			Scriptable scope = js.initStandardObjects();
			Object value = null;
			for (String script : scripts)
				value = js.evaluateString(scope, script, "page", 1, null);
			return Context.toString(value);
		}
		finally
		{
			// exit() pairs with enter() on this thread even when a script throws.
			Context.exit();
		}
	}

	/** Answers the permission screen that the activity opened as the system returns its result: all allowed, or all denied. */
	protected static void answerPermissions(Activity activity, boolean allow)
	{
		// The permission request shows up as an activity started for result; its intent lists the
		// requested names under the extra read next.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// On allow, the permissions are also granted to the application, so later permission
		// checks see them and not only the result.
		if (allow)
			shadowOf(Host.app()).grantPermissions(names);
		// the result carries the request's names with their results
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent(request).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
	}
}
