/*
 * Checks BrowserActivity as the page's launchBrowser opens it. The position argument places the
 * toolbar, the title and URL are shown, back and forward follow the engine's history, home returns
 * to the page, and an empty URL leaves the page in front.
 */
package com.synoza.appdialog;

import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.xwalk.core.XWalkView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserTest extends PageTest
{
	/**
	 * Serves a sample folder, launches to the page and returns its JavaScript interface; each test
	 * starts from here.
	 */
	private WebViewJavaScriptInterface page() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		return page(host.launchToPage());
	}

	@Test
	public void browserWithBottomToolbarLoadsTheUrlAndFollowsTheHistory() throws Exception
	{
		page().launchBrowser("http://example.org/a", "Docs", "bottom");
		host.step();
		BrowserActivity browser = (BrowserActivity) host.front();
		XWalkView web = browser.findViewById(R.id.activity_main_view);
		// With "bottom" the web view is its parent's first child, so the toolbar comes after it;
		// with no position it sits at index 2, as the second test checks.
		assertEquals(0, ((ViewGroup) web.getParent()).indexOfChild(web));
		assertEquals("Docs", ((TextView) browser.findViewById(R.id.title)).getText().toString());
		assertEquals("http://example.org/a", web.getUrl());
		assertFalse(browser.findViewById(R.id.action_back).isEnabled());
		assertFalse(browser.findViewById(R.id.action_forward).isEnabled());

		// a link tapped on the page: the engine tells the view's client that it loads
		WebViewClient engine = shadowOf(web).getWebViewClient();
		// Calling the client's callbacks directly plays a tapped link without any network. After
		// one finished page, back is enabled and forward is not.
		engine.onPageStarted(web, "http://example.org/b", null);
		engine.onPageFinished(web, "http://example.org/b");
		assertTrue(browser.findViewById(R.id.action_back).isEnabled());
		assertFalse(browser.findViewById(R.id.action_forward).isEnabled());

		browser.findViewById(R.id.action_back).performClick();
		host.step();
		assertEquals("http://example.org/a", web.getUrl());
		assertFalse(browser.findViewById(R.id.action_back).isEnabled());
		assertTrue(browser.findViewById(R.id.action_forward).isEnabled());

		browser.findViewById(R.id.action_forward).performClick();
		host.step();
		assertEquals("http://example.org/b", web.getUrl());

		browser.findViewById(R.id.action_home).performClick();
		host.step();
		assertTrue(host.front() instanceof WebViewActivity);
	}

	@Test
	public void browserWithoutPositionHasTheToolbarOnTopAndAnEmptyUrlClosesIt() throws Exception
	{
		WebViewJavaScriptInterface appdialog = page();
		appdialog.launchBrowser("http://example.org/a", "Docs");
		host.step();
		BrowserActivity browser = (BrowserActivity) host.front();
		XWalkView web = browser.findViewById(R.id.activity_main_view);
		assertEquals(2, ((ViewGroup) web.getParent()).indexOfChild(web));
		// The browser is finished first, so that WebViewActivity is in front after the empty URL
		// only if that call starts no browser.
		browser.finish();
		host.step();

		appdialog.launchBrowser("");
		host.step();
		assertTrue(host.front() instanceof WebViewActivity);
	}
}
