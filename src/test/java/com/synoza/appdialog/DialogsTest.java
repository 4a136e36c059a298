/*
 * Checks the dialogs the page can open and what each answer does. Alert titles follow the kind,
 * confirm runs a named function only on OK, update and reset ask first, config writes a new app
 * id, and back acts on the page type the page reports. start() launches to the page. answer()
 * presses a button on the latest alert, steps Host and returns that alert's title, so the caller
 * can tell which dialog it was.
 */
package com.synoza.appdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialogsTest extends PageTest
{
	private WebViewActivity activity;
	private WebViewJavaScriptInterface page;

	private StubServer start() throws Exception
	{
		StubServer server = host.serve(Host.folder("date=20261201120000\n"));
		activity = host.launchToPage();
		page = page(activity);
		return server;
	}

	private static String text(int id)
	{
		return Host.app().getString(id);
	}

	/** Answers the latest alert with its button and returns the alert's title. */
	private CharSequence answer(int button)
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(button).performClick();
		host.step();
		return shadowOf(alert).getTitle();
	}

	@Test
	public void alertsNameTheirKindAndToastsShowTheText() throws Exception
	{
		start();
		// Each pair is the kind passed to alert and the title expected. The three known kinds get
		// their own strings, null and the text "undefined" get the message title, and any other
		// kind is shown as given.
		String[][] titles = {{"WARN", text(R.string.js_title_warn)}, {"ERROR", text(R.string.js_title_error)},
			{"SUCCESS", text(R.string.js_title_success)}, {null, text(R.string.js_title_message)}, {"undefined", text(R.string.js_title_message)},
			{"Mail", "Mail"}};
		for (String[] title : titles)
		{
			page.alert("Sent", title[0]);
			assertEquals("Sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertEquals(title[1], answer(DialogInterface.BUTTON_POSITIVE));
		}
		page.showToast("Saved");
		host.step();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void confirmRunsThePendingFunctionOnlyOnOk() throws Exception
	{
		start();
		page.confirm("Delete?", "Mail", "deleteMail");
		assertEquals("Delete?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Mail", answer(DialogInterface.BUTTON_NEGATIVE));
		// The exact script confirm evaluates on OK; it checks that the function exists before
		// calling it. After the negative button it is absent.
		String run = "if (typeof deleteMail == 'function') deleteMail();";
		assertFalse(activity.getWebView().getEvaluatedScripts().contains(run));
		page.confirm("Delete?", "Mail", "deleteMail");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.getWebView().getEvaluatedScripts().contains(run));
	}

	@Test
	public void updateAsksThenSyncsAndABusyAppSaysSo() throws Exception
	{
		StubServer server = start();
		// Counts the syncs made so far, launch included, so that the check below counts only the
		// new one.
		int syncs = server.getCalls("sync").size();
		page.update();
		assertEquals(text(R.string.versioncheck_dialog_title), answer(DialogInterface.BUTTON_POSITIVE));
		// Waits for one more sync and for the application state to be back at 0.
		assertTrue(host.until(() -> server.getCalls("sync").size() == syncs + 1 && Host.app().getApplicationState() == 0, 30));

		// a newer version, too big to load unasked: the app waits for the user's answer
		Files.writeString(new File(server.getFolder(), "app.properties").toPath(), "date=20261203120000\n");
		// 3 << 20 is 3 × 1,048,576 bytes of random data seeded with 1, making the newer version
		// large enough that the app waits for the user.
		byte[] big = new byte[3 << 20];
		new Random(1).nextBytes(big);
		File www = new File(server.getFolder(), "www");
		www.mkdir();
		Files.write(new File(www, "big.bin").toPath(), big);
		shadowOf(activity).clickMenuItem(R.id.action_update);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The warning dialog for the large update stays open and the state is "pending". Meanwhile
		// the page's update and the menu item only toast that a sync is in progress.
		assertTrue(host.until(() -> text(R.string.warning_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 30));
		assertEquals("pending", page.getAppState());
		for (Runnable update : new Runnable[] {page::update, () -> shadowOf(activity).clickMenuItem(R.id.action_update)})
		{
			ShadowToast.reset();
			update.run();
			assertEquals(text(R.string.sync_in_progress), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void resetAsksThenRestoresTheBundledAppWithoutTheUsersData() throws Exception
	{
		start();
		// mine.html is a user file that is not in the bundle, and index.html is a changed bundled
		// file. After the reset the first is gone and the second matches the asset again.
		File mine = file("mine.html", "<html>mine</html>");
		File index = file("index.html", "<html>changed</html>");
		page.setValue("user", "anna");
		page.reset();
		// Cancelling the reset leaves the files untouched.
		assertEquals(text(R.string.reset_menuitem), answer(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(mine.exists());

		shadowOf(activity).clickMenuItem(R.id.action_reset);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The reset brings up a new WebViewActivity in front of the old one. postReset was
		// evaluated on the old page, which is finishing.
		assertTrue(host.until(() -> host.front() instanceof WebViewActivity && host.front() != activity, 30));
		assertTrue(activity.getWebView().getEvaluatedScripts().contains("if (typeof window.postReset == 'function') {window.postReset();}"));
		assertFalse(mine.exists());
		try (InputStream bundled = Host.app().getAssets().open("app/index.html"))
		{
			assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(index.toPath()));
		}
		assertEquals("", value("user"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void configWritesANewAppIdAndSyncsButAnEmptyOneChangesNothing() throws Exception
	{
		StubServer server = start();
		// info.xml in the files folder holds the app id; its text is compared before and after.
		File info = new File(Host.app().getStorage().getFilesDir(), "info.xml");
		String before = Files.readString(info.toPath());
		int syncs = server.getCalls("sync").size();
		// The empty id runs first and must leave info.xml unchanged, so only "shop" causes the one
		// extra sync counted below.
		for (String id : new String[] {"", "shop"})
		{
			page.config();
			Dialog dialog = ShadowDialog.getLatestDialog();
			EditText appId = dialog.findViewById(R.id.demo_setting_appid);
			assertEquals("dbvc", appId.getText().toString());
			appId.setText(id);
			dialog.findViewById(R.id.demosaveButton).performClick();
			host.step();
			assertFalse(dialog.isShowing());
			if (id.isEmpty())
				assertEquals(before, Files.readString(info.toPath()));
		}
		assertTrue(host.until(() -> server.getCalls("sync").size() == syncs + 1, 30));
		assertTrue(ShadowToast.showedToast(text(R.string.demo_setting_appid_changed)));
		String after = Files.readString(info.toPath());
		// The new app id is written with full and date set to 0, and the sync that follows sends
		// app=shop with lsync 0.
		assertTrue(after, after.contains("<app>shop</app>") && after.contains("<full>0</full>") && after.contains("<date>0</date>"));
		StubServer.Call sync = server.getCalls("sync").get(syncs);
		assertEquals("shop", sync.params.get("app"));
		assertEquals("0", sync.params.get("lsync"));
	}

	/** Presses back; the page answers getCurrentPageType() with the given JSON text. */
	private void back(String pageType)
	{
		// Only an ACTION_DOWN back key is sent. The activity asks the page for
		// getCurrentPageType(), and the given text is passed to that call's callback the way the
		// engine returns it.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowWebView engine = shadowOf(activity.getWebView());
		assertEquals("getCurrentPageType()", engine.getLastEvaluatedJavascript());
		engine.getLastEvaluatedJavascriptCallback().onReceiveValue(pageType);
		host.step();
	}

	/** What the page's scripts answer to getCurrentPageType(), as the JSON text that the engine hands back. */
	private static String pageType(File page) throws Exception
	{
		// Collects every inline script block across line breaks, each match non-greedy, then
		// appends the call. The result of evaluating them is wrapped in quotes as the JSON string
		// the engine returns.
		Matcher script = Pattern.compile("(?s)<script>(.*?)</script>").matcher(Files.readString(page.toPath()));
		List<String> scripts = new ArrayList<>();
		while (script.find())
			scripts.add(script.group(1));
		scripts.add("getCurrentPageType()");
		return "\"" + evaluate(scripts.toArray(new String[0])) + "\"";
	}

	@Test
	public void backRunsThePagesNavigateBackOrLeavesTheIndexOnASecondPress() throws Exception
	{
		start();
		// other keys go on to the view in focus, as the page's field that the user types into
		View field = new View(activity);
		field.setFocusable(true);
		List<Integer> typed = new ArrayList<>();
		field.setOnKeyListener((view, keyCode, event) -> typed.add(keyCode));
		((ViewGroup) activity.getWindow().getDecorView()).addView(field);
		field.layout(0, 0, 10, 10);
		assertTrue(field.requestFocus());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(List.of(KeyEvent.KEYCODE_A), typed);
		back("\"detail\"");
		// A type other than index makes back run the page's navigateBack, or history.go(-1) when
		// the page has none.
		assertEquals("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}",
			shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
		// the bundled index page and the stub server's answer as index pages
		String index = pageType(new File(Host.app().getStorage().getFilesDir(), "index.html"));
		assertEquals("\"index\"", index);
		// The bundled index page and the server's sample index both report "index", so the presses
		// below match either page.
		assertEquals(index, pageType(new File("stubs/server/sample/www/index.html")));
		back(index);
		// The first back on the index only shows a toast; the second finishes the activity.
		assertEquals(text(R.string.back_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back(index);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeEndsTheApp() throws Exception
	{
		start();
		page.close();
		assertTrue(activity.isFinishing());
	}
}
