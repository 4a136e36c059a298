/*
 * Tests the values and state the page reads through appdialog against a stub server. One test
 * stores, overwrites and clears values, and checks that the chosen language survives clearing by
 * the page file that a new page activity opens. Another syncs and compares the reported state with
 * what the server's second sync call received. A third takes the network away and checks the
 * offline answers and toasts. The last changes the served files and checks that a background
 * update refreshes the current page by script.
 */
package com.synoza.appdialog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageValuesTest extends PageTest
{
	@Test
	public void pageKeepsItsValuesAndClearsOnlyThemButNotItsLanguage() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		WebViewJavaScriptInterface page = page(host.launchToPage());
		page.setValue("user", "anna");
		page.setValue("gone", "x");
		// Setting the text null reads back as empty, the same as a key never set.
		page.setValue("gone", "null");
		page.setLang("de");

		assertEquals("anna", page.getValue("user"));
		assertEquals("", page.getValue("gone"));
		page.clearAllValues();
		assertEquals("", page.getValue("user"));
		// After clearing, a new page activity opens index_de.html, so the language set earlier is
		// kept; the file is written first so that it exists to be opened.
		assertEquals("file:///" + file("index_de.html", "<html>de</html>"), pageAfter(new Intent(Host.app(), WebViewActivity.class)));
	}

	@Test
	public void stateTellsTheLastSyncAgainstTheServer() throws Exception
	{
		// The served info.xml names the user that getUser_2 reports after the sync.
		StubServer server = host.serve(Host.folder("date=20261202120000\n", "index.html", "<html>2</html>", "info.xml", "<info><user>anna</user></info>"));
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The UTC time before launch, in the same 14-digit form as getLastSyncDate, so comparing
		// the texts orders the times.
		String before = utc.format(new Date());
		WebViewJavaScriptInterface page = page(host.launchToPage());
		page.update("null", "silent");
		// Waits for a second sync call and for application state 0; that second call's parameters
		// are the reference for the checks below.
		assertTrue(host.until(() -> server.getCalls("sync").size() == 2 && Host.app().getApplicationState() == 0, 30));
		StubServer.Call sync = server.getCalls("sync").get(1);

		assertEquals("dbvc", page.getAppID());
		assertEquals(sync.params.get("uuid"), page.getUuid());
		assertFalse(page.getUuid().isEmpty());
		assertEquals("anna", page.getUser_2());
		assertEquals(sync.params.get("nonce"), page.getLastNonce());
		assertTrue(server.getIssuedNonces().contains(page.getLastNonce()));
		assertEquals(sync.params.get("app_version"), page.getContainerVersion());
		assertTrue(page.getLastSyncDate().compareTo(before) >= 0 && page.getLastSyncDate().length() == 14);
		assertEquals("fresh", page.getAppState());
		assertTrue(page.isOnline());
		assertFalse(page.getBuildMode());
		assertEquals("", page.getProdID());
	}

	@Test
	public void offlineThePageAndItsUpdatesAreToldSo() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		WebViewActivity activity = host.launchToPage();
		WebViewJavaScriptInterface page = page(activity);
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String noInternet = Host.app().getString(R.string.no_internet);

		assertFalse(page.isOnline());
		assertEquals("offline", page.getAppState());
		// The direct text call, update() without arguments and the menu's update item must each
		// show the no_internet toast; the reset before each keeps an earlier toast from passing
		// the check.
		for (Runnable action : new Runnable[] {page::showNoInternetText, page::update, () -> shadowOf(activity).clickMenuItem(R.id.action_update)})
		{
			ShadowToast.reset();
			action.run();
			host.step();
			assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void backgroundUpdateOfTheCurrentPageRefreshesIt() throws Exception
	{
		StubServer server = host.serve(Host.folder("date=20261201120000\n", "index.html", ""));
		WebViewActivity activity = host.launchToPage();
		// Written after the launch, so only the update below sees these properties and files.
		Files.writeString(new File(server.getFolder(), "app.properties").toPath(), "date=20261203120000\nfull=20261201120000\n"
			+ "file.index.html=20261101000000\nfile.detail.html=20261202000000\n");
		for (String name : new String[] {"index.html", "detail.html"})
			Files.writeString(new File(server.getFolder(), "www/" + name).toPath(), "<html>" + name + "</html>");
		// With detail.html set as the current page, a background update must end by evaluating the
		// refresh script in the page, which the wait below looks for.
		page(activity).setCurrentPage("detail.html");
		page(activity).update("null", "background");

		assertTrue(host.until(() -> activity.getWebView().getEvaluatedScripts().contains("if (window.refreshCurrentPage) {refreshCurrentPage();}"), 30));
	}
}
