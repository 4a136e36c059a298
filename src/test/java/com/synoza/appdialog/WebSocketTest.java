/*
 * Checks that a page's socket connection to room1 delivers server messages as webSocketEvent(...)
 * script calls, and that pausing the activity takes the client out of the room while resuming puts
 * it back. Each step polls with host.until rather than asserting at once.
 */
package com.synoza.appdialog;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.synoza.util.FileOperationHelper;

import org.junit.Test;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertTrue;

public class WebSocketTest extends PageTest
{
	@Test
	public void serverMessagesReachThePageWhileItIsInFront() throws Exception
	{
		host.serve(Host.folder("date=20261201120000\n"));
		// Written before launch, because the room checks below look for this uuid among room1's
		// clients.
		FileOperationHelper.updateXmlElement(new File(Host.app().getStorage().getFilesDir(), "info.xml"), "uuid", "u-17");
		WebViewActivity activity = host.launchToPage();
		(page(activity)).connectWebSocket("room1");
		assertTrue(host.until(() -> host.server.getSocketClients("room1").contains("u-17"), 20));

		host.server.sendSocketMessage("room1", "{\"text\":\"hello\"}");
		assertTrue(host.until(() -> gotScript(activity, "webSocketEvent({\"text\":\"hello\"})"), 20));

		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(activity);
		assertTrue(host.until(() -> host.server.getSocketClients("room1").isEmpty(), 20));
		system.callActivityOnResume(activity);
		assertTrue(host.until(() -> host.server.getSocketClients("room1").contains("u-17"), 20));
		// Plain text, unlike the JSON above, is also expected verbatim and unquoted inside the
		// call.
		host.server.sendSocketMessage("room1", "road closed today");
		assertTrue(host.until(() -> gotScript(activity, "webSocketEvent(road closed today)"), 20));
	}

	private static boolean gotScript(WebViewActivity activity, String part)
	{
		// Every script evaluated so far is searched, so each message needs its own text for its
		// check to mean anything.
		List<String> scripts = activity.getWebView().getEvaluatedScripts();
		return scripts.stream().anyMatch(s -> s.contains(part));
	}
}
