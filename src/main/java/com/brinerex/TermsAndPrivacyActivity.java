/*
 * Shows the terms and privacy text with clickable links and, once the user accepts, records the
 * acceptance and moves on to MainActivity.
 */
package com.brinerex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.brinerex.contacts.FormatHelper;

public class TermsAndPrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyStoredLocale(this);
        setContentView(R.layout.activity_terms_and_privacy);
        setTitle(null);
        setSupportActionBar((Toolbar) findViewById(R.id.terms_privacy_toolbar));

        TextView textView = (TextView) findViewById(R.id.terms_privacy_text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The string resource is filled with a privacy-page address built by FormatHelper.format
        // and parsed as HTML; LinkMovementMethod makes its links clickable.
        textView.setText(Html.fromHtml(getString(
                R.string.terms_privacy_text,
                FormatHelper.format("https://support.app.example/%s/app-pages/privacy"))));

        findViewById(R.id.terms_privacy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored before MainActivity starts, and finish removes this screen
                // from the back stack.
                App.setTermsPrivacyAccepted();

                Intent intent = new Intent(TermsAndPrivacyActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
