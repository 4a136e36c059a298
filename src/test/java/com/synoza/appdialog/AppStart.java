/*
 * Runs the app from a plain main method: JUnitCore runs the single test, prints each failure's
 * trace and exits with 0 or 1. The test starts the stub server and launches the app through Host.
 * It then steps until a WebViewActivity in front reports its page loaded, or 60 seconds pass,
 * printing each new splash text and then the front activity and its URL.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.BindException;

import stubserver.StubServer;

/**
 * The start: starts the stub server on the port of the bundled info.xml (unless one already runs there), then runs
 * the app under Robolectric from its launcher and prints what the screen shows.
 */
@RunWith(HostRunner.class)
public class AppStart
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		StubServer server = new StubServer();
		try
		{
			server.start(8765, new File("stubs/server/sample"));
			System.out.println("Stub server: " + server.getAppUrl());
		}
		catch (BindException e)
		{
			// The port is taken, so the server is set to null; the server already running there is
			// used and is not stopped at the end.
			server = null;
			System.out.println("Stub server: the one already running on port 8765");
		}
		Host host = new Host();
		host.launch();
		String splashInfo = null;
		long end = System.currentTimeMillis() + 60000;
		while (!(host.front() instanceof WebViewActivity && ((WebViewActivity) host.front()).isPageLoaded()) && System.currentTimeMillis() < end)
		{
			host.step();
			if (host.front() instanceof SplashScreenActivity)
			{
				String info = ((TextView) host.front().findViewById(R.id.info)).getText().toString();
				// Prints only a changed text, because the loop steps many times while one splash
				// message is showing.
				if (!info.equals(splashInfo))
					System.out.println("Splash screen: " + (splashInfo = info));
			}
		}
		Activity front = host.front();
		System.out.println("Activity in front: " + (front == null ? "none" : front.getClass().getSimpleName()));
		if (front instanceof WebViewActivity)
			System.out.println("Page loaded: " + ((WebViewActivity) front).getWebView().getUrl());
		host.stopAll();
		if (server != null)
			server.stop();
	}
}
