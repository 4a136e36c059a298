/*
 * Returns the app to its bundled state: it runs the page's postReset hook, deletes the data dir,
 * recreates the directories, copies the "app" assets into the files dir again, reloads the config,
 * clears shared preferences and restarts. Failures while rebuilding are only printed, so the
 * preferences are still cleared and the restart still happens.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.FileOperationHelper;

import java.io.File;

public class ResetActivity extends Activity
{
	private final String logTag = ResetActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppdialogApplication application = ((AppdialogApplication) this.getApplication());
		application.addActivity(this);

		// run postReset script
		application.runScript("if (typeof window.postReset == 'function') {window.postReset();}", null);

		// clean up data-folder
		File dataFolder = application.getStorage().getDataDir();
		Log.d(logTag, "Deleting dataFolder: " + dataFolder.toString());
		FileOperationHelper.deleteRecursively(dataFolder);

		// init directory structure
		try
		{
			application.getStorage().initDirs();
			// Runs after initDirs, so the target files dir exists before the copy.
			FileOperationHelper.copyAssetsDir(this, "app", application.getStorage().getFilesDir());
			application.loadConfig();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// clean up shared preferences
		AppConstants.getPreferences(this).edit().clear().commit();

		// restart application
		overridePendingTransition(R.animator.right_in, R.animator.left_out);
		application.restartActivity();
		this.finish();
	}
}
