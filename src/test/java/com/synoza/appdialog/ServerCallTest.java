/*
 * Tests the page's server calls. callServer, callServerQueued and callServerMultipart send the
 * call's params and a nonce to the stub server's servercall action. The answered file's ending
 * decides what reaches the page: JSON for the callback, a script to run, debug text, headers with
 * a message, location and script, an attachment saved or unzipped, or an update. start writes each
 * answer under servercall/ in the served folder before launching. awaitScript steps the host until
 * the page has evaluated a script with the given prefix.
 */
package com.synoza.appdialog;

import com.synoza.util.FileOperationHelper;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerCallTest extends PageTest
{
	/**
	 * The page script evaluated whenever a call ends or fails. It is not sent when an answer hands
	 * over to an update.
	 */
	private static final String HIDE_LOADING = "if (window.hideLoading) {hideLoading();}";

	private WebViewActivity page;
	private WebViewJavaScriptInterface appdialog;

	/** Serves the bundled app's version with the given servercall/ answers (name, content, ...) and opens the page. */
	private File start(String... answers) throws Exception
	{
		File folder = Host.folder("date=20261201120000\n", "index.html", "<html></html>");
		// Answers come in pairs, answers[i] naming the file and answers[i + 1] giving its content,
		// so ("a.json", "{}") makes servercall/a.json. An odd count throws at the missing content.
		for (int i = 0; i < answers.length; i += 2)
		{
			File answer = new File(folder, "servercall/" + answers[i]);
			answer.getParentFile().mkdirs();
			Files.writeString(answer.toPath(), answers[i + 1]);
		}
		host.serve(folder);
		// a returning client: the server keeps its sync checks by its uuid
		FileOperationHelper.updateXmlElement(new File(Host.app().getStorage().getFilesDir(), "info.xml"), "uuid", "u-1");
		page = host.launchToPage();
		appdialog = page(page);
		return folder;
	}

	private List<String> scripts()
	{
		return page.getWebView().getEvaluatedScripts();
	}

	/** Steps until the page got a script starting with the prefix; returns it. */
	private String awaitScript(String prefix)
	{
		// Fails with the scripts seen so far when no such script comes within 20 host steps.
		assertTrue("no script " + prefix + " in " + scripts(), host.until(() -> indexOf(prefix) >= 0, 20));
		return scripts().get(indexOf(prefix));
	}

	private int indexOf(String prefix)
	{
		List<String> scripts = scripts();
		// Returns the first match from the start, so an earlier script with the same prefix hides
		// any later ones.
		for (int i = 0; i < scripts.size(); i++)
		{
			if (scripts.get(i).startsWith(prefix))
				return i;
		}
		return -1;
	}

	/** The text that a callback script hands the page's function, as the page's script engine reads it. */
	private static String argument(String script)
	{
		// Keeps the script from its first '(', so onAnswer('x') leaves ('x'), which evaluate reads
		// back to x. This undoes escapes such as the one on the apostrophe in it's hello.
		return evaluate(script.substring(script.indexOf('(')));
	}

	@Test
	public void pageCallsTheServerAndItsCallbackGetsTheJson() throws Exception
	{
		start("hello.json", "{\"answer\":\"it's hello\"}");

		appdialog.callServer("hello.json?k=v", "onAnswer");

		String json = argument(awaitScript("onAnswer("));
		// The JSON carries both the answer file's field and the call's query parameter k=v.
		assertTrue(json, json.contains("\"answer\":\"it's hello\"") && json.contains("\"k\":\"v\""));
		awaitScript(HIDE_LOADING);
		StubServer.Call call = host.server.getCalls("servercall").get(0);
		assertEquals("hello.json?k=v", call.params.get("params"));
		// The nonce sent must be one that the server itself issued.
		assertTrue(host.server.getIssuedNonces().contains(call.params.get("nonce")));
	}

	@Test
	public void aQueuedCallRunsAfterTheOneInFlightAndASecondDirectCallIsRefused() throws Exception
	{
		start("a.json", "{}", "b.json", "{}");

		// The first call is still in flight when the second direct call comes, so that call is
		// refused with a toast and its callback never runs. The queued call waits and runs after
		// the first.
		appdialog.callServer("a.json", "first");
		appdialog.callServer("b.json", "refused");
		appdialog.callServerQueued("b.json", "second");

		awaitScript("second(");
		assertTrue(indexOf("second(") > indexOf("first("));
		assertEquals("Another request is still pending. Please wait until finished.", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, indexOf("refused"));
	}

	@Test
	public void multipartCallSendsAFileOfTheUploadFolder() throws Exception
	{
		start("up.json", "{}");
		byte[] photo = { 1, 2, 3, 4, 5 };
		Files.write(new File(Host.app().getStorage().getUploadDir(), "photo.jpg").toPath(), photo);

		appdialog.callServerMultipart("up.json", new String[] { "photo.jpg" }, "onUpload");

		String script = argument(awaitScript("onUpload("));
		// The callback reports each uploaded file by name with its size, 5 bytes here.
		assertTrue(script, script.contains("\"photo.jpg\":{\"size\":5"));
		assertArrayEquals(photo, host.server.getCalls("servercall").get(0).files.get("photo.jpg"));
	}

	@Test
	public void scriptDebugAndHeaderAnswersReachThePage() throws Exception
	{
		// run.js is evaluated with {k} replaced by the call's k, the debug answer runs its
		// callback, and the headers answer shows its message (Hi you), loads other.html and then
		// runs after().
		start("run.js", "shown('{k}')", "log.debug", "logged", "go.headers", "location=other.html\nmessage=Hi {k}\nscript=after()\n");
		// The page that the location header names is placed in the files folder.
		Files.writeString(new File(Host.app().getStorage().getFilesDir(), "other.html").toPath(), "<html></html>");

		appdialog.callServer("run.js?k=7", "null");
		awaitScript("shown('7')");

		appdialog.callServer("log.debug", "debugged()");
		awaitScript("debugged()");

		appdialog.callServer("go.headers?k=you", "null");
		assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20));
		assertEquals("Hi you", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		awaitScript("after()");
		assertTrue(page.getWebView().getUrl(), page.getWebView().getUrl().endsWith("/other.html"));
	}

	@Test
	public void anAttachmentIsSavedAndAZipUnzipped() throws Exception
	{
		File folder = start("note.txt", "a note");
		// The zip is written after start, since start only writes text answers.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "servercall/pack.zip"))))
		{
			zip.putNextEntry(new ZipEntry("sub/packed.txt"));
			zip.write("packed".getBytes());
		}
		File files = Host.app().getStorage().getFilesDir();

		appdialog.callServer("note.txt", "saved()");
		awaitScript("saved()");
		appdialog.callServer("pack.zip", "unzipped()");
		awaitScript("unzipped()");

		assertEquals("a note", Files.readString(new File(files, "note.txt").toPath()));
		assertEquals("packed", Files.readString(new File(files, "sub/packed.txt").toPath()));
		// The zip is unpacked with its folder path and is not left in the cache.
		assertFalse(new File(Host.app().getStorage().getCacheDir(), "pack.zip").exists());
	}

	@Test
	public void anXmlResponseStartsAnUpdate() throws Exception
	{
		// The update answer makes the app sync against the served folder. Its app.properties now
		// names a later date and a new www file, so new.html appearing proves the update was
		// applied.
		File folder = start("go.update", "force=Y\n");
		Files.writeString(new File(folder, "app.properties").toPath(), "date=20261202120000\n");
		Files.writeString(new File(folder, "www/new.html").toPath(), "<html>new</html>");

		appdialog.callServer("go.update", "null");

		File added = new File(Host.app().getStorage().getFilesDir(), "new.html");
		assertTrue(host.until(added::exists, 30));
		assertEquals(1, host.server.getCalls("sync").size());
		// No HIDE_LOADING is sent: the call ended in the update instead of a page callback.
		assertEquals(-1, indexOf(HIDE_LOADING));
	}

	@Test
	public void anXmlResponseWithoutAnUpdateLetsTheQueuedCallRun() throws Exception
	{
		// The empty update answer meets a served version no newer than the app's, so the app
		// toasts minor_error and still lets the queued call run.
		start("same.update", "", "a.json", "{}");

		appdialog.callServer("same.update", "null");
		appdialog.callServerQueued("a.json", "after");

		awaitScript("after(");
		assertTrue(ShadowToast.showedToast(Host.app().getString(R.string.minor_error)));
	}

	@Test
	public void aMissingAnswerOrUploadShowsTheErrorAndHidesTheLoading() throws Exception
	{
		start("up.json", "{}");

		// The server has no such answer, so the call fails: the error toast shows, loading is
		// hidden and the callback never runs.
		appdialog.callServer("missing.json", "never");
		awaitScript(HIDE_LOADING);
		assertEquals(Host.app().getString(R.string.versioncheck_error), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		appdialog.callServerMultipart("up.json", new String[] { "absent.jpg" }, "never");
		// lastIndexOf above indexOf means a second HIDE_LOADING followed the first.
		assertTrue(host.until(() -> scripts().lastIndexOf(HIDE_LOADING) > indexOf(HIDE_LOADING), 20));
		assertEquals(Host.app().getString(R.string.versioncheck_error), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, indexOf("never"));
		// The upload of an absent file never reaches the server; only the missing.json call was
		// made.
		assertEquals(1, host.server.getCalls("servercall").size());
	}
}
