/*
 * Tests the notification jobs that the page's appdialog object offers, with a page served by the
 * stub server. Scheduled notifications become WorkManager work tagged with their id. The test
 * moves the simulated clock an hour so the work runs and the notification shows, then sends its
 * content intent both while the page runs and after the user has left. Other tests check that
 * deleting, an unreadable time or an extra account argument leave no queued work, and that an
 * immediate notification creates its channel and stays until removed.
 */
package com.synoza.appdialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends PageTest
{
	private WebViewJavaScriptInterface page() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		return page(host.launchToPage());
	}

	private static NotificationManager manager()
	{
		return Host.app().getSystemService(NotificationManager.class);
	}

	/**
	 * Blocks on the future for all work carrying the tag; the list is empty when nothing was ever
	 * enqueued.
	 */
	private static List<WorkInfo> work(String tag) throws Exception
	{
		return WorkManager.getInstance(Host.app()).getWorkInfosByTag(tag).get();
	}

	/**
	 * Local time one hour ahead, 3,600,000 ms, formatted in the given pattern, the form the page
	 * passes as a notification time.
	 */
	private static String inAnHour(String pattern)
	{
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + 3600_000));
	}

	@Test
	public void scheduledNotificationShowsAtItsTimeAndOpensItsLandingPage() throws Exception
	{
		page().scheduleNotification("Meeting", "in the hall", "force-sync.html", inAnHour("yyyyMMdd'T'HHmm"), "n1");
		assertEquals(WorkInfo.State.ENQUEUED, work("n1").get(0).getState());
		host.step();
		// One step does not reach the hour, so nothing shows yet.
		assertEquals(0, manager().getActiveNotifications().length);

		// Idling the main looper sixty simulated minutes lets the work's delay pass; until() then
		// steps while the work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
		assertTrue(host.until(() -> manager().getActiveNotifications().length == 1, 10));
		StatusBarNotification shown = manager().getActiveNotifications()[0];
		assertEquals("Meeting", shown.getNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals("in the hall", shown.getNotification().extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shown.getId() > 0);

		// tapped while the page runs, and again after the user left the app: a new page activity (the standard
		// launch mode) opens on the landing page
		WebViewActivity index = (WebViewActivity) host.front();
		// The page activity uses the standard launch mode, so each tap creates a new instance
		// instead of reusing the one in front.
		assertEquals(ActivityInfo.LAUNCH_MULTIPLE, index.getPackageManager().getActivityInfo(index.getComponentName(), 0).launchMode);
		shown.getNotification().contentIntent.send();
		assertTrue(host.until(() -> landingPageShown(index), 30));
		WebViewActivity landed = (WebViewActivity) host.front();
		// After leave() no activity is resumed, and the second tap must still bring up a new page.
		host.leave();
		shown.getNotification().contentIntent.send();
		assertTrue(host.until(() -> landingPageShown(landed), 30));
		// Each tap must leave only the new page: both earlier page activities end up destroyed.
		assertTrue(index.isDestroyed() && landed.isDestroyed());
	}

	private boolean landingPageShown(WebViewActivity before)
	{
		// True only for a page activity other than the given one whose url ends with the landing
		// page, so a reload of that same activity does not count.
		return host.front() != before && host.front() instanceof WebViewActivity
			&& ((WebViewActivity) host.front()).getWebView().getUrl().endsWith("/force-sync.html");
	}

	@Test
	public void deletedBadlyTimedOrAccountNotificationsAreNotQueued() throws Exception
	{
		WebViewJavaScriptInterface page = page();
		page.scheduleNotification("A", "a", "index.html", inAnHour("yyyyMMdd'T'HHmmss"), "n1");
		page.deleteNotification("n1");
		// Deleting cancels the enqueued work, which stays listed with the CANCELLED state.
		assertEquals(WorkInfo.State.CANCELLED, work("n1").get(0).getState());

		// A time that does not parse, and a call with an account argument, enqueue no work at all.
		page.scheduleNotification("B", "b", "index.html", "next monday", "n2");
		page.scheduleNotification("C", "c", "index.html", inAnHour("yyyyMMdd'T'HHmm"), "n3", "someone@example");
		assertTrue(work("n2").isEmpty());
		assertTrue(work("n3").isEmpty());
	}

	@Test
	public void immediateNotificationShowsOnItsChannelUntilRemoved() throws Exception
	{
		WebViewJavaScriptInterface page = page();
		// Id 7 is the key under which the notification is read and removed below; it is shown at
		// once, ongoing, on the uploads channel this call creates.
		page.showNotification(7, true, "Upload", "3 files", "index.html", 60000, "uploads", "Uploads", "Running uploads");

		assertEquals("Uploads", manager().getNotificationChannel("uploads").getName());
		Notification shown = shadowOf(manager()).getNotification(7);
		assertEquals("uploads", shown.getChannelId());
		assertEquals("Upload", shown.extras.getString(Notification.EXTRA_TITLE));
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// Removing by the same id leaves no active notification.
		page.removeStickyNotification(7);
		assertEquals(0, manager().getActiveNotifications().length);
	}
}
