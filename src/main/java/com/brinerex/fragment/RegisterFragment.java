/*
 * Runs the phone-number step of sign-up. Once READ_PHONE_STATE is granted, loadCountries fetches a
 * country list. populateCountries fills a spinner and preselects the entry that matches the SIM
 * country. The register button then builds msisdn from prefix and number, and requestSmsCode posts
 * it and swaps in ConfirmCodeFragment. registerContainer stays hidden until the list is shown,
 * progressView is visible while each request runs, and every request is tagged "RegisterFragment"
 * so onDestroyView can cancel them together.
 */
package com.brinerex.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.App;
import com.brinerex.IntroActivity;
import com.brinerex.R;
import com.brinerex.contacts.FormatHelper;
import com.brinerex.util.ErrorToaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {
  /**
   * Shown while the countries or signup request runs, and hidden in each of their callbacks.
   */
  private View progressView;
  /**
   * Holds the country spinner, number input, button and terms text; it stays hidden until
   * populateCountries has matched the SIM country.
   */
  private View registerContainer;
  /**
   * Must be ticked, or the register button does nothing.
   */
  private CheckBox termsCheckBox;

  /**
   * User's MSISDN- phone number
   */
  private String msisdn;
  /**
   * Filled only by the spinner listener with the selected country's "+" prefix, and cleared when
   * nothing is selected.
   */
  private EditText numberPrefixInput;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_register, container, false);

    registerContainer = view.findViewById(R.id.register_container);
    // Kept hidden so the form cannot be used before the country list has loaded.
    registerContainer.setVisibility(View.GONE);
    numberPrefixInput = (EditText) view.findViewById(R.id.register_number_prefix);

    progressView = view.findViewById(R.id.register_progress);
    termsCheckBox = (CheckBox) view.findViewById(R.id.register_terms_privacy_checkbox);

    // Either starts the country load now or leaves it to onRequestPermissionsResult.
    checkPermissionAndLoad();
    App.trackScreen("02_unos_MSISDN");

    return view;
  }

  /**
   * populateCountries reads the SIM country through TelephonyManager, so the list is loaded only
   * once phone-state permission is held. Request code 1 is the only code
   * onRequestPermissionsResult accepts.
   */
  private void checkPermissionAndLoad() {
    if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 1);
    } else {
      loadCountries();
    }
  }

  /**
   * Fetches the country list without auth headers. A null response only hides progress, and an
   * error shows a toast; in both cases the form stays hidden.
   */
  private void loadCountries() {
    registerContainer.setVisibility(View.GONE);

    progressView.setVisibility(View.VISIBLE);
    final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
      "https://mob-api.brinerex.com/api/signup/countries",
      new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(final JSONArray response) {
          progressView.setVisibility(View.GONE);
          if (response != null) {
            populateCountries(response);
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
          progressView.setVisibility(View.GONE);
          ErrorToaster.showErrorToast(RegisterFragment.this.getContext(), error);
        }
      }
    );

    // The tag lets onDestroyView cancel this request if the view goes away first.
    App.getInstance().addToRequestQueue(jsonArrayRequest, "RegisterFragment");
  }

  /**
   * Returns early, with the form still hidden, when no SIM country code is available or no list
   * entry matches it; the user then sees only a toast.
   */
  private void populateCountries(final JSONArray responseArray) {
    final FragmentActivity activity = RegisterFragment.this.getActivity();
    String simCountryIso = null;

    final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      simCountryIso = telephonyManager.getSimCountryIso();
    }

    if (TextUtils.isEmpty(simCountryIso)) {
      Toast.makeText(activity, R.string.registration_sim_required, Toast.LENGTH_SHORT).show();
      return;
    }

    final List<String> prefixes = new ArrayList<>();

    int simCountryPosition = -1;
    final List<String> countries = new ArrayList<>();

    // countries and prefixes are filled in step, so a spinner position picks the matching prefix.
    // Index 0 is the spinner label and index 1 the dialing code without "+". Index 4 is compared
    // with the SIM country code, and items with fewer than five values are skipped.
    for (int i = 0; i < responseArray.length(); i++) {
      final JSONArray arrayItem = responseArray.optJSONArray(i);

      if (arrayItem == null || arrayItem.length() < 5) {
        continue;
      }

      countries.add(arrayItem.optString(0));
      prefixes.add("+" + arrayItem.optString(1));

      // Only the first match counts. The position is read after the add, so with two entries
      // already accepted, a match makes the size 3 and the position 2.
      if (simCountryPosition == -1 && simCountryIso.equals(arrayItem.optString(4))) {
        simCountryPosition = countries.size() - 1;
      }
    }

    if (simCountryPosition == -1) {
      //show error
      Toast.makeText(activity, R.string.registration_country_not_allowed, Toast.LENGTH_SHORT).show();
      return;
    }

    // Spinner positions map one to one onto countries, and so onto prefixes.
    final ArrayAdapter<String> countriesAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_layout, countries);
    countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    final Spinner countriesSpinner = (Spinner) registerContainer.findViewById(R.id.register_country_spinner);
    countriesSpinner.setAdapter(countriesAdapter);

    // The listener is attached after this call, and the prefix field is filled only through
    // onItemSelected; while that field is empty, the button ignores clicks.
    countriesSpinner.setSelection(simCountryPosition);
    countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        numberPrefixInput.setText(prefixes.get(position));
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
        numberPrefixInput.setText(null);
      }
    });

    final EditText numberInput = (EditText) registerContainer.findViewById(R.id.register_number_input);
    final View button = registerContainer.findViewById(R.id.register_button);

    // The keyboard's send action reuses the button's click handler, so both paths go through the
    // same checks.
    numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          button.performClick();
          return true;
        }
        return false;
      }
    });

    button.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          if (!termsCheckBox.isChecked()) {
            return;
          }
          // The ticked box is the acceptance that MainActivity checks.
          App.setTermsPrivacyAccepted();
          // Drops the leading "+": "+44" and "7700900123" give msisdn "447700900123". Numbers of
          // five characters or fewer, or an empty prefix, are ignored.
          final String prefix = numberPrefixInput.getText().toString();
          final String number = numberInput.getText().toString();
          if (number.length() > 5 && !prefix.isEmpty()) {
            // substring(1) relies on the prefix starting with "+", as every entry built in the
            // loop above does.
            msisdn = prefix.substring(1) + number;
            requestSmsCode();
          }
        }
      }
    );

    final TextView termsTextView = (TextView) registerContainer.findViewById(R.id.register_terms_privacy);
    termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
    // The string resource receives the two support links as format arguments and is parsed as
    // HTML; LinkMovementMethod makes those links tappable.
    termsTextView.setText(Html.fromHtml(
      getString(R.string.registration_terms_and_privacy,
        FormatHelper.format("https://support.brinerex.com/%s/app-pages/terms"),
        FormatHelper.format("https://support.brinerex.com/%s/app-pages/privacy")
      )
    ));

    // Reached only when a SIM country matched, so the form appears with that country preselected.
    registerContainer.setVisibility(View.VISIBLE);
  }

  /**
   * Loads countries only when the first permission was granted under request code 1. A denial or a
   * cancelled request leaves the form hidden, and nothing further happens.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 1) {
      loadCountries();
    }
  }

  /**
   * Posts {"MSISDN": msisdn, "platform": "a"} without auth headers. The SMS retriever is started
   * before the request is queued, and only when the host is IntroActivity.
   */
  private void requestSmsCode() {
    App.trackEvent("registration", "akcija1_provera_MSISDN");
    App.trackEvent("registration", "akcija2_slanje_SMS_koda_na_korisnikov_broj");

    final FragmentActivity activity = getActivity();
    if (activity instanceof IntroActivity) {
      ((IntroActivity) activity).startSmsRetriever();
    }

    final Map<String, String> params = new HashMap<>();
    params.put("MSISDN", msisdn);
    params.put("platform", "a");

    // Show loader
    progressView.setVisibility(View.VISIBLE);

    final JSONObject json = new JSONObject(params);
    final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
      Request.Method.POST,
      "https://mob-api.brinerex.com/api/signup/new",
      json,
      new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(final JSONObject response) {
          // On success the form is replaced by ConfirmCodeFragment carrying the same msisdn, with
          // no back-stack entry. If there is no FragmentManager, only the loader is hidden.
          App.onSignupRequestSent();

          final FragmentManager fm = RegisterFragment.this.getFragmentManager();
          if (fm != null) {
            final Fragment fragment = ConfirmCodeFragment.newInstance(msisdn);
            fm.beginTransaction().
              replace(R.id.intro_content, fragment).
              commit();
          }

          // Hide loader
          progressView.setVisibility(View.GONE);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
          // On failure the form stays as it was, so the user can correct the number and send
          // again.
          progressView.setVisibility(View.GONE);
          App.trackScreen("02a_unet_pogresan_MSISDN");
          ErrorToaster.showErrorToast(RegisterFragment.this.getContext(), error);
        }
      }
    );

    App.getInstance().addToRequestQueue(jsonObjectRequest, "RegisterFragment");
  }

  @Override
  public void onDestroyView() {
    // Cancels any country or signup request still queued, so their callbacks are not delivered to
    // views that are gone.
    App.getInstance().cancelAll("RegisterFragment");
    super.onDestroyView();
  }
}
