/*
 * Handles the friend-invite step of signup: the user either enters a friend's phone number or
 * skips. An entered number is posted as a bonus code to the profile API with the app's auth
 * headers. Skipping and a successful request both end in goToMain, which opens MainActivity with a
 * show_bonus flag and finishes the current activity. A failed request shows an error toast and
 * leaves the user on this screen. Requests carry a tag so that onDestroyView can cancel them and
 * dismiss the progress dialog.
 */
package com.brinerex.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.util.ErrorToaster;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class FriendInviteFragment extends Fragment {
    /**
     * Set on each submit, and dismissed by the response handlers or by onDestroyView.
     */
    private ProgressDialog progressDialog;

    public static FriendInviteFragment newInstance() {
        return new FriendInviteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_friend_invite, container, false);

        final EditText phoneInput = (EditText) root.findViewById(R.id.friend_invite_phone_number);

        root.findViewById(R.id.friend_invite_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNumber = phoneInput.getText().toString();
                // An empty field does nothing; no other check is made on the number here.
                if(!TextUtils.isEmpty(phoneNumber)) {
                    submitInviteCode(phoneNumber);
                }
            }
        });

        root.findViewById(R.id.friend_invite_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain(false);
            }
        });

        App.trackScreen("04_Pozvao_te_je_prijatelj");

        return root;
    }

    private void submitInviteCode(String phoneNumber) {
        App.trackEvent("registration", "akcija6_provera_broja_prijatelja");

        // An indeterminate dialog, shown until the request succeeds, fails or is cancelled.
        progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.dialog_loading), true);

        // The number is sent as the value of "code" in the JSON body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://mob-api.service.example/api/profile/bonus", new JSONObject(Collections.singletonMap("code", phoneNumber)), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A successful response is the only path that sets show_bonus to true.
                goToMain(true);

                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                App.trackScreen("04a_unet_pogresan_broj_prijatelja");

                ErrorToaster.showErrorToast(getContext(), error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Every send of this request carries the headers returned by App.getAuthHeaders.
                return App.getAuthHeaders();
            }
        };

        // The tag matches the one cancelled in onDestroyView.
        App.getInstance().addToRequestQueue(request, "FriendInviteFragment");
    }

    private void goToMain(boolean showBonus) {
        App.trackScreen(showBonus ? "05_ekran_dobrodoslice" : "05a_ekran_dobrodoslice_5");

        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.putExtra("show_bonus", showBonus);
        getActivity().startActivity(intent);
        // Finishing the host activity takes this step off the back stack, so pressing back in the
        // main screen does not return here.
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Cancelling stops Volley from delivering responses after the view is gone, so the dialog
        // is dismissed here.
        App.getInstance().cancelAll("FriendInviteFragment");
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
