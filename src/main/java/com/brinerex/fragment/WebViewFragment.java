/*
 * Shows a web page in a WebView with JavaScript enabled, taking its title and URL from the
 * arguments that newInstance sets. The title goes to the activity in onCreate, and the progress
 * view is hidden when a page finishes loading.
 */
package com.brinerex.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinerex.R;

public class WebViewFragment extends Fragment {
  /**
   * The arguments bundle is the only source of title and URL, and both onCreate and onCreateView
   * read it, so instances come from this factory.
   */
  public static WebViewFragment newInstance(final String title, final String url) {
    final WebViewFragment fragment = new WebViewFragment();

    final Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("url", url);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getActivity().setTitle(getArguments().getString("title"));
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_web_view, container, false);

    final View progress = view.findViewById(R.id.web_view_progress);

    final WebView webview = (WebView) view.findViewById(R.id.web_view);
    WebSettings webSettings = webview.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webview.setWebChromeClient(new WebChromeClient());
    // With a WebViewClient set, link navigation stays inside this WebView; its only override hides
    // the progress view.
    webview.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
      }
    });

    // setMixedContentMode exists only from Lollipop, so older versions keep their default
    // mixed-content handling.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    final String url = getArguments().getString("url");
    Log.d("WebViewFragment", "Loading url: " + url);
    webview.loadUrl(url);

    return view;
  }
}
