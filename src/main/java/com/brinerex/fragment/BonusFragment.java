/*
 * Fetches the user's plan status with Volley and shows the bonus balance. onCreateView starts the
 * request with only the progress view visible. The response callback fills the content view and
 * hides progress. onDestroyView cancels any request still tagged with this class's simple name, so
 * no callback runs after the views are gone.
 */
package com.brinerex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.util.DateUtils;
import com.brinerex.util.ErrorToaster;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BonusFragment extends android.support.v4.app.Fragment {

    /**
     * Both views are looked up in onCreateView and used later by the request callbacks, which is
     * why the request is cancelled in onDestroyView.
     */
    private View contentView;
    private View progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_bonus, container, false);
        contentView = result.findViewById(R.id.bonus_content);
        progressView = result.findViewById(R.id.bonus_progress);
        loadBonus();
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.bonus_toolbar_title);
    }

    private void loadBonus() {
        // Content stays hidden until a usable response arrives. On error only a toast appears and
        // the content never becomes visible.
        contentView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        App.getInstance().addToRequestQueue(
                new JsonObjectRequest("https://mob-api.sampleapp.example/api/plan/status", new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null response skips showBonus and leaves the content hidden, but
                        // progress is still cleared.
                        if (response != null) {
                            showBonus(response);
                        }
                        progressView.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorToaster.showErrorToast(BonusFragment.this.getContext(), error);
                        progressView.setVisibility(View.GONE);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Each request carries the headers returned by App.getAuthHeaders. The tag
                        // passed after the request is the one cancelAll matches.
                        return App.getAuthHeaders();
                    }
                }, BonusFragment.class.getSimpleName()
        );
    }

    private void showBonus(JSONObject planStatus) {
        contentView.setVisibility(View.VISIBLE);
        JSONArray balances = planStatus.optJSONArray("Balances");
        // When Balances is missing, the minutes, SMS and date fields keep their layout text, and
        // only the number and the button are set.
        if (balances != null) {
            TextView bonusMinutes = (TextView) contentView.findViewById(R.id.bonus_minutes);
            TextView bonusSms = (TextView) contentView.findViewById(R.id.bonus_sms);
            TextView bonusDate = (TextView) contentView.findViewById(R.id.bonus_date);
            for (int i = 0; i < balances.length(); i++) {
                JSONObject balance = balances.optJSONObject(i);
                // Only entries whose N equals bonus, ignoring case, are shown. If several match,
                // each overwrites the last, so the final match wins.
                if (balance != null && "bonus".equalsIgnoreCase(balance.optString("N"))) {
                    String v = balance.optString("V");
                    // V must be exactly eight characters. Characters 0-1 are read as hours and 3-4
                    // as minutes, and the rest is ignored; for example, 02:30:00 gives 2*60+30 =
                    // 150. Any other length, or a non-numeric part, leaves the minutes text
                    // unchanged.
                    if (v != null && v.length() == 8) {
                        try {
                            int hours = Integer.parseInt(v.substring(0, 2));
                            int minutes = Integer.parseInt(v.substring(3, 5));
                            bonusMinutes.setText(String.valueOf(hours * 60 + minutes));
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                    // optString returns an empty string when S is missing, so the field is cleared
                    // rather than kept at its layout text.
                    bonusSms.setText(balance.optString("S"));
                    // E falls back to null rather than an empty string, so DateUtils receives null
                    // when the expiry is absent.
                    bonusDate.setText(getString(R.string.navigation_plan_valid_until,
                            DateUtils.reformatDefaultDate(balance.optString("E", null))));
                }
            }
        }
        ((TextView) contentView.findViewById(R.id.bonus_number)).setText(planStatus.optString("MSISDN"));
        // getActivity is null while the fragment is detached, and in that case the click is
        // ignored. Otherwise the host must be MainActivity for the cast to succeed.
        contentView.findViewById(R.id.bonus_plan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openBuyPlan();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same tag as loadBonus, so a response still in flight never reaches showBonus
        // after the views are destroyed.
        App.getInstance().cancelAll(BonusFragment.class.getSimpleName());
    }
}
