/*
 * Runs the app's update path end to end against the stub server. A sync request sends the local
 * version dates, and the server's app.properties decides whether a newer version, its files,
 * encryption, forcing, lazy files or an error follow. The downloaded update is applied at once,
 * after a dialog or at the next start. Each test serves a baseline with serve and launches, then
 * changes the server with serverHas and starts a check through the page's update(page, mode) or by
 * leaving and returning. until steps the host up to 30 times, and the dialog helpers read what is
 * showing, so a click must follow the dialog it expects.
 */
package com.synoza.appdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.synoza.util.AppConstants;
import com.synoza.util.CustomDialog;
import com.synoza.util.ServerInfo;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync check, updates at start and from the page, silent, background and wake-up updates, lazy load, offline retention. */
public class SyncUpdateTest extends PageTest
{
	/**
	 * Served as the same version the app has, so a check finds nothing to do.
	 */
	private static final String NOP = "date=20261201120000\n";
	/**
	 * A version newer than NOP, so a check from NOP finds an update.
	 */
	private static final String LATER = "date=20270101000000\nfull=20261201120000\n";
	// a second version after LATER: only the files given a date in it are new
	private static final String NEXT = "date=20270201000000\nfull=20261201120000\nfile.index.html=20270201000000\n";
	private static final String V2 = "<html>v2</html>";
	/**
	 * The same key is given to both the server and the app's info.xml, so the server can check the
	 * otp that the sync sends.
	 */
	private static final String KEY = "JBSWY3DPEHPK3PXP";
	/** Serves app.properties and www files, and lays the bundled app with more tags in its info.xml. */
	private void serve(String properties, String infoTags, String... files) throws Exception
	{
		host.serve(Host.folder(properties, files));
		// Adds infoTags before the closing tag of info.xml in the files folder. It must follow
		// host.serve, which lays that file, and come before launch, so the app reads the tags.
		Files.writeString(file("info.xml").toPath(), read("info.xml").replace("</info>", infoTags + "</info>"));
	}

