/*
 * Lets a user with no stored email add one. The done button checks the input against
 * Patterns.EMAIL_ADDRESS; if it passes, submitEmail posts it to the profile email endpoint, with
 * progressView shown while the request runs. The request is tagged "SetEmailFragment" so
 * onDestroyView can cancel it.
 */
package com.brinerex.fragment.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.R;
import com.brinerex.util.ErrorToaster;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class SetEmailFragment extends Fragment {
  private View progressView;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_email, container, false);

    progressView = view.findViewById(R.id.email_progress);

    // Held only in the listener's closure; the text is read fresh on each tap.
    final EditText emailInput = (EditText) view.findViewById(R.id.email_input);

    view.findViewById(R.id.email_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final String email = emailInput.getText().toString();
        // Empty input gets the same invalid-address toast as a malformed one, and no request is
        // sent.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
          Toast.makeText(getContext(), R.string.settings_manage_account_email_invalid, Toast.LENGTH_SHORT).show();
          return;
        }

        submitEmail(email);
      }
    });

    return view;
  }

  /**
   * Posts {"email": ...} with the headers from App.getAuthHeaders. Success hides progress and
   * shows a confirming toast. An error shows an error toast, and the input stays for another try.
   */
  private void submitEmail(final String email) {
    progressView.setVisibility(View.VISIBLE);

    final JSONObject params = new JSONObject(Collections.singletonMap("email", email));
    final JsonObjectRequest request = new JsonObjectRequest(
      Request.Method.POST,
      "https://mob-api.brinerex.com/api/profile/email",
      params,
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
          progressView.setVisibility(View.GONE);
          // Success also pops this screen off the back stack, returning to the screen beneath it
          // before the toast appears.
          getFragmentManager().popBackStack();

          Toast.makeText(getContext(), R.string.settings_manage_account_save_success, Toast.LENGTH_SHORT).show();
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
          progressView.setVisibility(View.GONE);
          ErrorToaster.showErrorToast(getContext(), error);
        }
      }
    ) {
      @Override
      public Map<String, String> getHeaders() {
        return App.getAuthHeaders();
      }
    };

    App.getInstance().addToRequestQueue(request, "SetEmailFragment");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancelling here keeps a late response from popping the back stack or showing a toast after
    // the view is gone.
    App.getInstance().cancelAll("SetEmailFragment");
  }
}
