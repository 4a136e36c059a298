/*
 * Checks the page's calls into the device: location and recording permissions with their rationale
 * dialog, a single location fix with a geocoded address, SMS split into parts, installed-app
 * queries and the video meeting link. start() grants the given permissions before launching to the
 * page. lastScript() drains the main looper first, so that answers queued there are counted before
 * the latest one is read.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.SmsManager;

import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceCallsTest extends PageTest
{
	private WebViewActivity activity;
	private WebViewJavaScriptInterface page;

	/**
	 * Permissions must be granted before the launch; any not granted here are left to the
	 * permission requests that the tests answer.
	 */
	private void start(String... granted) throws Exception
	{
		shadowOf(Host.app()).grantPermissions(granted);
		host.serve(Host.folder("date=20261201120000\n"));
		activity = host.launchToPage();
		page = page(activity);
	}

	private String lastScript()
	{
		// Runs everything queued on the main looper so the newest answer is in the list; an empty
		// list throws here.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> scripts = activity.getWebView().getEvaluatedScripts();
		return scripts.get(scripts.size() - 1);
	}

	/** Proceeds in the rationale dialog; the system then asks the user, who answers. */
	private void userAnswers(int code, String permission, boolean allow)
	{
		// Pressing the rationale's positive button leads on to the system request that
		// systemAnswers then checks.
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		systemAnswers(code, permission, allow);
	}

	private void systemAnswers(int code, String permission, boolean allow)
	{
		// Checks that the request used the expected code and asked for exactly this one permission
		// before the answer is given.
		assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] {permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		answerPermissions(activity, allow);
	}

	/**
	 * Robolectric shadow of Geocoder that answers any coordinate with one address line, so the
	 * location JSON carries a known "desc".
	 */
	@Implements(Geocoder.class)
	public static class Places
	{
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
		{
			Address address = new Address(Locale.GERMANY);
			address.setAddressLine(0, "Marktplatz 1, Bonn");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = Places.class)
	public void pageLocatesTheDeviceOnceAfterTheUserAllowedIt() throws Exception
	{
		start();
		page.getIsAbleToLocate("onLocate");
		assertEquals(activity.getString(R.string.location_permission_rationale), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		userAnswers(WebViewActivity.MY_LOCATION_PERMISSIONS, Manifest.permission.ACCESS_FINE_LOCATION, true);
		assertEquals("onLocate('{\"isAbleToLocate\":\"Y\"}')", lastScript());

		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		page.getLocationData("onLocation");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.5);
		fix.setLongitude(7.25);
		shadowOf(locations).simulateLocation(fix);
		// The location object is a JSON string nested in the outer JSON, which sits in a
		// single-quoted JavaScript string. Its quotes are therefore escaped twice, and the Java
		// literal doubles every backslash once more.
		assertEquals("onLocation('{\"location\":\"{\\\\\\\"longitude\\\\\\\":7.25,\\\\\\\"latitude\\\\\\\":50.5,"
				+ "\\\\\\\"desc\\\\\\\":\\\\\\\"Marktplatz 1, Bonn\\\\\\\"}\"}');", lastScript());
		int scripts = activity.getWebView().getEvaluatedScripts().size();
		// The same fix again adds no script, so the page is answered only once per getLocationData
		// call.
		shadowOf(locations).simulateLocation(fix);
		assertEquals(scripts, activity.getWebView().getEvaluatedScripts().size());
	}

	@Test
	public void deniedLocationIsRememberedAndRecordingAskedEachTime() throws Exception
	{
		start();
		page.getIsAbleToLocate("onLocate");
		userAnswers(WebViewActivity.MY_LOCATION_PERMISSIONS, Manifest.permission.ACCESS_FINE_LOCATION, false);
		assertEquals("onLocate('{\"isAbleToLocate\":\"N\"}')", lastScript());
		// Reset so that the null check below shows the second request brought no rationale, the
		// denial having been kept.
		ShadowAlertDialog.reset();
		page.getIsAbleToLocate("onLocate2");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("onLocate2('{\"isAbleToLocate\":\"N\"}')", lastScript());

		page.getRecordingPermission("onRecord");
		userAnswers(WebViewActivity.MY_RECORDING_PERMISSIONS, Manifest.permission.RECORD_AUDIO, false);
		assertEquals("onRecord('{\"recordingPermission\":\"N\"}')", lastScript());
		// Unlike location, a denied recording permission is asked for again on the next call. Once
		// it is granted, onRecord2 is answered "Y" straight away.
		page.getRecordingPermission("onRecord");
		userAnswers(WebViewActivity.MY_RECORDING_PERMISSIONS, Manifest.permission.RECORD_AUDIO, true);
		assertEquals("onRecord('{\"recordingPermission\":\"Y\"}')", lastScript());
		page.getRecordingPermission("onRecord2");
		assertEquals("onRecord2('{\"recordingPermission\":\"Y\"}')", lastScript());
	}

	/** A phone's SMS service, which SmsManager asks for its subscription (Robolectric's device has none). */
	private static void smsService() throws Exception
	{
		// SmsManager asks the "isms" binder service. This proxy answers asBinder with the binder,
		// every int method with 1, boolean methods with false and anything else with null, which
		// lets it find a subscription.
		Class<? extends IInterface> type = Class.forName("com.android.internal.telephony.ISms").asSubclass(IInterface.class);
		Binder binder = new Binder();
		IInterface sms = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
				method.getName().equals("asBinder") ? binder : method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null);
		binder.attachInterface(sms, type.getName());
		ShadowServiceManager.addBinderService("isms", type, sms);
	}

	@Test
	public void pageSendsAnSmsInPartsOnceAllowed() throws Exception
	{
		smsService();
		start();
		// 20 repetitions of 14 characters give 280 characters, more than one 160-character SMS
		// holds, so the text must be sent in parts.
		String text = "Bitte kommen. ".repeat(20);
		// Without the permission, sending returns "N" and a toast names the number.
		assertEquals("N", page.sendSMS("+49123", text));
		assertEquals("SMS to +49123 could not be sent.", ShadowToast.getTextOfLatestToast());

		page.isSMSAllowed("onSms");
		systemAnswers(WebViewActivity.MY_SMS_PERMISSIONS, Manifest.permission.SEND_SMS, false);
		assertEquals("onSms(false)", lastScript());
		page.isSMSAllowed("onSms");
		systemAnswers(WebViewActivity.MY_SMS_PERMISSIONS, Manifest.permission.SEND_SMS, true);
		assertEquals("onSms(true)", lastScript());

		assertEquals("Y", page.sendSMS("+49123", text));
		assertEquals("SMS sent to +49123.", ShadowToast.getTextOfLatestToast());
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+49123", sent.getDestinationAddress());
		assertTrue(sent.getParts().size() > 1);
		// The parts joined in order give back the whole text, so the split neither loses nor adds
		// anything.
		assertEquals(text, String.join("", sent.getParts()));
	}

	@Test
	public void pageAsksForAppsAndStartsAVideoMeeting() throws Exception
	{
		start();
		PackageInfo installed = new PackageInfo();
		installed.packageName = "org.example.meet";
		shadowOf(activity.getPackageManager()).installPackage(installed);
		assertTrue(page.isAppInstalled("org.example.meet"));
		assertFalse(page.isAppInstalled("org.example.none"));
		// Only has to return without an exception; its answer is not checked.
		page.getPhoneNo("onPhone");

		page.launchVideoMeet("meet.example", "Team Room", "Ann Lee", "jwt.42");
		host.step();
		Intent meet = host.unhandled.get(0);
		assertEquals(Intent.ACTION_VIEW, meet.getAction());
		// Room and display name are form-encoded with + for spaces, and the display name is quoted
		// as %22. The jwt goes in the query, all under the appdialogconnect scheme. No installed
		// app handles that scheme, so Host records the intent as unhandled.
		assertEquals("appdialogconnect://meet.example/Team+Room?jwt=jwt.42#userInfo.displayName=%22Ann+Lee%22", meet.getDataString());
	}
}
