/*
 * Reads and switches this device's push-message state on the app server, and keeps in the
 * preferences the last state that was set successfully. Both public calls go through callServer,
 * which posts uuid, token and app. fetchPushState falls back to the stored state when the request
 * fails. setPushActive stores the new state only when the server answers success.
 */
package com.synoza.appdialog.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.util.AppConstants;
import com.synoza.util.HttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the app server whether push messages are active for this device and switches them on
 * and off. The last known state is kept in the preference "fcmState".
 */
public class FcmHelper {
    private static final String TAG = FcmHelper.class.getName();

    // posts uuid, token and app to the app url with action=fcm and the given method
    private static String callServer(Context context, String method, String uuid, String token) throws IOException {
        AppdialogApplication app = (AppdialogApplication) context.getApplicationContext();
        // The method constant is appended after the action parameter, separated by an ampersand;
        // the other values go in the POST body.
        String url = app.getAppUrl() + "?" + AppConstants.PARAM_ACTION + "=" + AppConstants.PARAM_ACTION_FCM + "&" + method;

        Map<String, String> params = new HashMap<>();
        params.put(AppConstants.PARAM_UUID, uuid);
        params.put(AppConstants.PARAM_FCM_TOKEN, token);
        // Without a config the app parameter is left out. A null uuid or token is dropped as well,
        // because request skips null values.
        if (app.getConfig() != null) {
            params.put(AppConstants.PARAM_APP, app.getConfig().getApp());
        }
        // trim removes white space and line breaks around the answer, so the exact comparisons
        // with Y and success can match.
        return new HttpClient().request(url, "POST", params).trim();
    }

    /**
     * Asks the server if push messages are active.
     *
     * @return "Y" or "N"; the stored state if the server can't be asked
     */
    public static String fetchPushState(Context context, String uuid, String token) {
        try {
            String answer = callServer(context, AppConstants.PARAM_FCM_ACTION_CHECK, uuid, token);
            // Any answer other than exactly Y, including an empty one, counts as N.
            return answer.equals("Y") ? "Y" : "N";
        } catch (Exception e) {
            Log.w(TAG, "Could not fetch the push state: " + e.getLocalizedMessage());
            // A failed request leaves the stored state unchanged and returns it instead.
            return isPushEnabled(context) ? "Y" : "N";
        }
    }

    /**
     * Activates or deactivates push messages on the server and stores the state when it succeeded.
     *
     * @return the server's answer, "success" if done; null if the server can't be reached
     */
    public static String setPushActive(boolean on, Context context, String uuid, String token) {
        try {
            String answer = callServer(context, on ? AppConstants.PARAM_FCM_ACTION_ACTIVATE : AppConstants.PARAM_FCM_ACTION_DEACTIVATE, uuid, token);
            // Any other answer is returned to the caller as it is and does not touch the stored
            // state.
            if (answer.equals("success")) {
                storePushEnabled(context, on);
            }
            return answer;
        } catch (Exception e) {
            Log.w(TAG, "Could not set the push state: " + e.getLocalizedMessage());
            return null;
        }
    }

    public static void storePushEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = AppConstants.getPreferences(context).edit();
        editor.putBoolean(AppConstants.PREFTAG_FCMSTATE, enabled);
        // apply writes the preference in the background without blocking the caller.
        editor.apply();
    }

    public static boolean isPushEnabled(Context context) {
        // Returns false until a successful switch has been stored.
        return AppConstants.getPreferences(context).getBoolean(AppConstants.PREFTAG_FCMSTATE, false);
    }
}
