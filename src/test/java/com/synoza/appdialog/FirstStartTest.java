/*
 * Checks the app's first start under the simulated host. Launching to the page leaves a
 * byte-for-byte copy of the bundled app/index.html and an info.xml in the files folder, and the
 * page activity shows that copy. A permission answer given while the splash activity is in front
 * is stored as "denied", and the splash still moves on to the page activity.
 */
package com.synoza.appdialog;

import com.synoza.util.AppConstants;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirstStartTest extends PageTest
{
	@Test
	public void firstStartCopiesTheBundledAppAndShowsItsIndex() throws Exception
	{
		host.launchToPage();

		File index = new File(Host.app().getStorage().getFilesDir(), "index.html");
		try (InputStream bundled = Host.app().getAssets().open("app/index.html"))
		{
			assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(index.toPath()));
		}
		assertTrue(new File(Host.app().getStorage().getFilesDir(), "info.xml").exists());
		assertEquals("file:///" + index, ((WebViewActivity) host.front()).getWebView().getUrl());
	}

	@Test
	public void aPermissionAnswerOnTheSplashIsKeptWhileItGoesOnLoading()
	{
		host.launch();
		assertTrue(host.until(() -> host.front() instanceof SplashScreenActivity, 10));
		// An answer with no names and no results is what reaches the splash here, and it is stored
		// as denied.
		host.front().onRequestPermissionsResult(SplashScreenActivity.MY_GENERAL_PERMISSIONS, new String[0], new int[0]);
		assertEquals("denied", AppConstants.getPreferences(Host.app()).getString("extPermission", ""));
		assertTrue(host.until(() -> host.front() instanceof WebViewActivity, 60));
	}
}
