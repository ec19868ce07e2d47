/*
 * Hosts the sign-up flow: it opens RegisterFragment and, when asked, listens for the verification
 * SMS through Play services' SMS Retriever. A code pulled from the message goes to
 * ConfirmCodeFragment if that fragment is showing and accepts it. Otherwise it is kept until
 * consumeVerificationCode takes it. The receiver is removed after a code is found, when the
 * retriever fails to start, or in onDestroy.
 */
package com.brinerex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.brinerex.fragment.ConfirmCodeFragment;
import com.brinerex.fragment.RegisterFragment;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class IntroActivity extends AppCompatActivity {

    /**
     * Holds a code nobody has accepted yet; it is cleared when read.
     */
    private String verificationCode;
    private BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        setTitle(null);
        Toolbar toolbar = findViewById(R.id.registration_toolbar);
        setSupportActionBar(toolbar);

        Fragment fragment = new RegisterFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.intro_content, fragment).commit();
    }

    /**
     * The receiver is registered before the retriever starts, so a quick message is not missed; if
     * starting fails it is removed again. Any exception here is ignored.
     */
    public void startSmsRetriever() {
        try {

            SmsRetrieverClient client = SmsRetriever.getClient(this);

            registerSmsReceiver();

            Task<Void> task = client.startSmsRetriever();
            task.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // The null check covers a receiver that has already removed itself after
                    // finding a code.
                    if (!task.isSuccessful() && smsReceiver != null) {
                        unregisterReceiver(smsReceiver);
                        smsReceiver = null;
                    }
                }
            });

        } catch (Exception e) {
        }
    }

    private void registerSmsReceiver() {
        // Repeated calls keep a single registered receiver.
        if (smsReceiver != null) {
            return;
        }

        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                    Bundle extras = intent.getExtras();
                    if (extras == null) {
                        return;
                    }
                    Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                    // Status code 0 is success; timeouts and other statuses are ignored.
                    if (status != null && status.getStatusCode() == 0) {
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        if (message != null) {

                            // The code is the last word of the first line
                            int verPos = message.lastIndexOf(" ");
                            // The last space in the whole message must come before the first
                            // newline. For "Code: 123456\nabc", the space is at 5 and the newline
                            // at 12, giving "123456". A space after the newline, or no newline,
                            // yields no code.
                            if (verPos > 0) {
                                int codeEnd = message.indexOf("\n");
                                if (codeEnd > verPos) {
                                    String code = message.substring(verPos + 1, codeEnd);
                                    // Codes of three characters or fewer are ignored and the
                                    // receiver stays registered.
                                    if (code.length() > 3) {
                                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.intro_content);
                                        if (f instanceof ConfirmCodeFragment) {
                                            ConfirmCodeFragment confirmCodeFragment = (ConfirmCodeFragment) f;
                                            // A false return means the fragment did not take the
                                            // code, so it is kept for later.
                                            if (!confirmCodeFragment.fillCodeAndSubmit(code)) {
                                                verificationCode = code;
                                            }
                                        } else {
                                            verificationCode = code;
                                        }

                                        // Unregistered only once a usable code has been found;
                                        // earlier messages leave it listening.
                                        unregisterReceiver(smsReceiver);
                                        smsReceiver = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // Only broadcasters holding the retriever's send permission can reach this receiver.
        registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null);
    }

    /**
     * Hands out a stored code once; later calls return null until a new one arrives.
     */
    public String consumeVerificationCode() {
        if (verificationCode != null) {
            String code = verificationCode;
            verificationCode = null;
            return code;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Only unregisters if the receiver is still registered, since it may have removed itself
        // already.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
    }
}
