/*
 * Entry point for view links and NFC tag discoveries. It stores their data in shared preferences,
 * hands control to SplashScreenActivity and then finishes without showing any UI. For a link whose
 * host is "dbvc", the first path segment becomes the application's pending URL when it resolves
 * inside the files dir, and each query parameter is saved under a "cli_" key. The id of a
 * discovered NFC tag is saved as hex under "cli_nfc".
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.synoza.util.AppConstants;
import com.synoza.util.WebViewJavaScriptInterface;

import java.io.File;
import java.util.List;

public class IntentHandler extends Activity
{
	/**
	 * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex digits
	 * after a "0x" prefix, so {0x1A, 0x05} gives "0x1a05". The unsigned shift plus the mask keep
	 * negative bytes within 0..15. Each pair is also printed to standard output.
	 */
	private String toHex(byte[] bytes)
	{
		StringBuilder buffer = new StringBuilder("0x");

		if (bytes == null || bytes.length <= 0)
			return null;

		char[] chars = new char[2];
		for (int b = 0; b < bytes.length; ++b)
		{
			chars[0] = Character.forDigit((bytes[b] >>> 4) & 0x0F, 16);
			chars[1] = Character.forDigit(bytes[b] & 0x0F, 16);
			System.out.println(chars);
			buffer.append(chars);
		}
		return buffer.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = AppConstants.getPreferences(this);
		AppdialogApplication application = (AppdialogApplication) this.getApplication();

		// handle URL call
		Intent intent = getIntent();
		String action = intent.getAction();

		if (intent != null && (Intent.ACTION_VIEW.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)))
		{
			Uri data = getIntent().getData();

			// links with host "dbvc"
			if (data != null && "dbvc".equals(data.getHost()))
			{
				List<String> path = data.getPathSegments();

				if (!path.isEmpty() && path.get(0) != null)
				{
					String pendingUrl = path.get(0);

					// a page outside the files folder is not opened
					if (application != null && pendingUrl != null && !pendingUrl.equals("")
							&& WebViewJavaScriptInterface.isInsideDir(application.getStorage().getFilesDir(), new File(application.getStorage().getFilesDir(), pendingUrl)))
						application.setPendingUrl(pendingUrl);
				}

				// Each parameter is applied with its own editor. A name repeated in the query is
				// stored once, with the first value that getQueryParameter returns.
				for (String param : data.getQueryParameterNames())
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("cli_" + param, data.getQueryParameter(param));
					editor.apply();
				}
			}
		}

		// handle NFC call
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()))
		{
			Tag tag = (Tag)getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (tag != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("cli_nfc", toHex(tag.getId()));
				editor.apply();
			}
		}

		// forward to the splash screen
		if (action != null && action.equals(Intent.ACTION_VIEW))
		{
			// A view link reaches an existing splash screen through CLEAR_TOP. Anything else, NFC
			// included, is sent as a launcher MAIN intent in a new task and is started only if
			// needed.
			Intent target = new Intent(this, SplashScreenActivity.class);
			target.setAction(action);
			target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(target);
		}
		else
		{
			Intent target = new Intent(this, SplashScreenActivity.class);
			target.setDataAndType(intent.getData(), intent.getType());
			target.setAction(Intent.ACTION_MAIN);
			target.addCategory(Intent.CATEGORY_LAUNCHER);
			target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityIfNeeded(target, 0);
		}

		finish();
	}
}
