/*
 * Tests the page's file operations around the sync folder. syncFile downloads a served file into
 * it under a progress notification and then runs a script, while failed downloads leave the folder
 * empty and show their own toast. fileExists, getSyncFolderSize, moveFile, getFilesList,
 * deleteSyncFile and deleteSyncFolder take relative paths, and the tests check that paths leading
 * out change nothing. delegateFile and shareText hand a file or text to other apps through intents
 * the host records as unhandled. tearDown also closes the socket of the lying server when one was
 * opened.
 */
package com.synoza.appdialog;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.synoza.util.AppConstants;
import com.synoza.util.WebViewJavaScriptInterface;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncFolderTest extends PageTest
{
	private WebViewActivity activity;
	private WebViewJavaScriptInterface appdialog;
	private File sync;
	private ServerSocket raw;

	@Before
	public void setUp() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n", "docs/manual.pdf", "%PDF manual"));
		activity = host.launchToPage();
		appdialog = page(activity);
		sync = Host.app().getStorage().getSyncDir();
	}

	@Override
	public void tearDown() throws Exception
	{
		super.tearDown();
		if (raw != null)
			raw.close();
	}

	/** A server that announces 100 bytes and sends 50; returns a url of it. */
	private String lyingServer() throws Exception
	{
		// Port 0 takes any free port on the loopback address. Keeping the socket in a field lets
		// tearDown close it, which makes accept throw and the thread return.
		raw = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true)
			{
				try (Socket s = raw.accept(); OutputStream out = s.getOutputStream())
				{
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!request.readLine().isEmpty());
					// The header claims 100 bytes but only 50 follow before the connection closes,
					// so the download ends short.
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: 100\r\nConnection: close\r\n\r\n").getBytes());
					out.write(new byte[50]);
				}
				catch (Exception e)
				{
					return;
				}
			}
		}).start();
		return "http://127.0.0.1:" + raw.getLocalPort() + "/part.zip";
	}

	@Test
	public void syncFileDownloadsIntoSyncWithProgressThenRunsTheScript() throws Exception
	{
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		appdialog.syncFile("docs/manual.pdf", "onSynced()", "manual-1.pdf");
		// Checked right after the call: the progress notification is up before any step, and it is
		// gone once the download finishes.
		assertEquals(activity.getString(R.string.sync_file_progress), shadowOf(notifications).getNotification(1234).extras.getString("android.text"));
		assertTrue(host.until(() -> activity.getWebView().getEvaluatedScripts().contains("onSynced()"), 20));
		assertEquals("%PDF manual", Files.readString(new File(sync, "manual-1.pdf").toPath()));
		assertEquals(1, host.server.getCalls("static").size()); // fetched once
		assertEquals(activity.getString(R.string.sync_file_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void missingIncompleteOrTooLargeDownloadShowsItsError() throws Exception
	{
		try (RandomAccessFile big = new RandomAccessFile(new File(host.server.getFolder(), "www/big.zip"), "rw"))
		{
			// The length is one byte over AVAILABLE_SPACE, so the download must be refused for
			// space; setLength writes no content.
			big.setLength(AppConstants.AVAILABLE_SPACE + 1);
		}
		String[] urls = { "docs/none.pdf", lyingServer(), "big.zip" };
		// errors[i] is the toast expected for urls[i]: a missing file, the short download and the
		// file over the space limit.
		int[] errors = { R.string.versioncheck_error, R.string.downlod_not_complete, R.string.not_enough_space_on_device };
		for (int i = 0; i < urls.length; i++)
		{
			ShadowToast.reset();
			appdialog.syncFile(urls[i], "onSynced()", null);
			String error = activity.getString(errors[i]);
			assertTrue(error, host.until(() -> error.equals(ShadowToast.getTextOfLatestToast()), 30));
			assertFalse(activity.getWebView().getEvaluatedScripts().contains("onSynced()"));
			// The sync folder stays empty each time, so no partial file is left behind.
			assertEquals(0, sync.list().length);
		}
	}

	@Test
	public void syncFolderFilesAreFoundSizedMovedListedAndDeleted() throws Exception
	{
		File files = Host.app().getStorage().getFilesDir();
		Files.writeString(new File(sync, "a.txt").toPath(), "12345");
		new File(sync, "dir").mkdirs();
		Files.writeString(new File(sync, "dir/b.txt").toPath(), "123");
		assertTrue(appdialog.fileExists("dir/b.txt"));
		assertFalse(appdialog.fileExists("dir/c.txt"));
		assertFalse(appdialog.fileExists("../files/index.html"));
		// a.txt has 5 bytes and dir/b.txt has 3, so the size counts nested files: 8.
		assertEquals(8, appdialog.getSyncFolderSize());

		// The source is relative to the app storage (sync/...), then come the new name and the
		// target folder; a.txt ends up as files/docs/c.txt.
		appdialog.moveFile("sync/a.txt", "c.txt", "docs", null);
		assertEquals("12345", Files.readString(new File(files, "docs/c.txt").toPath()));
		File outside = new File(Host.app().getCacheDir(), "out.txt");
		Files.writeString(outside.toPath(), "x");
		// Both moves lead out, one by its source and one by its target ../.., and the assertion
		// shows that neither file moved.
		appdialog.moveFile("../cache/out.txt", null, "sync", null);
		appdialog.moveFile("sync/dir/b.txt", null, "../..", null);
		assertTrue(outside.exists() && new File(sync, "dir/b.txt").exists());

		Files.writeString(new File(files, "file_1.pdf").toPath(), "1");
		Files.writeString(new File(files, "file_2.txt").toPath(), "2");
		// Only the two file_ files are listed, not index.html or docs, though they are in the
		// files folder too. The order isn't fixed, hence the set.
		JSONArray list = new JSONArray(appdialog.getFilesList());
		assertEquals(Set.of("file_1.pdf", "file_2.txt"), Set.of(list.getString(0), list.getString(1)));
		assertEquals(2, list.length());

		// A path out of the sync folder is ignored, while a folder name deletes the folder with
		// its contents.
		appdialog.deleteSyncFile("../files/index.html");
		assertTrue(new File(files, "index.html").exists());
		appdialog.deleteSyncFile("dir");
		assertFalse(new File(sync, "dir").exists());
		Files.writeString(new File(sync, "d.txt").toPath(), "1");
		appdialog.deleteSyncFolder();
		assertEquals(0, sync.list().length);
	}

	@Test
	public void delegateFileOpensItWithAnAppAndShareTextOffersTheText() throws Exception
	{
		Files.writeString(new File(sync, "r.pdf").toPath(), "%PDF");
		appdialog.delegateFile("sync/r.pdf", "undefined");
		assertEquals(activity.getString(R.string.no_app_for_file), ShadowToast.getTextOfLatestToast());
		appdialog.delegateFile("sync/none.pdf", "undefined");
		assertEquals(activity.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());

		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		// Registers a viewer for PDF, so the next delegateFile finds an app.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
		appdialog.delegateFile("sync/r.pdf", "undefined");
		host.step();
		// The view intent carries the mime type and a content URI from the app's file provider for
		// the sync path.
		Intent view = host.unhandled.get(0);
		assertEquals("application/pdf", view.getType());
		assertEquals("content://de.appdialog.dbvc.fileprovider/internal/sync/r.pdf", view.getData().toString());

		appdialog.shareText("Hello", "Greeting");
		host.step();
		Intent chooser = host.unhandled.get(1);
		assertEquals(activity.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the SEND intent that carries the text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
