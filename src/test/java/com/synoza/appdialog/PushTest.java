/*
 * Tests the page's push controls through its JavaScript interface: sharing the FCM token with the
 * stub server, switching push on and off there, reading the state back through a page callback,
 * and opening the push setting dialog. start gives info.xml a uuid before launching, so the server
 * keys token and state by it. active and deactive return 1 when the server switched, 2 when
 * refused at once (offline or no token) and 0 when the server can't be reached. The tests check
 * these values together with the toasts.
 */
package com.synoza.appdialog;

import android.app.Dialog;
import android.widget.Switch;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.synoza.util.FileOperationHelper;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends PageTest
{
	private WebViewActivity activity;
	private WebViewJavaScriptInterface page;
	private String uuid;

	private void start() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		// the uuid an earlier update brought
		FileOperationHelper.updateXmlElement(new File(Host.app().getStorage().getFilesDir(), "info.xml"), "uuid", "u-17");
		activity = host.launchToPage();
		page = page(activity);
		uuid = page.getUuid();
	}

	/** Asks the push state as the page does and returns what its callback got. */
	private String pushState()
	{
		// Counts the scripts before the call so only the ones it causes are returned. The callback
		// is posted to the main looper, hence the idle. The result is the sublist's text, e.g.
		// [onPush('{"pushState":"Y"}');], or [] when no callback ran.
		int before = activity.getWebView().getEvaluatedScripts().size();
		page.getPushState("onPush");
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getWebView().getEvaluatedScripts().subList(before, activity.getWebView().getEvaluatedScripts().size()).toString();
	}

	private static void offline()
	{
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null capabilities for the active network make the app see no connection.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
	}

	@Test
	public void pageSharesTheTokenAndSwitchesPushOnTheServer() throws Exception
	{
		start();
		assertNotNull(page.getGCMRegID());
		assertTrue(page.isActiveRegID());
		page.requestToken();
		assertEquals(page.getGCMRegID(), host.server.getPushToken(uuid));
		assertEquals("[onPush('{\"pushState\":\"Y\"}');]", pushState());

		assertEquals(1, page.deactive());
		assertEquals("Push messages are off.", ShadowToast.getTextOfLatestToast());
		assertEquals("N", host.server.getPushState(uuid));
		assertEquals("[onPush('{\"pushState\":\"N\"}');]", pushState());

		assertEquals(1, page.active());
		assertEquals("Push messages are on.", ShadowToast.getTextOfLatestToast());
		assertEquals("Y", host.server.getPushState(uuid));
	}

	@Test
	public void offlineThePageGetsTheLastStateTheServerGave() throws Exception
	{
		start();
		page.requestToken();
		// Fetched once online so the app holds a server answer to fall back on.
		pushState();
		offline();
		// Offline the page still gets Y, which is the last state the server gave rather than a
		// fresh answer.
		assertEquals("[onPush('{\"pushState\":\"Y\"}');]", pushState());

		assertEquals(2, page.deactive());
		assertEquals("No internet connection.", ShadowToast.getTextOfLatestToast());
		assertEquals("Y", host.server.getPushState(uuid));
		page.gcmsetting();
		// Offline the setting dialog isn't opened at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void withoutTokenOrServerNothingIsSwitched() throws Exception
	{
		start();
		page.requestToken();
		host.server.stop();
		// With the server stopped the switch returns 0 and nothing changes.
		assertEquals(0, page.active());

		// Without a token no callback runs, and both switches are refused with 2, the same code as
		// offline.
		Host.app().setFcmToken(null);
		assertEquals("[]", pushState());
		assertEquals("Push messages are not available.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, page.active());
		assertEquals(2, page.deactive());
	}

	@Test
	public void pageAndMenuOpenThePushSettingDialog() throws Exception
	{
		start();
		page.setting();
		assertPushDialog();
		page.gcmsetting();
		assertPushDialog();
		shadowOf(activity).clickMenuItem(R.id.action_gcm_setting);
		assertPushDialog();
	}

	private static void assertPushDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((Switch) dialog.findViewById(R.id.gcm_msg_on)).isChecked());
		dialog.dismiss();
		// Reset so that the next check sees only the dialog the following call opens.
		ShadowDialog.reset();
	}
}
