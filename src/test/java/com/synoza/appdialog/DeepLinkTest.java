/*
 * Checks three ways into a page: a view link sent to IntentHandler, an NFC tag read, and a
 * "landingPage" extra on WebViewActivity. Each opens the localized page from the files folder and
 * gives its query values to the page. A later server answer while the browser is in front must
 * leave both activities as they are.
 */
package com.synoza.appdialog;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeepLinkTest extends PageTest
{
	/** Serves the bundled version; the files folder holds pages an earlier update brought. */
	private void serve() throws Exception
	{
		File folder = Host.folder("date=20261201120000\n");
		new File(folder, "servercall").mkdir();
		Files.writeString(new File(folder, "servercall/gruss.json").toPath(), "{\"gruss\":\"Willkommen\"}");
		host.serve(folder);
		// The pages are written into the files folder; tests overwrite some of them with new text
		// so the loaded one can be told apart.
		for (String page : new String[] {"offer.html", "offer_en.html", "news.html"})
			file(page, "<html>" + page + "</html>");
	}

	/**
	 * Sends the intent to IntentHandler explicitly, as the system does once it has resolved the
	 * link.
	 */
	private static Intent toHandler(Intent intent)
	{
		return intent.setClassName(Host.app(), IntentHandler.class.getName());
	}

	@Test
	public void linkWhileThePageRunsOpensItsLocalizedPageAndKeepsItsValues() throws Exception
	{
		serve();
		host.launchToPage();
		Intent link = toHandler(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dbvc/offer.html?code=42&name=Anna%20B")));

		// offer_en.html is loaded, not offer.html, and the escaped %20 reaches the page as a
		// space.
		assertEquals("file:///" + file("offer_en.html", "<html>en</html>"), pageAfter(link));
		assertEquals("42", value("code"));
		assertEquals("Anna B", value("name"));

		// the splash ended with the check; a later answer while the page's browser is in front leaves both as they are
		assertFalse(host.running().stream().anyMatch(activity -> activity instanceof SplashScreenActivity));
		WebViewActivity page = (WebViewActivity) host.front();
		page(page).callServer("gruss.json", "zeigeGruss");
		page(page).launchBrowser("http://example.org/tisch", "Tisch", "top");
		// The answer to callServer is awaited only after launchBrowser, so zeigeGruss runs while
		// the browser is starting. The browser must still come to the front, and the page must not
		// be finishing.
		assertTrue(host.until(() -> page.getWebView().getEvaluatedScripts().stream().anyMatch(script -> script.startsWith("zeigeGruss(")), 20));
		host.step();
		assertTrue(String.valueOf(host.front()), host.front() instanceof BrowserActivity);
		assertFalse(page.isFinishing());
	}

	@Test
	public void tagOpensItsPageAndKeepsItsId() throws Exception
	{
		serve();
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
			ClassParameter.from(byte[].class, new byte[] {0x04, (byte) 0xa1, 0x3f}), ClassParameter.from(int[].class, new int[0]),
			ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
		Intent read = toHandler(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://dbvc/news.html?room=7"))
			.putExtra(NfcAdapter.EXTRA_TAG, tag));

		assertEquals("file:///" + file("news.html", "<html>news</html>"), pageAfter(read));
		// The tag's id reaches the page as the "nfc" value in hex, next to the link's own query
		// value.
		assertEquals("0x04a13f", value("nfc"));
		assertEquals("7", value("room"));
	}

	@Test
	public void landingPageExtraOpensItsPageWithItsValuesOrFallsBackToTheNews() throws Exception
	{
		serve();
		Intent notification = new Intent(Host.app(), WebViewActivity.class).putExtra("landingPage", "offer.html?id=5&q=a%26b#top");

		// The fragment #top stays on the loaded URL, and the escaped %26 arrives inside q as a
		// literal ampersand instead of splitting the value.
		assertEquals("file:///" + file("offer_en.html", "") + "#top", pageAfter(notification));
		assertEquals("a&b", value("q"));
		assertEquals("5", value("id"));
		File news = file("dbvc-app-news.html", "<html>news</html>");
		// A landing page that does not exist falls back to dbvc-app-news.html.
		assertEquals("file:///" + news, pageAfter(notification.putExtra("landingPage", "gone.html")));
	}
}
