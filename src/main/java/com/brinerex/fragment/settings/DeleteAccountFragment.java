/*
 * Deletes the user's account after a confirmation dialog. deleteAccount posts the confirmation
 * with auth headers. On success it resets app preferences, clears the call core's logs, proxy
 * config and auth info, stops SipService, deletes stored messages, starts IntroActivity and
 * finishes the current activity. On error it only hides progress and shows a toast, and the user
 * stays on this screen.
 */
package com.brinerex.fragment.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.IntroActivity;
import com.brinerex.R;
import com.brinerex.content.MessagesContract;
import com.brinerex.services.SipService;
import com.brinerex.core.CoreManager;
import com.brinerex.util.ErrorToaster;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.linphone.core.Core;

public class DeleteAccountFragment extends Fragment {
  private View progressView;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_settings_account_delete, container, false);

    progressView = view.findViewById(R.id.delete_account_progress);

    view.findViewById(R.id.delete_account_button).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // The request is sent only from the positive button, so a tap on the delete button alone
          // changes nothing.
          final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
          alertDialogBuilder.setMessage(R.string.settings_delete_account_confirm_message);
          // With a null listener, the negative button just dismisses the dialog.
          alertDialogBuilder.setNegativeButton(R.string.settings_delete_account_confirm_cancel, null);
          alertDialogBuilder.setPositiveButton(R.string.settings_delete_account_confirm_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              deleteAccount();
            }
          });
          alertDialogBuilder.show();
        }
      }
    );

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.setTitle(R.string.settings_delete_account_title);
    }
  }

  private void deleteAccount() {
    progressView.setVisibility(View.VISIBLE);

    final JSONObject params = new JSONObject(Collections.singletonMap("confirm", "1"));
    final JsonObjectRequest request = new JsonObjectRequest(
      Request.Method.POST,
      "https://mob-api.brinerex.com/api/profile/delete",
      params,
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
          App.resetAppPreferences();

          // CoreManager may return no core; the local call state is then left as it is, and the
          // rest of the cleanup still runs.
          final Core linphoneCore = CoreManager.getCore();
          if (linphoneCore != null) {
            linphoneCore.clearCallLogs();
            linphoneCore.clearProxyConfig();
            linphoneCore.clearAllAuthInfo();
          }

          // If the fragment is detached when the response arrives, preferences have been reset,
          // but the service, messages, progress view and navigation are left untouched.
          final FragmentActivity activity = getActivity();
          if (activity != null) {
            activity.stopService(new Intent(activity, SipService.class));

            activity.getContentResolver().delete(MessagesContract.Messages.CONTENT_URI, null, null);

            progressView.setVisibility(View.GONE);

            // The intro screen is started before this activity finishes, so the app moves straight
            // to sign-up.
            startActivity(new Intent(getContext(), IntroActivity.class));
            activity.finish();
          }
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
    App.getInstance().addToRequestQueue(request, "DeleteAccountFragment");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancels a pending delete request on leaving; if it is cancelled before a response is
    // delivered, none of the local cleanup runs.
    App.getInstance().cancelAll("DeleteAccountFragment");
  }
}
