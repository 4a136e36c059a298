/*
 * Deletes the app's data directory from storage, then finishes the tracked activities and ends the
 * process, so this activity never shows a screen of its own.
 */
package com.synoza.appdialog.uninstall;

import android.app.Activity;
import android.os.Bundle;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.util.FileOperationHelper;

public class UninstallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// cleaning
		AppdialogApplication app = (AppdialogApplication) getApplication();
		app.addActivity(UninstallActivity.this);
		FileOperationHelper.deleteRecursively(app.getStorage().getDataDir());

		// closing
		app.finishActivities();
		System.exit(0);
	}
}
