/*
 * Handles the SMS code step of sign-up for the phone number passed in the arguments. Submitting
 * posts the number and code to the activation endpoint; when the reply carries credentials they
 * are saved, then the SIP server configuration is requested with auth headers, and registration
 * finishes whether or not that request succeeds. Finishing starts SipService and then either opens
 * MainActivity for an existing user or replaces the intro content with FriendInviteFragment for a
 * new one. The code can also come from the host IntroActivity when the view is created or through
 * fillCodeAndSubmit. All requests share one tag, which onDestroyView cancels.
 */
package com.brinerex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.IntroActivity;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.services.SipService;
import com.brinerex.util.ErrorToaster;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmCodeFragment extends Fragment {
    private String phoneNumber;
    private View progressView;
    private TextView codeInput;

    /**
     * The number is kept in the arguments and read back in onCreate; a fragment created without
     * this factory has no arguments, and getString would then be called on null.
     */
    public static ConfirmCodeFragment newInstance(String phoneNumber) {
        ConfirmCodeFragment fragment = new ConfirmCodeFragment();
        Bundle args = new Bundle();
        args.putString("phone_number", phoneNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getArguments().getString("phone_number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_code, container, false);
        progressView = rootView.findViewById(R.id.code_progress);

        TextView description = rootView.findViewById(R.id.code_title);
        description.setText(getString(R.string.confirm_code_description, phoneNumber));
        codeInput = rootView.findViewById(R.id.code_input);
        View continueButton = rootView.findViewById(R.id.code_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString();
                // Input of four or more characters is submitted; empty or shorter input is ignored
                // without any message.
                if (!TextUtils.isEmpty(code) && code.length() > 3) {
                    submitCode(code);
                }
            }
        });
        View resendButton = rootView.findViewById(R.id.code_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

        // Tracked each time the view is created, including after returning from the back stack.
        App.trackScreen("03_unos_SMS_koda");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof IntroActivity) {
            // When the host activity has a code ready, it is shown in the input and submitted at
            // once, without waiting for the button.
            String code = ((IntroActivity)activity).consumeVerificationCode();
            if (code != null) {
                codeInput.setText(code);
                submitCode(code);
            }
        }
    }

    private void submitCode(final String code) {
        App.trackEvent("registration", "akcija3_provera_SMS_koda");
        progressView.setVisibility(View.VISIBLE);

        // The request body is a JSON object with the MSISDN and code keys.
        Map<String,String> params = new ArrayMap<>(2);
        params.put("MSISDN", phoneNumber);
        params.put("code", code);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://mob-api.service.example/api/signup/activate",
                new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // The null fallback makes a missing key yield null instead of an empty string.
                String authKey = json.optString("AuthKey", null);
                String sipPass = json.optString("SipPass", null);

                // Only a reply with both values empty counts as failure; for example a reply with
                // an AuthKey but no SipPass still saves credentials, with a null SIP password.
                if (TextUtils.isEmpty(authKey) && TextUtils.isEmpty(sipPass)) {
                    progressView.setVisibility(View.GONE);
                    Toast.makeText(getContext(), R.string.confirm_code_failed, Toast.LENGTH_SHORT).show();
                } else {
                    App.trackEvent("registration", "akcija4_uspesna_registracija");
                    App.saveCredentials(phoneNumber, authKey, sipPass);

                    // A missing flag or any value other than 1 is treated as an existing user.
                    boolean newuser = json.optInt("newuser", 0) == 1; // da li je registrovan novi user

                    // Fetch SIP server configuration and finish registration
                    fetchSipConfig(newuser);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressView.setVisibility(View.GONE);
                ErrorToaster.showErrorToast(getContext(), volleyError);
            }
        });

        App.getInstance().addToRequestQueue(req, "ConfirmCodeFragment");
    }

    /**
     * The progress view stays visible from submitCode until this request ends either way.
     */
    public void fetchSipConfig(final boolean newuser) {

        // Try to figure out which SIP servers to use
        JsonObjectRequest configReq = new JsonObjectRequest("https://mob-api.service.example/api/profile/config",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        progressView.setVisibility(View.GONE);
                        if (json != null) {
                            JSONObject sipJson = json.optJSONObject("sip");
                            if (sipJson != null) {
                                JSONArray hosts = sipJson.optJSONArray("hosts");
                                // Only the first host and first port are used; for example hosts
                                // ["a","b"] and ports [5060] give "a:5060".
                                String host = hosts != null ? hosts.optString(0, null) : null;
                                JSONArray ports = sipJson.optJSONArray("ports");
                                String port = ports != null ? ports.optString(0, null) : null;
                                String transport = sipJson.optString("transport", null);
                                Log.d("ConfirmCodeFragment", "Got host list: " + hosts + " port list: " + ports + " transport:" + transport);
                                // The server is saved only when both a host and a port are
                                // present; the transport is passed even when null.
                                if (host != null && port != null) {
                                    App.saveSipServer(host + ":" + port, transport);
                                }
                            }
                        }

                        // Reached for any reply, so missing or partial configuration never blocks
                        // registration.
                        finishRegistration(newuser);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressView.setVisibility(View.GONE);

                finishRegistration(newuser);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when the request is sent, after submitCode has saved the
                // credentials.
                return App.getAuthHeaders();
            }
        };

        App.getInstance().addToRequestQueue(configReq, "ConfirmCodeFragment");
    }

    private void finishRegistration(boolean newuser) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The service is started only while the fragment is attached to an activity.
            activity.startService(new Intent(getContext(), SipService.class));
        }

        // Existing users skip the friend invite step and the intro activity is finished so back
        // does not return to it.
        if (!newuser) { // ako je postojeci user onda mi odmah ide na glavnu aktivnost
            App.trackScreen("05b_ekran_dobrodoslice_stari");
            Intent intentSa = new Intent(getContext(), MainActivity.class);
            activity.startActivity(intentSa);
            activity.finish();
        } else {
            // Ovde mi ide fragment za unos prijatelja..
            if (getFragmentManager() != null) {
                // The invite screen replaces this fragment without being added to the back stack.
                getFragmentManager().beginTransaction()
                        .replace(R.id.intro_content, FriendInviteFragment.newInstance())
                        .commit();
            }
        }
    }

    private void resendCode() {
        App.trackEvent("registration", "akcija4_zahtev_za_ponovno_slanje_SMS_koda");

        progressView.setVisibility(View.VISIBLE);

        // The body carries only the number, under the same MSISDN key used by activation.
        Map<String,String> obj = Collections.singletonMap("MSISDN", phoneNumber);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://mob-api.service.example/api/signup/new",
                new JSONObject(obj), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject s) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.confirm_code_sent, Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressView.setVisibility(View.GONE);
                ErrorToaster.showErrorToast(getContext(), volleyError);
            }
        });

        App.getInstance().addToRequestQueue(req, "ConfirmCodeFragment");
    }

    /**
     * Returns false while the view does not exist, so the caller can tell whether the code was
     * submitted.
     */
    public boolean fillCodeAndSubmit(String code) {
        if (codeInput != null) {
            codeInput.setText(code);
            submitCode(code);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        // Cancelling every request with this fragment's tag keeps Volley from delivering their
        // responses after the views are gone.
        App.getInstance().cancelAll("ConfirmCodeFragment");
        super.onDestroyView();
    }
}
