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
		Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
		environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
		ClassLoader loader = sandbox.getRobolectricClassLoader();
		clear(loader, "androidx.startup.AppInitializer", "sInstance", null);
		clear(loader, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
		clear(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
		clear(loader, "androidx.lifecycle.LifecycleDispatcher", "initialized", new java.util.concurrent.atomic.AtomicBoolean(false));
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}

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
