/*
 * Plays the Android system for tests under Robolectric. start() builds each activity of the app's
 * own package through an ActivityController and keeps the controllers in start order. step()
 * advances the main looper, starts what the app asked for, brings back the activity below a
 * finished front and destroys finished ones. until() repeats step() against a wall clock. The
 * controllers list and resumed are the shared state, and stopAll() must run after each test so the
 * next one begins with neither. folder() and serve() prepare the stub server and point the copied
 * info.xml at it.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.synoza.util.FileOperationHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: starts, pauses, stops and ends the activities that the app asks for, as Android
 * would, and lets time pass.
 */
public class Host
{
	/**
	 * Controllers of every activity not yet destroyed, in start order; front() and running() read
	 * it as a stack whose top is the newest one not finishing.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	/** The stub server of this run, once serve() has started it. */
	public StubServer server;

	/**
	 * The cast fails if Robolectric built an application of another class.
	 */
	public static AppdialogApplication app()
	{
		return (AppdialogApplication) RuntimeEnvironment.getApplication();
	}

	/** The activity that is resumed, in front of the others, or null. */
	private ActivityController<? extends Activity> resumed;

	/**
	 * Starts the activity of an intent (its component names the class) as Android does in the standard launch
	 * mode: CLEAR_TOP finishes a running instance of the class and the activities above it; the activity in front
	 * is paused before the new one is created and stopped once the new one has resumed.
	 */
	public Activity start(Intent intent)
	{
		try
		{
			// An intent without a component fails here with a NullPointerException; a class that
			// cannot be loaded ends in IllegalStateException.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			{
				// Only the oldest unfinished instance of the class is matched; it and every
				// controller after it get finish(). For example, with A, B and C running and
				// CLEAR_TOP for B, both B and C finish, and endFinished below destroys them once
				// the new B is in front.
				for (int i = 0; i < controllers.size(); i++)
				{
					if (controllers.get(i).get().getClass() == type && !controllers.get(i).get().isFinishing())
					{
						for (ActivityController<? extends Activity> above : controllers.subList(i, controllers.size()))
							above.get().finish();
						break;
					}
				}
			}
			// The old front is paused before setup() takes the new activity through create, start
			// and resume, and it is stopped only afterwards.
			ActivityController<? extends Activity> previous = resumed;
			if (previous != null)
				previous.pause();
			// the activity gets its own copy of the intent, as one that crossed to it from the system
			resumed = Robolectric.buildActivity(type, new Intent(intent)).setup();
			controllers.add(resumed);
			if (previous != null)
				previous.stop();
			// Runs after resumed points at the new activity, so activities cleared above are
			// destroyed while the new one stays.
			endFinished();
			return resumed.get();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Destroys the activities that finished, but the one in front, which step() hands on first. */
	private void endFinished()
	{
		// Iterates a copy because matching controllers are removed during the loop; close() takes
		// each through the rest of its lifecycle to destroy.
		for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers))
		{
			if (controller != resumed && controller.get().isFinishing())
			{
				controller.close();
				controllers.remove(controller);
			}
		}
	}

	public Activity launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The package manager's launcher intent names the activity the manifest marks for the
		// launcher.
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** One step: runs the main looper for a second of clock, starts what was asked for and ends what finished. */
	public void step()
	{
		// Idling moves the simulated clock, so delayed posts due within the next second run now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent next;
		// Every intent the app started since the last step is taken once. Only intents naming a
		// component in the app's own package are started; implicit ones and those for other
		// packages go to unhandled.
		while ((next = application.getNextStartedActivity()) != null)
		{
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
				start(next);
			else
				unhandled.add(next);
		}
		if (resumed != null && resumed.get().isFinishing())
		{
			// the activity in front finished and started none: the one below comes back
			ActivityController<? extends Activity> finished = resumed;
			finished.pause();
			resumed = null;
			// Walks from newest to oldest and brings back the first activity not finishing with
			// restart(), since it was stopped when covered; if all have finished, resumed stays
			// null.
			for (int i = controllers.size() - 1; i >= 0 && resumed == null; i--)
			{
				if (!controllers.get(i).get().isFinishing())
					resumed = controllers.get(i).restart().resume();
			}
		}
		endFinished();
		try
		{
			// A short wall-clock pause lets work on other threads move on between steps, since the
			// looper's second above passes only on the simulated clock.
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Intents for other apps (a chooser, a VIEW of another scheme), kept for the caller to read. */
	public final List<Intent> unhandled = new ArrayList<>();

	/** Steps until the condition holds, at most the given seconds of wall time; returns whether it held. */
	public boolean until(BooleanSupplier condition, int seconds)
	{
		// For example, 60 seconds gives a deadline one minute of wall time ahead; each step sleeps
		// 100 ms besides its work, so that is at most about 600 steps. The condition is tested
		// before each step, so one already true returns at once without stepping.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		// A final idle runs what is posted for now, so callbacks queued by the last step are done
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** The activity in front: the last one started that has not finished. */
	public Activity front()
	{
		List<Activity> running = running();
		// Null when every activity has finished or none was started.
		return running.isEmpty() ? null : running.get(running.size() - 1);
	}

	/** The activities that run (not finished), oldest first. */
	public List<Activity> running()
	{
		List<Activity> running = new ArrayList<>();
		for (ActivityController<? extends Activity> controller : controllers)
		{
			if (!controller.get().isFinishing())
				running.add(controller.get());
		}
		return running;
	}

	/**
	 * Makes a folder for the stub server: app.properties from the given lines, and www/ with the given files
	 * (name, content, name, content...).
	 */
	public static File folder(String properties, String... files) throws Exception
	{
		File folder = Files.createTempDirectory("stubserver").toFile();
		Files.writeString(new File(folder, "app.properties").toPath(), properties);
		// Entries are read in pairs, so an odd count fails with ArrayIndexOutOfBoundsException;
		// names may hold slashes, and their parent folders are made.
		for (int i = 0; i < files.length; i += 2)
		{
			File file = new File(folder, "www/" + files[i]);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), files[i + 1]);
		}
		return folder;
	}

	/**
	 * Starts the stub server on the folder and lays the bundled app into the storage, as a first start does, with
	 * its info.xml pointed at the server.
	 */
	public StubServer serve(File folder) throws Exception
	{
		server = new StubServer();
		// The port that start returns is the one written into info.xml below.
		int port = server.start(0, folder);
		File files = app().getStorage().getFilesDir();
		// The assets are copied first, so info.xml exists for the two updates that follow.
		FileOperationHelper.copyAssetsDir(app(), "app", files);
		File info = new File(files, "info.xml");
		FileOperationHelper.updateXmlElement(info, "servername", "127.0.0.1:" + port);
		FileOperationHelper.updateXmlElement(info, "socketserverurl", "http://127.0.0.1:" + port);
		return server;
	}

	/** Starts the app from its launcher and steps until WebViewActivity shows its page. */
	public WebViewActivity launchToPage()
	{
		launch();
		// Waits up to 60 seconds of wall time; on timeout the error names the activity in front,
		// to show where the start stopped.
		if (!until(() -> front() instanceof WebViewActivity && ((WebViewActivity) front()).isPageLoaded(), 60))
			throw new AssertionError("WebViewActivity did not load its page; in front: " + front());
		return (WebViewActivity) front();
	}

	/** The user leaves the app: the activity in front is paused and stopped; returns its controller. */
	public ActivityController<? extends Activity> leave()
	{
		// Needs an activity in front; with resumed null, the pause call throws
		// NullPointerException.
		ActivityController<? extends Activity> controller = resumed;
		controller.pause().stop();
		resumed = null;
		// Clearing resumed first keeps step() from treating the left activity as a finished front;
		// the step lets the app run while in the background.
		step();
		return controller;
	}

	/** The user leaves the app and comes back to the activity in front. */
	public void leaveAndReturn()
	{
		// restart() and resume() bring the stopped activity back, and it becomes the front again.
		resumed = leave().restart().resume();
	}

	/** Ends every activity still running and the stub server, so that a later test starts clean. */
	public void stopAll() throws Exception
	{
		if (server != null)
			server.stop();
		// Closes newest first, the reverse of start order, including finishing activities that
		// endFinished kept because they were in front.
		for (int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).close();
		controllers.clear();
		resumed = null;
	}
}
