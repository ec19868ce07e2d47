/*
 * Shows a short toast for a failed Volley request. When an HTTP response exists, its body is read
 * as JSON and the message for the current app locale is shown. A body that cannot be read that way
 * gives a generic server error, and a missing response means a connection error.
 */
package com.brinerex.util;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brinerex.App;
import com.brinerex.R;

import org.json.JSONObject;

public class ErrorToaster {

    public static void showErrorToast(Context context, VolleyError error) {
        if (context == null || error == null)
            return;

        if (error.networkResponse != null) {
            try {
                // The body is decoded with the charset from the response headers, or UTF-8 if none
                // is given.
                String jsonString = new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                // Expects a body shaped like {"message": {"<locale>": "text"}}; a missing key
                // throws and is caught below.
                Toast.makeText(context, (new JSONObject(jsonString))
                        .getJSONObject("message").getString(App.getLocale()),
                        Toast.LENGTH_SHORT).show();
            } catch(Throwable e) {
                Toast.makeText(context, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, R.string.error_connection, Toast.LENGTH_SHORT).show();
        }
    }
}
