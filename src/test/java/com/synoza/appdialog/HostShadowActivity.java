/*
 * Replaces startActivityIfNeeded on every activity with a plain startActivity, so the intent is
 * recorded as started and Host.step() picks it up.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric's activity manager drops startActivityIfNeeded; as on a device, it starts the activity. */
@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options)
	{
		// Always reports true, as though the activity had needed starting.
		activity.startActivity(intent, options);
		return true;
	}
}