	/** The server's next version: its app.properties and changed www files. */
	private void serverHas(String properties, String... files) throws Exception
	{
		Files.writeString(new File(host.server.getFolder(), "app.properties").toPath(), properties);
		// Files come in pairs of a www path and its content, with parent folders made as needed.
		for (int i = 0; i < files.length; i += 2)
		{
			File file = new File(host.server.getFolder(), "www/" + files[i]);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), files[i + 1]);
		}
	}

	private static File file(String name)
	{
		return new File(Host.app().getStorage().getFilesDir(), name);
	}

	private static String read(String name) throws Exception
	{
		return Files.readString(file(name).toPath());
	}

	private static String text(int id)
	{
		return Host.app().getString(id);
	}

	private WebViewActivity page()
	{
		return (WebViewActivity) host.front();
	}

	private WebViewJavaScriptInterface appdialog()
	{
		return page(page());
	}

	private List<StubServer.Call> calls(String action)
	{
		return host.server.getCalls(action);
	}

	private boolean until(BooleanSupplier condition)
	{
		return host.until(condition, 30);
	}

	private boolean toast(int id)
	{
		// Matches any toast shown so far with that text, not only the latest.
		return until(() -> ShadowToast.showedToast(text(id)));
	}

	private boolean script(String part)
	{
		return until(() -> page().getWebView().getEvaluatedScripts().stream().anyMatch(s -> s.contains(part)));
	}

	/** The dialog in front, when it is one of the type. */
	private static <T extends Dialog> T shown(Class<T> type)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is of the type and still showing.
		return type.isInstance(dialog) && dialog.isShowing() ? type.cast(dialog) : null;
	}

	/** Answers the update dialog (yes) and waits for the apply dialog (CustomDialog). */
	private CustomDialog askUpdate()
	{
		// Mode "" asks before downloading; the positive click starts the download, and the apply
		// dialog appears once it is done.
		appdialog().update(null, "");
		shown(AlertDialog.class).getButton(BUTTON_POSITIVE).performClick();
		assertTrue(until(() -> shown(CustomDialog.class) != null));
		return shown(CustomDialog.class);
	}

	/** The size warning, when shown. */
	private static AlertDialog warning()
	{
		AlertDialog dialog = shown(AlertDialog.class);
		// Told apart from other alert dialogs by its title.
		return dialog != null && text(R.string.warning_title).equals(shadowOf(dialog).getTitle().toString()) ? dialog : null;
	}

	/** The network in use: none (null) or one of the transport. */
	private static void network(Integer transport)
	{
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null reads as offline; otherwise a fresh set holding only that transport, e.g.
		// TRANSPORT_WIFI.
		NetworkCapabilities capabilities = transport == null ? null : ShadowNetworkCapabilities.newInstance();
		if (transport != null)
			shadowOf(capabilities).addTransportType(transport);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
	}

	/** The last sync was that long ago (wall time, as the app keeps it: UTC yyyyMMddHHmmss). */
	private static void lastSync(Duration ago)
	{
		// Fourteen digits in UTC, matching the format of the value the app itself saves.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Host.app().saveLastSync(format.format(new Date(System.currentTimeMillis() - ago.toMillis())));
	}

	private static void idle(Duration duration)
	{
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void syncCheckInSyncSendsTheDatesANonceAndTheOtp() throws Exception
	{
		serve(NOP + "otpkey=" + KEY + "\n", "<otpkey>" + KEY + "</otpkey>");
		host.launch();
		// The launch's own sync shows noneed_update on the splash before the page opens, so the
		// page's check is the second sync call.
		assertTrue(until(() -> host.front() instanceof SplashScreenActivity
				&& ((TextView) host.front().findViewById(R.id.info)).getText().toString().equals(text(R.string.noneed_update))));
		assertTrue(until(() -> host.front() instanceof WebViewActivity && page().isPageLoaded()));
		appdialog().update(null, "");
		shown(AlertDialog.class).getButton(BUTTON_POSITIVE).performClick();
		assertTrue(toast(R.string.noneed_update));
		Map<String, String> sync = calls("sync").get(1).params;
		// Both dates carry the bundled version, the nonce is the first one issued, and the otp is
		// digits only.
		assertEquals("20261201120000", sync.get("lsync"));
		assertEquals("20261201120000", sync.get("lfsync"));
		assertEquals(host.server.getIssuedNonces().get(0), sync.get("nonce"));
		assertTrue(sync.get("otp").matches("\\d+"));
		assertTrue(Host.app().getLastSync().matches("\\d{14}"));
	}

	@Test
	public void syncCheckOfflineUnreachableOrFailingSaysSo() throws Exception
	{
		serve(NOP, "");
		host.launchToPage();
		network(null);
		// Silent mode still toasts the outcome: no_internet offline, versioncheck_error when the
		// answer has an error (whose text also reaches the crash log), and socket_error once the
		// server is down.
		appdialog().update(null, "silent");
		assertTrue(toast(R.string.no_internet));
		network(NetworkCapabilities.TRANSPORT_CELLULAR);
		serverHas(NOP + "error=database down\n");
		appdialog().update(null, "silent");
		assertTrue(toast(R.string.versioncheck_error));
		assertTrue(until(() -> host.server.getCrashLogs().stream().anyMatch(log -> log.contains("database down"))));
		// The offline check sent nothing: there was one sync at launch and the failing one.
		assertEquals(2, calls("sync").size());
		host.server.stop();
		appdialog().update(null, "silent");
		assertTrue(toast(R.string.socket_error));
	}

	@Test
	public void fullEncryptedUpdateAtStartIsAppliedFromTheSplash() throws Exception
	{
		// The newer encrypted version is applied from the splash before the page opens, which then
		// loads the landing page and evaluates the script.
		serve("date=20270101000000\nsecret=0123456789abcdef0123456789abcdef\nlandingpage=news.html\nscript=window.updated=1\n", "",
				"index.html", V2, "news.html", "<html>news</html>");
		WebViewActivity page = host.launchToPage();
		assertTrue(page.getWebView().getUrl().endsWith("/news.html"));
		assertTrue(page.getWebView().getEvaluatedScripts().contains("window.updated=1"));
		assertEquals(V2, read("index.html"));
		assertFalse(file("force-sync.html").exists());
	}

	@Test
	public void updateFromThePageIsDownloadedWithProgressAndAppliedWhenTheUserSaysYes() throws Exception
	{
		serve(NOP, "");
		host.launchToPage();
		serverHas(LATER, "index.html", V2, "new.html", "<html>new</html>");
		// The download finished with progress 100, but the files change only after the positive
		// button.
		CustomDialog apply = askUpdate();
		assertTrue(ShadowToast.showedToast(text(R.string.sync_in_background)));
		assertTrue(script("setLoadingPercent(100)"));
		assertNotEquals(V2, read("index.html"));
		apply.findViewById(R.id.positiveButton).performClick();
		assertTrue(toast(R.string.install_finish));
		assertEquals(V2, read("index.html"));
		assertTrue(file("new.html").exists());
		assertFalse(file("force-sync.html").exists());
	}

	@Test
	public void updateTheUserPutOffIsAppliedAtTheNextStart() throws Exception
	{
		serve(NOP, "");
		host.launchToPage();
		serverHas(LATER, "index.html", V2);
		askUpdate().findViewById(R.id.negativeButton).performClick();
		host.step();
		assertNotEquals(V2, read("index.html"));
		// Finishing every activity ends this run, and the next launch applies the stored update.
		Host.app().finishActivities();
		host.step();
		int syncs = calls("sync").size();
		host.launchToPage();
		assertEquals(V2, read("index.html"));
		// applied before the start's sync, which sends the version it brought
		assertEquals("20270101000000", calls("sync").get(syncs).params.get("lsync"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void updateOverTheNetworksLimitIsDownloadedOnlyWhenTheUserSaysYes() throws Exception
	{
		serve(NOP, "");
		host.launchToPage();
		serverHas(LATER, "info.xml", "<info><askwifi>100</askwifi></info>", "index.html", "<html>v1</html>");
		// 700 × 1024 random bytes barely compress and are shown as "700 kB", which is over the
		// limit for the network in use, so the check warns and waits.
		byte[] big = new byte[700 * 1024];
		new Random(3).nextBytes(big);
		Files.write(new File(host.server.getFolder(), "www/big.bin").toPath(), big);
		appdialog().update(null, "silent");
		assertTrue(until(() -> warning() != null));
		assertTrue(shadowOf(warning()).getMessage().toString().contains("700 kB"));
		warning().getButton(BUTTON_NEGATIVE).performClick();
		host.step();
		// Declining sends no download request.
		assertTrue(calls("download").isEmpty());
		network(NetworkCapabilities.TRANSPORT_WIFI); // up to 2 MB without asking
		appdialog().update(null, "silent");
		assertTrue(until(() -> file("big.bin").exists()));
		serverHas(NEXT, "index.html", V2);
		appdialog().update(null, "silent");
		assertTrue(until(() -> warning() != null)); // over askwifi of the info.xml the update brought
		// the download comes corrupted: not the sha1 of the sync answer
		Field zips = StubServer.class.getDeclaredField("zips");
		zips.setAccessible(true);
		((Map<String, byte[]>) zips.get(host.server)).replaceAll((name, zip) -> new byte[] { 1 });
		warning().getButton(BUTTON_POSITIVE).performClick();
		assertTrue(toast(R.string.versioncheck_error));
		assertNotEquals(V2, read("index.html"));
	}

	@Test
	public void forcedUpdateNeedsNoAnswerButIsNotAppliedWithoutSpaceToUnpack() throws Exception
	{
		serve(NOP, "<askumts>100</askumts>");
		host.launchToPage();
		serverHas(LATER + "force=Y\n", "index.html", V2);
		// force=Y: after the single yes the update is applied with no apply dialog, so only one
		// dialog was ever shown.
		appdialog().update(null, "");
		shown(AlertDialog.class).getButton(BUTTON_POSITIVE).performClick();
		assertTrue(toast(R.string.install_finish));
		assertEquals(V2, read("index.html"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		serverHas(NEXT + "force=Y\nexpandsize=999999999999999999\n", "index.html", "<html>v3</html>");
		appdialog().update(null, "");
		shown(AlertDialog.class).getButton(BUTTON_POSITIVE).performClick();
		// the unpacked size (expandsize) is over the free space: the user is told, and the app can sync again
		assertTrue(until(() -> shown(AlertDialog.class) != null && text(R.string.not_enough_space_on_device).equals(shadowOf(shown(AlertDialog.class)).getMessage().toString())));
		assertEquals(0, Host.app().getApplicationState());
		assertEquals(V2, read("index.html"));
		// nor is a download over the space limit (AVAILABLE_SPACE)
		shown(AlertDialog.class).getButton(BUTTON_POSITIVE).performClick();
		// A file one byte over AVAILABLE_SPACE, dated in the new properties so this update
		// includes it; the update is refused and nothing is written.
		byte[] big = new byte[(int) AppConstants.AVAILABLE_SPACE + 1];
		new Random(5).nextBytes(big);
		Files.write(new File(host.server.getFolder(), "www/big.bin").toPath(), big);
		serverHas(NEXT + "force=Y\nfile.big.bin=20270201000000\n");
		appdialog().update(null, "");
		shown(AlertDialog.class).getButton(BUTTON_POSITIVE).performClick();
		assertTrue(toast(R.string.versioncheck_error));
		assertFalse(file("big.bin").exists());
	}

	@Test
	public void updateAskedWhileAnotherRunsIsRetriedAfterItInTheBackground() throws Exception
	{
		serve(NOP, "");
		host.launchToPage();
		serverHas(LATER, "index.html", V2);
		CustomDialog apply = askUpdate();
		appdialog().update(null, "background"); // busy: the apply dialog waits
		host.step();
		// The background request made while busy has not reached the server yet: these are the
		// launch's sync and askUpdate's.
		assertEquals(2, calls("sync").size());
		apply.findViewById(R.id.positiveButton).performClick();
		// After the apply, the background request runs as a third sync, and it shows no
		// install_finish toast.
		assertTrue(until(() -> calls("sync").size() == 3));
		assertTrue(script("hideWakeUpNotification()"));
		assertTrue(script("showWakeUpNotification()"));
		assertEquals("20270101000000", calls("sync").get(2).params.get("lsync")); // the version just applied
		assertEquals(V2, read("index.html"));
		assertFalse(ShadowToast.showedToast(text(R.string.install_finish)));
	}

	@Test
	public void applyUpdateAsksOnceAndSilentUpdateOpensItsPage() throws Exception
	{
		serve(NOP, "");
		host.launchToPage();
		serverHas(LATER, "index.html", V2, "news.html", "<html>news</html>");
		// Mode apply asks once with the alert dialog and then applies. A later silent update with
		// a page name applies without any dialog and opens that page.
		appdialog().update(null, "apply");
		shown(AlertDialog.class).getButton(BUTTON_POSITIVE).performClick();
		assertTrue(toast(R.string.install_finish));
		serverHas(NEXT, "index.html", "<html>v3</html>");
		appdialog().update("news.html", "silent");
		assertTrue(until(() -> page().getWebView().getUrl().endsWith("/news.html")));
		assertEquals("<html>v3</html>", read("index.html"));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void resumeFromTheBackgroundSyncsByAutoRefreshAndWakeUpRefresh() throws Exception
	{
		serve(NOP, "<autorefresh>1</autorefresh>");
		host.launchToPage();
		// A return right after launch sends no sync. Once the last sync is set two minutes back, a
		// return sends one with sync_mode wakeup.
		host.leaveAndReturn();
		host.step();
		assertEquals(1, calls("sync").size());
		lastSync(Duration.ofMinutes(2));
		host.leaveAndReturn();
		assertTrue(until(() -> calls("sync").size() == 2));
		assertEquals("wakeup", calls("sync").get(1).params.get("sync_mode"));
		Files.writeString(file("info.xml").toPath(), read("info.xml").replace("</info>", "<wakeuprefresh>-1</wakeuprefresh></info>"));
		// Rereads info.xml so the added wakeuprefresh takes effect; with it, a sync only ten
		// seconds old still syncs on return and shows the wake-up notification.
		Host.app().loadConfig();
		lastSync(Duration.ofSeconds(10));
		host.leaveAndReturn();
		assertTrue(until(() -> calls("sync").size() == 3));
		assertTrue(script("showWakeUpNotification()"));
	}

	@Test
	public void autoRefreshSilentSyncsOnItsTimerOnceTheTimeHasPassed() throws Exception
	{
		serve(NOP, "<autorefreshsilent>1</autorefreshsilent>");
		host.launchToPage();
		// 61 seconds of idle time with a fresh last sync send nothing. After the last sync is
		// moved two minutes back, the next timer turn syncs and toasts noneed_update.
		idle(Duration.ofSeconds(61));
		host.step();
		assertEquals(1, calls("sync").size());
		lastSync(Duration.ofMinutes(2));
		idle(Duration.ofSeconds(60));
		assertTrue(until(() -> calls("sync").size() == 2));
		assertTrue(toast(R.string.noneed_update));
	}

	@Test
	public void lazyFilesAreFetchedOneByOneUnlessThePagePostponesThem() throws Exception
	{
		serve(NOP, "<lazyload>all</lazyload>");
		host.launchToPage();
		// The lazy pattern covers both PNGs, which are fetched one by one through the file action,
		// with progress shown as 1 of 2 and then 2 of 2.
		serverHas(LATER + "lazy=img/*.png\n", "info.xml", "<info><lazyload>all</lazyload></info>", "index.html", V2, "img/a.png", "A", "img/b.png", "B");
		appdialog().update(null, "silent");
		assertTrue(until(() -> file("img/a.png").exists() && file("img/b.png").exists()));
		assertEquals("all", calls("sync").get(1).params.get("lazy_load"));
		assertEquals(2, calls("file").size());
		assertTrue(script("showLazyLoadNotification(1, 2)"));
		assertTrue(script("showLazyLoadNotification(2, 2)"));
		appdialog().cancelLazyLoad(); // for a day
		serverHas(NEXT + "lazy=img/*.png\n", "index.html", "<html>v3</html>", "img/c.png", "C");
		appdialog().update(null, "silent");
		// The new index.html is 15 bytes long, which shows that the update was applied.
		assertTrue(until(() -> file("index.html").length() == 15));
		// the update's new lazy file stays pending for the day
		assertTrue(until(() -> List.of("img/c.png").equals(Host.app().getStorage().getPendingFiles())));
		host.step();
		assertFalse(file("img/c.png").exists());
		assertEquals(2, calls("file").size());
	}

	@Test
	public void serverConfigIsReadWithoutItsKeysInTheLog()
	{
		// The parse returns the otp key, and no log line contains the key or the password part of
		// user.
		ServerInfo config = AppConstants.parseConfig("<response><user>anna:pw-1</user><otpkey>" + KEY + "</otpkey></response>");
		assertEquals(KEY, config.getOtpKey());
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(KEY) || log.msg.contains("pw-1")));
	}

	@Test
	public void offlineRetentionPastTheLastSyncOpensForceSync() throws Exception
	{
		serve(NOP, "<offlineretention>3</offlineretention>");
		// The last sync, four days back, is past the retention of 3, so offline the launch opens
		// force-sync.html.
		lastSync(Duration.ofDays(4));
		network(null);
		assertTrue(host.launchToPage().getWebView().getUrl().endsWith("/force-sync.html"));
	}
}
