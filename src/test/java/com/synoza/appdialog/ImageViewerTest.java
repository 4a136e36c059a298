/*
 * Tests the image viewer that the page opens through appdialog.showImage, against the stub server.
 * page() serves a folder whose www/img holds a generated PNG and launches to the page. show() asks
 * for an image and returns the ImageViewActivity in front after one step. The tests cover an image
 * fetched from the server and then shared, a local file that needs no server call, a missing
 * image, and the offline case, where no viewer opens and a toast explains why.
 */
package com.synoza.appdialog;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageViewerTest extends PageTest
{
	/**
	 * Glide keeps a process-wide instance; tearing it down after the host stops keeps one test's
	 * image loads out of the next test.
	 */
	@Override
	public void tearDown() throws Exception
	{
		super.tearDown();
		Glide.tearDown();
	}

	private WebViewJavaScriptInterface page() throws Exception
	{
		File folder = Host.folder("date=20261201120000\n");
		File image = new File(folder, "www/img/remote.png");
		image.getParentFile().mkdirs();
		// Any decodable PNG will do: an all-black 40 by 30 RGB image written by ImageIO.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		host.serve(folder);
		return page(host.launchToPage());
	}

	private ImageViewActivity show(WebViewJavaScriptInterface appdialog, String name)
	{
		appdialog.showImage(name);
		// One step hands the started intent to Host.start, so the viewer is in front; the cast
		// fails if another activity is.
		host.step();
		return (ImageViewActivity) host.front();
	}

	@Test
	public void imageNotOnDiskIsLoadedFromTheServerAndShared() throws Exception
	{
		ImageViewActivity viewer = show(page(), "img/remote.png");
		View spinner = viewer.findViewById(R.id.imageProgressBar);
		View share = viewer.findViewById(R.id.action_share);
		// The spinner shows as soon as the viewer opens, before the server answers, and is gone
		// once the share action appears.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertTrue(host.until(() -> share.getVisibility() == View.VISIBLE, 20));
		assertEquals(View.GONE, spinner.getVisibility());
		// The server's file call gets the image's name as id, the app's uuid and an otp parameter.
		StubServer.Call call = host.server.getCalls("file").get(0);
		assertEquals("img/remote.png", call.params.get("id"));
		assertEquals(Host.app().getConfig().getUuid(), call.params.get("uuid"));
		assertTrue(call.params.containsKey("otp"));

		share.performClick();
		host.step();
		// The share goes out as a chooser for another app, so Host keeps it in unhandled instead
		// of starting it; the last entry is the newest.
		Intent chooser = host.unhandled.get(host.unhandled.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("de.appdialog.dbvc.fileprovider", uri.getAuthority());
		// The shared file is the image saved in the sync folder, exposed through the app's
		// FileProvider authority under the internal/sync path.
		assertEquals("/internal/sync/appdialog - SharedImage.png", uri.getPath());
		assertNotNull(ImageIO.read(new File(Host.app().getStorage().getSyncDir(), "appdialog - SharedImage.png")));
	}

	@Test
	public void localFileShowsAtOnceMissingOneFailsAndOfflineShowsTheError() throws Exception
	{
		WebViewJavaScriptInterface appdialog = page();
		// A file already in the files folder shows without a spinner and without any call to the
		// server's file endpoint.
		Files.copy(new File(host.server.getFolder(), "www/img/remote.png").toPath(), new File(Host.app().getStorage().getFilesDir(), "local.png").toPath());
		ImageViewActivity viewer = show(appdialog, "local.png");
		assertEquals(View.GONE, viewer.findViewById(R.id.imageProgressBar).getVisibility());
		ImageView image = viewer.findViewById(R.id.imageView);
		assertTrue(host.until(() -> image.getDrawable() != null, 20));
		assertTrue(host.server.getCalls("file").isEmpty());
		// The finished viewer is destroyed during the next step, once another activity is in
		// front.
		viewer.finish();

		viewer = show(appdialog, "img/missing.png");
		View spinner = viewer.findViewById(R.id.imageProgressBar);
		// For a name the server lacks, the spinner goes away and the share action stays hidden.
		assertTrue(host.until(() -> spinner.getVisibility() == View.GONE, 20));
		assertEquals(View.GONE, viewer.findViewById(R.id.action_share).getVisibility());
		viewer.finish();
		// This step brings the page activity back to the front before the network is taken away.
		host.step();

		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, showImage opens no viewer; the page stays in front and the app's
		// offline toast appears.
		shadowOf(cm).setActiveNetworkInfo(null);
		appdialog.showImage("img/remote.png");
		host.step();
		assertTrue(host.front() instanceof WebViewActivity);
		assertEquals("Aktion nur online m\u00f6glich", ShadowToast.getTextOfLatestToast());
	}
}
