package com.synoza.appdialog;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** What the tests of the page's jobs share: the host, the page's appdialog object and its values, the files folder. */
@RunWith(HostRunner.class)
@Config(shadows = PageTest.TextToast.class)
public abstract class PageTest
{
	/** A text toast has a view with its message, as on a device for the app's target SDK 29; Robolectric's has none. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast
	{
		@Implementation
		@Override
		protected View getView()
		{
			if (super.getView() == null)
			{
				TextView message = new TextView(Host.app());
				message.setId(android.R.id.message);
				setView(message);
			}
			return super.getView();
		}
	}

	protected final Host host = new Host();

	/** A fresh process: the host runner keeps the process lifecycle of an earlier test, whose stop was never sent. */
	@Before
	public void freshProcess()
	{
		ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "pauseSent", true);
		ReflectionHelpers.setField(ProcessLifecycleOwner.get(), "stopSent", true);
	}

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
		return page((WebViewActivity) host.front()).getValue(key);
	}

	protected static File file(String name, String content) throws Exception
	{
		File file = new File(Host.app().getStorage().getFilesDir(), name);
		Files.writeString(file.toPath(), content);
		return file;
	}

	/** Starts the intent's activity and steps until a WebViewActivity shows its page; returns that page's url. */
	protected String pageAfter(Intent intent)
	{
		host.start(intent);
		if (!host.until(() -> host.front() instanceof WebViewActivity && ((WebViewActivity) host.front()).isPageLoaded(), 60))
			throw new AssertionError("no page; in front: " + host.front());
		return ((WebViewActivity) host.front()).getWebView().getUrl();
	}
}
