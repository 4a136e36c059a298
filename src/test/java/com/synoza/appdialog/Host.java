package com.synoza.appdialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of a run: starts the activities that the app asks for, as Android would, and lets time pass. */
public class Host
{
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

	public static AppdialogApplication app()
	{
		return (AppdialogApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the activity of an intent; its component names the class. */
	public Activity start(Intent intent)
	{
		try
		{
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.add(controller);
			return controller.get();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Activity launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** One step: runs the main looper for a second of clock, starts what was asked for and ends what finished. */
	public void step()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		Intent next;
		while ((next = application.getNextStartedActivity()) != null)
		{
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
				start(next);
			else
				unhandled.add(next);
		}
		for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers))
		{
			if (controller.get().isFinishing() && !controller.get().isDestroyed())
			{
				controller.pause().stop().destroy();
				controllers.remove(controller);
			}
		}
		try
		{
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
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** The activity in front: the last one started that has not finished. */
	public Activity front()
	{
		for (int i = controllers.size() - 1; i >= 0; i--)
		{
			if (!controllers.get(i).get().isFinishing())
				return controllers.get(i).get();
		}
		return null;
	}

	/** Ends every activity still running, so that a later test starts clean. */
	public void stopAll()
	{
		for (int i = controllers.size() - 1; i >= 0; i--)
		{
			Activity activity = controllers.get(i).get();
			if (!activity.isDestroyed())
				controllers.get(i).pause().stop().destroy();
		}
		controllers.clear();
	}
}
