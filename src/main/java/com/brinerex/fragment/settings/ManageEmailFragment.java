/*
 * Edits or removes the user's stored email. newInstance passes in the current address, which
 * onCreate keeps in email and the view shows in emailInput. The done button compares the input
 * with that address and decides what to do. saveEmail sends a POST or a DELETE to the profile
 * email endpoint with auth headers, and pops back on success.
 */
package com.brinerex.fragment.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

public class ManageEmailFragment extends Fragment {
  private View progressView;
  /**
   * The address the screen opened with; it is compared with the input, and restored when deletion
   * is cancelled.
   */
  private String email;
  private EditText emailInput;

  public static ManageEmailFragment newInstance(final String email) {
    final ManageEmailFragment fragment = new ManageEmailFragment();

    final Bundle args = new Bundle();
    args.putString("email", email);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Read once here, so the original address survives any edits to the input.
    email = getArguments().getString("email");
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_settings_email_manage, container, false);

    progressView = view.findViewById(R.id.email_manage_progress);

    emailInput = (EditText) view.findViewById(R.id.email_manage_input);

    emailInput.setText(email);

    // Edit makes the input focusable by touch, focuses it and toggles the soft keyboard.
    view.findViewById(R.id.email_manage_edit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        emailInput.setFocusableInTouchMode(true);
        emailInput.requestFocus();
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInputFromWindow(emailInput.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
      }
    });

    view.findViewById(R.id.email_manage_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The keyboard is hidden before every outcome, including the invalid-address toast.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        final String email = emailInput.getText().toString();
        if (ManageEmailFragment.this.email.equals(email)) {
          getFragmentManager().popBackStack();
        } else if (TextUtils.isEmpty(email)) {
          confirmDeleteEmail();
        } else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
          saveEmail(email);
        } else {
          Toast.makeText(getContext(), R.string.settings_manage_account_email_invalid, Toast.LENGTH_SHORT).show();
        }
      }
    });

    return view;
  }

  /**
   * A null email means delete: the request becomes a DELETE with no body, and the success toast
   * uses the deletion message. Otherwise {"email": email} is posted.
   */
  private void saveEmail(final String email) {
    progressView.setVisibility(View.VISIBLE);

    final boolean deleting = email == null;

    final JSONObject params = deleting ? null : new JSONObject(Collections.singletonMap("email", email));
    final int method = deleting ? Request.Method.DELETE : Request.Method.POST;
    final JsonObjectRequest request = new JsonObjectRequest(
      method,
      "https://mob-api.brinerex.com/api/profile/email",
      params,
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
          progressView.setVisibility(View.GONE);
          // Success returns to the previous screen before the toast is shown.
          getFragmentManager().popBackStack();

          Toast.makeText(getContext(),
            deleting ? R.string.settings_manage_account_delete_success : R.string.settings_manage_account_change_success,
            Toast.LENGTH_SHORT
          ).show();
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
          progressView.setVisibility(View.GONE);
          // On failure the screen stays open and the edited input is kept.
          ErrorToaster.showErrorToast(getContext(), error);
        }
      }
    ) {
      @Override
      public Map<String, String> getHeaders() {
        return App.getAuthHeaders();
      }
    };

    App.getInstance().addToRequestQueue(request, "ManageEmailFragment");
  }

  private void confirmDeleteEmail() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(R.string.settings_manage_account_delete_email_title);
    builder.setMessage(R.string.settings_manage_account_delete_email_message);
    builder.setNegativeButton(R.string.settings_manage_account_delete_email_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Revert user input
        emailInput.setText(email);
        emailInput.clearFocus();
      }
    });
    builder.setPositiveButton(R.string.settings_manage_account_delete_email_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // Goes through the same request path as saving; null selects the DELETE variant.
        saveEmail(null);
      }
    });
    builder.show();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels a pending save or delete, so its callbacks are not delivered after the view is gone.
    App.getInstance().cancelAll("ManageEmailFragment");
  }
}
