/*
 * Runs each test in a Robolectric sandbox made to behave more like a fresh process on a device.
 * beforeTest() uses reflection to switch on content provider installation in the sandbox's test
 * environment. It then resets androidx static state that an earlier test left in the sandbox's
 * class loader, and only then hands on to Robolectric's own setup.
 */
package com.synoza.appdialog;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Does the host's part that Robolectric leaves out: the manifest's content providers (androidx.startup, which
 * starts WorkManager and ProcessLifecycleOwner) are installed before Application.onCreate, as on a device, and the
 * process-wide androidx singletons of an earlier test's application are cleared.
 */
public class HostRunner extends RobolectricTestRunner
{
	public HostRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable
	{
		// The setter is looked up by reflection on the environment's runtime class, so a class
		// without it fails with NoSuchMethodException.
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		// The statics must be reached through the sandbox's loader, because its class copies are
		// the ones the app uses.
		ClassLoader loader = sandbox.getRobolectricClassLoader();
		clear(loader, "androidx.startup.AppInitializer", "sInstance", null);
		clear(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
		clear(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
		// clear() sets an existing LifecycleDispatcher flag to false in place; only a missing one
		// is replaced by this new AtomicBoolean.
		clear(loader, "androidx.lifecycle.LifecycleDispatcher", "initialized", new java.util.concurrent.atomic.AtomicBoolean(false));
		freshProcessLifecycle(loader);
		// Runs last, so the cleared statics are in place before Robolectric creates the
		// application.
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

	/** A new process's ProcessLifecycleOwner has seen no activity: an earlier test's one was left started. */
	private static void freshProcessLifecycle(ClassLoader loader) throws Exception
	{
		Class<?> type = loader.loadClass("androidx.lifecycle.ProcessLifecycleOwner");
		// The singleton owner is kept, and its fields get a new registry and zero counters, with
		// pause and stop marked as sent, as if no activity had ever started.
		Object owner = type.getMethod("get").invoke(null);
		Class<?> registryType = loader.loadClass("androidx.lifecycle.LifecycleRegistry");
		set(type, owner, "registry", registryType.getConstructor(loader.loadClass("androidx.lifecycle.LifecycleOwner")).newInstance(owner));
		set(type, owner, "startedCounter", 0);
		set(type, owner, "resumedCounter", 0);
		set(type, owner, "pauseSent", true);
		set(type, owner, "stopSent", true);
	}

	private static void set(Class<?> type, Object object, String fieldName, Object value) throws Exception
	{
		Field field = type.getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(object, value);
	}

	/**
	 * When value is an AtomicBoolean and the field already holds one, that object is set to false
	 * and kept, so holders of it see the change; otherwise the field is overwritten, with null for
	 * the singleton instances.
	 */
	private static void clear(ClassLoader loader, String className, String fieldName, Object value) throws Exception
	{
		Field field = loader.loadClass(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		if (value instanceof java.util.concurrent.atomic.AtomicBoolean && field.get(null) != null)
			((java.util.concurrent.atomic.AtomicBoolean) field.get(null)).set(false);
		else
			field.set(null, value);
	}
}
