/*
 * Keeps Robolectric's own makeText, so ShadowToast still records the text, and gives the toast a
 * TextView with id android.R.id.message holding the same text. Code that looks up the toast's
 * message view then finds it.
 */
package com.synoza.appdialog;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** As on a device for the app's targetSdkVersion 29: a text toast has the platform's view with its message. */
@Implements(Toast.class)
public class HostShadowToast extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView message = new TextView(context);
		message.setId(android.R.id.message);
		message.setText(text);
		toast.setView(message);
		return toast;
	}
}
