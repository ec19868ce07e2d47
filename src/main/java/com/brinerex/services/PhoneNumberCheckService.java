/*
 * Sends every phone number from the device contacts to the server's "callable" endpoint and stores
 * the numbers the server marks with 1, together with their contact ids. It returns at once without
 * the READ_CONTACTS permission and sends nothing when the contacts hold no phone numbers. The
 * request is queued through Volley and handled asynchronously: the listener saves the result
 * through App.saveCallableContacts, and errors are ignored.
 */
package com.brinerex.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberCheckService extends IntentService {

    public PhoneNumberCheckService() {
        super("PhoneNumberCheckService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
       if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
           return;
       }

        Cursor phones = ContentResolverCompat.query(
                getContentResolver(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                null,
                null,
                null,
                null
        );

        // Maps each number to its contact id for the response handler. If two contacts share a
        // number, the later row overwrites the id, while the JSON array still lists the number
        // twice.
        final Map<String, Long> contactIds = new HashMap<>();
        JSONArray array = new JSONArray();
        while (phones.moveToNext()) {
            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            contactIds.put(number, phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
            array.put(number);
        }
        phones.close();

        // Without any numbers, no request is made and the stored callable set is left unchanged.
        if (array.length() > 0) {
            JSONObject json = new JSONObject();
            try {
                // JSONException is swallowed; putOpt with a non-null key and an array value does
                // not throw it here.
                json.putOpt("msisdns", array);
            }
            catch (JSONException e) {}

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "https://mob-api.brinerex.com/api/calling/callable",
                    json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Set<Long> callingIds = new HashSet<>();
                            Set<String> callingNumbers = new HashSet<>();
                            // Each response key is a number from the request, and a value of 1
                            // marks it callable. Example: {"123": 1, "456": 0} saves only "123"
                            // and its contact id.
                            for (Iterator<String> iter = response.keys(); iter.hasNext();) {
                                String number = iter.next();
                                if (response.optInt(number) == 1) {
                                    callingIds.add(contactIds.get(number));
                                    callingNumbers.add(number);
                                }
                            }
                            App.saveCallableContacts(callingIds, callingNumbers);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() {
                    return App.getAuthHeaders();
                }
            };
            // The request is only queued; onHandleIntent returns before the response arrives. The
            // listener keeps contactIds through the closure.
            App.getInstance().addToRequestQueue(request);
        }
    }
}
