/*
 * Lists the plans that can be bought and reports each finished store purchase to the plan API. A
 * tap passes the chosen product id to AppStore.startPurchase with request code 1001. The store's
 * answer comes back through onActivityResult, and its purchase JSON is posted with the user's auth
 * headers. A success refreshes the plan status in MainActivity, a missing answer or a 500 queues
 * the purchase in preferences, and any other error is shown as a toast.
 */
package com.brinerex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import billing.AppStore;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.util.ErrorToaster;
import com.brinerex.util.PreferenceStore;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the plans one can buy. The app store's answer comes back as an activity result, which
 * MainActivity hands to onActivityResult here.
 */
public class PurchaseFragment extends Fragment {

    /**
     * Request code that tells this fragment's purchase result apart from other results
     * MainActivity passes on.
     */
    private static final int PURCHASE_REQUEST = 1001;

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume rather than once, so the title is applied again every time this fragment
        // comes back to the front.
        getActivity().setTitle(R.string.navigation_buy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);

        // Labels and product ids are two arrays in the same order.
        final String[] productIds = getResources().getStringArray(R.array.purchase_plan_ids);
        ListView plans = (ListView) view.findViewById(R.id.purchase_plans);
        plans.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.purchase_plan_labels)));
        plans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The list position indexes the id array directly, so both arrays must keep the
                // same length and order: position 2 buys the third id.
                AppStore.startPurchase(getActivity(), productIds[position], PURCHASE_REQUEST);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An unpaid or cancelled purchase comes back without purchase data and changes nothing.
        if (requestCode != PURCHASE_REQUEST || resultCode != Activity.RESULT_OK)
            return;

        // The store's purchase JSON comes in this extra, and a result without it is ignored.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchaseData == null)
            return;

        // A purchase string that is not valid JSON is dropped without any message.
        try {
            sendPurchase(new JSONObject(purchaseData));
        } catch (JSONException ignored) {
        }
    }

    private void sendPurchase(final JSONObject purchase) {
        // The cast assumes the fragment sits in MainActivity, whose fetchPlanStatus the success
        // listener calls.
        final MainActivity activity = (MainActivity) getActivity();

        // The purchase JSON is posted unchanged as the request body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://mob-api.callapp.example/api/plan/new",
                purchase, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                // Reloads the plan status so the new plan shows without a restart.
                activity.fetchPlanStatus();
                Toast.makeText(activity, R.string.purchase_completed, Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As in MainActivity.resendPurchases, no answer or a server error keeps the
                // purchase for the resend at the next start.
                if (error.networkResponse == null || error.networkResponse.statusCode == 500) {
                    // Stored unchanged, so the resend can post the same body again.
                    PreferenceStore.appendToJsonArray("uncompleted_purchases", purchase);
                } else {
                    // Any other status, such as a 4xx answer, is only shown to the user and the
                    // purchase is not kept.
                    ErrorToaster.showErrorToast(activity, error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Read each time Volley builds the request, so the request uses the headers
                // current at that moment.
                return App.getAuthHeaders();
            }
        };

        // Not tagged for cancelling, so a purchase is not lost when the screen closes.
        App.getInstance().addToRequestQueue(request);
    }
}
