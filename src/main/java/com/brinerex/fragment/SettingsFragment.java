/*
 * Lists the settings entries and opens the chosen screen in main_fragment_container with a
 * back-stack entry. Language and account deletion open directly. Account management first asks the
 * profile email endpoint, with auth headers, and chooses SetEmailFragment or ManageEmailFragment
 * from the answer. progressDialog is shared between openManageEmail and onDestroyView, which
 * cancels the "SettingsFragment" request and dismisses the dialog.
 */
package com.brinerex.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.R;
import com.brinerex.fragment.settings.DeleteAccountFragment;
import com.brinerex.fragment.settings.LanguageFragment;
import com.brinerex.fragment.settings.ManageEmailFragment;
import com.brinerex.fragment.settings.SetEmailFragment;

import java.util.Map;

import org.json.JSONObject;

public class SettingsFragment extends Fragment implements View.OnClickListener {
  /**
   * Set only when openManageEmail runs, so it stays null if that entry was never tapped.
   */
  private ProgressDialog progressDialog;

  @Override
  public void onResume() {
    super.onResume();
    // Set on every resume, so the title comes back after a child screen is popped off the back
    // stack.
    getActivity().setTitle(R.string.navigation_settings);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_settings, container, false);

    view.findViewById(R.id.settings_manage_account).setOnClickListener(this);
    view.findViewById(R.id.settings_language).setOnClickListener(this);
    view.findViewById(R.id.settings_delete_account).setOnClickListener(this);

    return view;
  }

  @Override
  public void onClick(final View v) {
    // Any other id falls to default and does nothing.
    switch (v.getId()) {
      case R.id.settings_manage_account:
        openManageEmail();
        break;
      case R.id.settings_language:
        showFragment(new LanguageFragment());
        break;
      case R.id.settings_delete_account:
        showFragment(new DeleteAccountFragment());
        break;
      default:
        break;
    }
  }

  /**
   * Fetches the stored email first to choose the screen. A missing or empty "email" opens
   * SetEmailFragment; otherwise ManageEmailFragment gets the current address. The dialog cannot be
   * cancelled and is dismissed on both outcomes, or with the view, which cancels the request.
   */
  private void openManageEmail() {
    progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.dialog_loading), true);

    final JsonObjectRequest profileEmailRequest = new JsonObjectRequest(
      "https://mob-api.brinerex.com/api/profile/email",
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
          progressDialog.dismiss();
          // optString gives "" for a missing key, so an absent address and an empty one reach the
          // same branch.
          String email = response.optString("email");
          if (TextUtils.isEmpty(email)) {
            showFragment(new SetEmailFragment());
          } else {
            showFragment(ManageEmailFragment.newInstance(email));
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
          progressDialog.dismiss();
          // A failed lookup is handled like an empty address: the user gets the set-email screen
          // instead of an error.
          showFragment(new SetEmailFragment());
        }
      }
    ) {
      @Override
      public Map<String, String> getHeaders() {
        return App.getAuthHeaders();
      }
    };

    App.getInstance().addToRequestQueue(profileEmailRequest, "SettingsFragment");
  }

  /**
   * addToBackStack lets the back button return here from any screen opened this way.
   */
  private void showFragment(final Fragment fragment) {
    getActivity().getSupportFragmentManager().beginTransaction().
      replace(R.id.main_fragment_container, fragment).
      addToBackStack(null).
      commit();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    App.getInstance().cancelAll("SettingsFragment");
    // Null when openManageEmail never ran.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }
}
