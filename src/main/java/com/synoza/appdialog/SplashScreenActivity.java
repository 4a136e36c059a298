/*
 * Splash screen shown while the application initializes. onStart registers with the application,
 * lays out an icon and a background from the "app/splash" assets, and falls back to an animated
 * logo when no icon loads. It then builds a worker thread that runs initialize, startUpdateCheck,
 * startTimers and wakeUpNow inside its own Looper. startLoading records storage state in
 * preferences and starts that thread; the permission callback also starts it if it is still
 * unstarted. The text, progress and toast helpers post to the UI thread so the worker can call
 * them.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synoza.util.AppConstants;

import java.io.IOException;
import java.io.InputStream;

public class SplashScreenActivity extends Activity
{
    private final String logTag = SplashScreenActivity.class.getName();
	private AppdialogApplication application;
	private AnimationDrawable logoAnimation;
	private Context context;
	private TextView infoText;
	private Thread loadThread;

	static final public int MY_GENERAL_PERMISSIONS = 1;

	/**
	 * Returns true only when an icon asset was decoded and placed. An exception in the logo part
	 * returns false at once and skips the background. PNG is tried before SVG for the icon, and
	 * PNG before JPG for the background.
	 */
	private boolean setupSplashLayout()
	{
		boolean logoShown = false;

		try
		{
			// setup logo / logo background only
			ImageView viewLogo = (ImageView) findViewById(R.id.splash_logo);

			// load icon
			InputStream iconFile = null;

			try {
				iconFile = application.getAssets().open("app/splash/icon.png");
			} catch (IOException e) {
				try {
					iconFile = application.getAssets().open("app/splash/icon.svg");
				} catch (IOException ex) {}
			}

			Drawable icon = null;
			if (iconFile != null)
			{
				icon = Drawable.createFromStream(iconFile, null);
				iconFile.close();
			}

			if (icon != null)
			{
				// prepare window data
				Display display = this.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				int height = size.y;

				// set icon
				viewLogo.setImageDrawable(icon);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewLogo.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				// For example, on a 1080x1920 display the logo is round(1080/2.2) = 491 px wide
				// and the container's minimum height is round(1920/1.7) = 1129 px.
				params.width = (int) Math.round((width / 2.2));
				viewLogo.setLayoutParams(params);

				// set height
				RelativeLayout logoContainer = (RelativeLayout) findViewById(R.id.splash_logo_container);
				logoContainer.setMinimumHeight((int) Math.round((height / 1.7)));

				// disable unused views
				findViewById(R.id.app_name).setVisibility(View.GONE);
				findViewById(R.id.separator).setVisibility(View.GONE);

				// show progress spinner
				findViewById(R.id.loadingSpinner).setVisibility(View.VISIBLE);

				logoShown = true;
			}
		}
		catch(Exception e)
		{
			Log.w(logTag, e.getLocalizedMessage());
			return false;
		}

		try
		{
			// load splash background
			InputStream backgroundFile = null;

			try {
				backgroundFile = application.getAssets().open("app/splash/background.png");
			} catch (IOException e) {
				try {
					backgroundFile = application.getAssets().open("app/splash/background.jpg");
				} catch (IOException ex) {}
			}

			if (backgroundFile != null)
			{
				ImageView viewSplashBg = (ImageView) findViewById(R.id.splashscreenBackground);
				viewSplashBg.setImageDrawable(Drawable.createFromStream(backgroundFile, null));
				backgroundFile.close();
				viewSplashBg.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e)
		{
			Log.w(logTag, e.getLocalizedMessage());
		}

		return logoShown;
	}

	@Override
	public void onBackPressed()
	{
		// Back closes every activity the application tracks; super is not called, so there is no
		// ordinary back navigation.
		application.finishActivities();
		return;
	}

	/**
	 * Touching anywhere on the splash asks the application to skip it. Returning false leaves the
	 * event to other handlers.
	 */
	public void setupTouchListener()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RelativeLayout splashView = (RelativeLayout) findViewById(R.id.splashscreen);

				splashView.setOnTouchListener(new View.OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						application.changeState(AppdialogApplication.STATE_SKIPSPLASH);
						return false;
					}
				});
			}
		});
	}

	/**
	 * intStorage is set to true only when storage permissions are missing, external storage is
	 * mounted and extPermission is not "denied". loadThread must already exist, as onStart
	 * ensures, and a second start of the same thread throws IllegalThreadStateException.
	 */
	public void startLoading()
	{
		SharedPreferences prefs = AppConstants.getPreferences(this);
		String permissionReq = prefs.getString("extPermission", "");

		if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.STORAGE_PERMISSIONS))
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !permissionReq.equals("denied"))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("intStorage", true);
				editor.apply();
			}
		}

		loadThread.start();
	}

	public void showSecondaryInfo(final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				final TextView info2 = (TextView) findViewById(R.id.info2);
				info2.setText(text);
				info2.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setInfoText(final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				infoText = (TextView) findViewById(R.id.info);
				infoText.setText(text);
			}
		});
	}

	/**
	 * For example, a progress of 42 shows the update title followed by "......42%".
	 */
	public void setProgressText(final int progress)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				infoText = (TextView) findViewById(R.id.info);
				infoText.setText(getResources().getString(R.string.update_title)+ "......" + progress + "%");
			}
		});
	}

	public void showToast(final String message)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
				TextView toastMsg = (TextView)toast.getView().findViewById(android.R.id.message);

				if (toastMsg != null)
					toastMsg.setGravity(Gravity.CENTER);
				toast.show();
			}
		});
	}

	/**
	 * Replaces the logo with the animation resource; the cast requires that resource to be an
	 * AnimationDrawable. stopLogoAnimation stops it only when it was started and is still running.
	 */
	public void startLogoAnimation()
	{
		ImageView spinRound = (ImageView) findViewById(R.id.splash_logo);
		spinRound.setImageResource(R.drawable.animround_log);
		logoAnimation = (AnimationDrawable) spinRound.getDrawable();
		logoAnimation.start();
	}

	public void stopLogoAnimation()
	{
		overridePendingTransition(R.animator.right_in, R.animator.left_out);
		if(logoAnimation!=null && logoAnimation.isRunning())
		{
			logoAnimation.stop();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(logTag, "onCreate => SplashScreenActivity");
		super.onCreate(savedInstanceState);
		context = this;

		// requestFeature has to come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash_screen);
	}

	@Override
	public void onPause()
	{
		Log.d(logTag, "onPause is called");
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		Log.d(logTag, "onDestroy is called");
		Log.d(logTag, "thread name: " + Thread.currentThread().getName());
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		Log.d(logTag, "onStart => SplashScreenActivity");
		super.onStart();

		application = ((AppdialogApplication)this.getApplication());
		application.setSplashActivity(this);

		if (!setupSplashLayout())
			startLogoAnimation();

		// The thread gets its own Looper so that Handlers created during initialization can run on
		// it. Looper.loop blocks, so the thread stays alive after the four steps finish.
		loadThread = new Thread()
		{
			public void run()
			{
				Looper.prepare();
				application.initialize();
				application.startUpdateCheck();
				application.startTimers();
				application.wakeUpNow();
				Looper.loop();
			}
		};

		startLoading();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// A granted first result prepares the directories. A denial, or a cancelled request with
		// empty arrays, stores "denied", which startLoading later reads. For this and any other
		// request code, the thread is started only while its state is still NEW, so it never
		// starts twice.
		switch (requestCode)
		{
			case MY_GENERAL_PERMISSIONS:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					application.getStorage().initDirs();
				}
				else
				{
					SharedPreferences.Editor editor = AppConstants.getPreferences(context).edit();
					editor.putString("extPermission", "denied");
					editor.apply();
				}

				// onStart may have started the loading already
				if (loadThread.getState() == Thread.State.NEW)
					loadThread.start();
				return;
			default:
				if (loadThread.getState() == Thread.State.NEW)
					loadThread.start();
		}
	}
}
