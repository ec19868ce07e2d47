/*
 * Sends device and install details to the profile endpoint until one send succeeds. A preference
 * flag is checked on entry and is set only in the success callback, so a failed request leaves it
 * unset and the next call tries again. The request is a JSON POST built from a string map. It
 * carries the app's auth headers and goes on the app's shared Volley queue.
 */
package com.brinerex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class ProfileReporter {

    private static final String API_URL = "https://mob-api.example/api/profile/info";

    public static void sendProfileInfo(final Context context) {
        // Already reported successfully, so nothing is sent.
        if (App.getPreferences().getBoolean("info_sent", false))
            return;

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, nothing is sent and the flag stays unset.
            return;
        }

        // A model name that already starts with the manufacturer is used as it is; otherwise the
        // manufacturer and model are joined with a space.
        String deviceModel = Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL
                : Build.MANUFACTURER + " " + Build.MODEL;

        Map<String, String> params = new ArrayMap<>();
        params.put("imsi", tm.getSubscriberId());
        params.put("iso2", tm.getSimCountryIso());
        params.put("model", deviceModel);
        params.put("osver", Build.VERSION.RELEASE);
        params.put("appver", packageInfo.versionName);
        // The install time uses the yyyy-MM-dd HH:mm:ss format from DateUtils.
        params.put("installdate", DateUtils.formatDate(new Date(packageInfo.firstInstallTime)));

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, API_URL, new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a successful response marks the report as sent.
                        App.getPreferences()
                                .edit()
                                .putBoolean("info_sent", true)
                                .apply();
                    }
                }, new Response.ErrorListener() {
            // Errors are ignored; the unset flag makes a later call send again.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // The auth headers are fetched from App each time Volley builds the request.
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        };
        // Starts with a 10-second timeout and allows up to 5 retries. Volley adds timeout times
        // the multiplier on each retry, so a multiplier of 1.0 doubles it: 10, 20, 40 seconds and
        // so on.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 5, 1.0f));
        App.getInstance().getRequestQueue().add(request);
    }
}
