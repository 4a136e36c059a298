/*
 * Checks showFileChooser from the page through the storage permission, the picker's answer and the
 * copy into the upload folder. Images larger than the given size are scaled and turned upright,
 * while small images and documents are copied byte for byte. An empty or oversized document is
 * refused with a toast. setUp launches to the page, and pick() answers the started picker with the
 * file's path.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileChooserTest extends PageTest
{
	private WebViewActivity activity;
	private WebViewJavaScriptInterface appdialog;

	@Before
	public void setUp() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		activity = host.launchToPage();
		appdialog = page(activity);
	}

	private void answerPermission(boolean allow)
	{
		// Steps first so that the request made after showFileChooser is recorded before it is
		// checked.
		host.step();
		assertEquals(WebViewActivity.MY_FILEPICKER_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
		answerPermissions(activity, allow);
	}

	/** Answers the picker the activity started as the picker does; returns the request code it was started with. */
	private int pick(File file)
	{
		host.step();
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		boolean photo = "image/*".equals(request.getType());
		Intent answer = new Intent().putStringArrayListExtra(photo ? "SELECTED_PHOTOS" : "SELECTED_DOCS", new ArrayList<>(Arrays.asList(file.getAbsolutePath())));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
		return photo ? 233 : 234;
	}

	private static File picked(String name, int width, int height) throws Exception
	{
		File file = new File(Host.app().getCacheDir(), "picked/" + name);
		file.getParentFile().mkdirs();
		// ImageIO writes a black JPEG of the given size with no EXIF data, until a test adds some.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private String lastScript()
	{
		List<String> scripts = activity.getWebView().getEvaluatedScripts();
		return scripts.get(scripts.size() - 1);
	}

	private BufferedImage uploaded(String name) throws Exception
	{
		return ImageIO.read(new File(Host.app().getStorage().getUploadDir(), name));
	}

	@Test
	public void pickedPhotoIsScaledUprightIntoUploadAndGivenToThePage() throws Exception
	{
		File photo = picked("photo.jpg", 400, 200);
		ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
		// Rotate-90 turns the 400×200 image upright as 200×400; scaled so its longer side is 100,
		// it becomes the 50×100 asserted below.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		appdialog.showFileChooser("onFile", "image", "100");
		answerPermission(true);
		assertEquals(233, pick(photo));

		BufferedImage image = uploaded("photo.jpg");
		assertEquals(50, image.getWidth());
		assertEquals(100, image.getHeight());
		File upload = new File(Host.app().getStorage().getUploadDir(), "photo.jpg");
		// already turned upright: no orientation (0 or 1) that would turn it again
		assertTrue(new ExifInterface(upload.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) <= ExifInterface.ORIENTATION_NORMAL);
		assertEquals("onFile('{\"filePath\":\"photo.jpg\", \"fileType\":\"image/jpeg\"}');", lastScript());
	}

	@Test
	public void deniedPermissionShowsTheAlert() throws Exception
	{
		appdialog.showFileChooser("onFile", "image", "100");
		answerPermission(false);
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.no_permission), alert.getTitle().toString());
		assertEquals(activity.getString(R.string.need_filechooser_permissions), alert.getMessage().toString());
	}

	@Test
	public void portraitImageFitsTheMaxSizeAndSmallOneIsCopiedAsItIs() throws Exception
	{
		// With the storage permissions granted beforehand there is no request, so pick() can
		// answer straight away.
		shadowOf(Host.app()).grantPermissions(AppdialogApplication.STORAGE_PERMISSIONS);
		appdialog.showFileChooser("onFile", "image", "50");
		pick(picked("tall.jpg", 100, 200));
		// 100×200 with a maximum of 50: the longer side 200 becomes 50, a factor of 1/4, which
		// gives 25×50.
		assertEquals(25, uploaded("tall.jpg").getWidth());
		assertEquals(50, uploaded("tall.jpg").getHeight());

		// 40×20 already fits within 50, so the upload must have the same bytes and not be encoded
		// again.
		File small = picked("small.jpg", 40, 20);
		appdialog.showFileChooser("onFile", "image", "50");
		pick(small);
		assertTrue(Arrays.equals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(Host.app().getStorage().getUploadDir(), "small.jpg").toPath())));
	}

	@Test
	public void documentIsCopiedAndAnEmptyOrTooLargeOneRefused() throws Exception
	{
		shadowOf(Host.app()).grantPermissions(AppdialogApplication.STORAGE_PERMISSIONS);
		File doc = new File(Host.app().getCacheDir(), "report.pdf");
		Files.writeString(doc.toPath(), "%PDF-1.4");
		appdialog.showFileChooser("onDoc", "document", "0");
		assertEquals(234, pick(doc));
		assertEquals("%PDF-1.4", Files.readString(new File(Host.app().getStorage().getUploadDir(), "report.pdf").toPath()));
		assertEquals("onDoc('{\"filePath\":\"report.pdf\", \"fileType\":\"application/pdf\"}');", lastScript());

		// Sizes 0 and one byte over 5 × 1024 × 1024 (5,242,881) must both be refused, leaving no
		// file in the upload folder.
		for (long size : new long[] { 0, 5 * 1024 * 1024 + 1 })
		{
			File bad = new File(Host.app().getCacheDir(), "bad" + size + ".pdf");
			try (RandomAccessFile file = new RandomAccessFile(bad, "rw"))
			{
				file.setLength(size);
			}
			ShadowToast.reset();
			appdialog.showFileChooser("onDoc", "document", "0");
			pick(bad);
			// The extra step lets the refusal toast appear before it is read.
			host.step();
			assertEquals(activity.getString(R.string.filechooser_size_error), ShadowToast.getTextOfLatestToast());
			assertTrue(!new File(Host.app().getStorage().getUploadDir(), bad.getName()).exists());
		}
	}
}
