/*
 * Fetches the current Firebase instance token and posts it to the profile tokens endpoint on the
 * IntentService worker thread, blocking until the response arrives. "token_sent" is set true only
 * after a successful response; every failure is logged and leaves the flag as it was.
 */
package com.brinerex.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.brinerex.App;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Map;

import org.json.JSONObject;

public class RegistrationService extends IntentService {

	public RegistrationService() {
		super("RegistrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Tasks.await blocks and may not run on the main thread; onHandleIntent runs on a
			// worker thread, so waiting here is allowed.
			InstanceIdResult instanceId = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId());

			if (instanceId != null) {
				sendTokenToServer(instanceId.getToken());
			}
		} catch (Exception ex) {
			Log.d("RegistrationService", "Failed to complete token refresh", ex);
		}
	}

	private void sendTokenToServer(String token) {
		Log.i("RegistrationService", "Push registration Token: " + token);

		Map<String, String> params = new ArrayMap<>();
		// The token is sent under both keys, with "P" fixed at "0".
		params.put("O", token);
		params.put("V", token);
		params.put("P", "0");

		JSONObject body = new JSONObject(params);

		// The future serves as both success and error listener, so get() either returns the
		// response or throws.
		RequestFuture<JSONObject> future = RequestFuture.newFuture();

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://mob-api.service.example/api/profile/tokens", body, future, future) {
			@Override
			public Map<String, String> getHeaders() {
				// Auth headers are fetched when Volley builds the request rather than captured
				// earlier.
				return App.getAuthHeaders();
			}
		};
		App.getInstance().getRequestQueue().add(request);

		try {
			// get() has no timeout, so this thread waits until Volley completes or fails the
			// request.
			future.get(); // will throw exception on http error code
			App.getPreferences().edit().putBoolean("token_sent", true).apply();
		} catch (Exception ex) {
			Log.e("RegistrationService", "Error sending token", ex);
		}
	}

}
