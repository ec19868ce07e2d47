/*
 * Shows the app version and a set of tappable entries. The terms, privacy and plans entries open
 * inside the app as a web view fragment pushed onto MainActivity. The other four entries launch an
 * external viewer through an implicit intent. The fragment is its own click listener, so
 * onCreateView must attach it to each entry for onClick's switch to receive that view's id.
 */
package com.brinerex.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.contacts.FormatHelper;

public class AboutFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume so the activity title matches this screen again whenever it returns
        // to the foreground.
        getActivity().setTitle(R.string.navigation_about);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        try {
            // If the package info lookup fails, the version label keeps its layout text and the
            // rest of the screen is still built.
            String versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            TextView aboutVersion = (TextView) view.findViewById(R.id.about_version);
            aboutVersion.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Do Nothing
        }

        TextView aboutSite = (TextView) view.findViewById(R.id.about_site);
        // Html.fromHtml turns the anchor into a clickable span. LinkMovementMethod is what makes
        // taps on that span open the link; without it the text shows but does not respond.
        aboutSite.setText(Html.fromHtml("<a href='http://sampleapp.example'>sampleapp.example</a>"));
        aboutSite.setMovementMethod(LinkMovementMethod.getInstance());

        // An id registered here needs a matching case in onClick, because an unmatched id falls to
        // the default case and does nothing.
        view.findViewById(R.id.about_terms).setOnClickListener(this);
        view.findViewById(R.id.about_privacy).setOnClickListener(this);
        view.findViewById(R.id.about_packages).setOnClickListener(this);

        view.findViewById(R.id.about_facebook).setOnClickListener(this);
        view.findViewById(R.id.about_instagram).setOnClickListener(this);
        view.findViewById(R.id.about_youtube).setOnClickListener(this);
        view.findViewById(R.id.about_linked_in).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The tapped view's own text becomes the page title, so these three ids must be
            // TextViews and the host activity must be MainActivity, or the casts throw
            // ClassCastException. The address template, with its %s, goes through
            // FormatHelper.format before it is passed on.
            case R.id.about_terms:
                ((MainActivity) getActivity()).pushFragment(
                            WebViewFragment.newInstance(
                                    ((TextView) view).getText().toString(),
                                    FormatHelper.format("https://support.sampleapp.example/%s/app-pages/terms")));
                break;
            case R.id.about_privacy:
                ((MainActivity) getActivity()).pushFragment(
                        WebViewFragment.newInstance(
                                ((TextView) view).getText().toString(),
                                FormatHelper.format("https://support.sampleapp.example/%s/app-pages/privacy")));
                break;
            case R.id.about_packages:
                ((MainActivity) getActivity()).pushFragment(
                        WebViewFragment.newInstance(
                                ((TextView) view).getText().toString(),
                                FormatHelper.format("https://support.sampleapp.example/%s/app-pages/plans-info")));
                break;
            case R.id.about_facebook:
                // These entries open outside the app through openUrl rather than in the in-app web
                // view.
                openUrl("https://www.facebook.com/sampleapp");
                break;
            case R.id.about_instagram:
                openUrl("https://www.instagram.com/sampleapp/");
                break;
            case R.id.about_linked_in:
                openUrl("https://www.linkedin.com/company/sampleapp");
                break;
            case R.id.about_youtube:
                openUrl("https://www.youtube.com/channel/SAMPLE_CHANNEL_ID");
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing for a null or empty url.
     */
    public void openUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            // If no installed activity can view the URI, resolveActivity returns null and the tap
            // is ignored, which avoids ActivityNotFoundException from startActivity.
            if (browserIntent.resolveActivity(getContext().getPackageManager()) != null) {
                getContext().startActivity(browserIntent);
            }
        }
    }
}
