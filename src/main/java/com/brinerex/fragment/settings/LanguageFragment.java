/*
 * Switches the app language between English and Serbian. A tap on the other language's button
 * clears this fragment manager's back stack, stores the new locale through App, and restarts the
 * activity so resources reload. A tap on the current language does nothing.
 */
package com.brinerex.fragment.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.brinerex.App;
import com.brinerex.R;

public class LanguageFragment extends Fragment implements View.OnClickListener {
  /**
   * The locale App reported when the view was built; it is used to ignore taps on the current
   * language.
   */
  private String selectedLanguage;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_settings_language, container, false);

    final RadioButton englishButton = (RadioButton) view.findViewById(R.id.choose_language_en);
    final RadioButton serbianButton = (RadioButton) view.findViewById(R.id.choose_language_sr);

    englishButton.setOnClickListener(this);
    serbianButton.setOnClickListener(this);

    selectedLanguage = App.getLocale();

    // Only the Serbian button is checked here. For any other locale, the English button keeps
    // whatever checked state the layout gives it.
    if ("sr".equals(selectedLanguage)) {
      serbianButton.setChecked(true);
    }

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    getActivity().setTitle(R.string.settings_language_title);
  }

  @Override
  public void onClick(final View v) {
    String language = null;

    switch (v.getId()) {
      case R.id.choose_language_en:
        if ("en".equals(selectedLanguage)) {
          return;
        }
        language = "en";
        break;
      case R.id.choose_language_sr:
        if ("sr".equals(selectedLanguage)) {
          return;
        }
        language = "sr";
        break;
    }

    // Undo changes if any in child fragments
    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    // Update language configuration
    App.getInstance().setLocale(language);

    // Restart the activity to load new localized resources
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      // A fallback for old API versions
      getActivity().finish();
      // After finish, the activity is relaunched with its own intent, so the same screen starts
      // again in the new language.
      getActivity().startActivity(getActivity().getIntent());
    } else {
      getActivity().recreate();
    }
  }
}
