/*
 * Drives a phone keypad screen. Digit buttons insert into an editable number field at the cursor
 * and play a DTMF tone or haptic feedback, depending on the system settings. The action buttons
 * delete, clear, add a contact or place a call through CoreManager. The screen also shows the
 * remaining voice minutes from the host activity's plan status, and an online or offline status
 * taken from the VoIP core's registration state. Because the core may not be ready when the view
 * is built, watching the registration is put off by polling; the listener it creates is attached
 * in onResume and detached in onPause, and onDestroyView drops both the tone generator and the
 * listener.
 */
package com.brinerex.fragment;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinerex.App;
import com.brinerex.ContactManageActivity;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.core.CoreManager;

import org.json.JSONObject;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

public class DialerFragment extends Fragment {

    private EditText dialerInput;

    private ToneGenerator toneGenerator;
    /**
     * Null until observeRegistration runs; onResume and onPause skip it while it is null.
     */
    private CoreListener coreListener;

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            getActivity().setTitle(R.string.tab_keypad);
        }

        Core core = CoreManager.getCoreOrNull();
        // Both checks are needed: the core may not exist yet, and the listener is only created
        // once the core is ready.
        if(coreListener != null && core != null) {
            core.addListener(coreListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Core core = CoreManager.getCoreOrNull();
        if(coreListener != null && core != null) {
            core.removeListener(coreListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialer, container, false);

        dialerInput = (EditText) root.findViewById(R.id.dialer_input);
        dialerInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // Selectable text gives the field a cursor, so getSelectionStart marks where digits are
        // inserted and what delete removes.
        dialerInput.setTextIsSelectable(true);

        // Volume 70 on ToneGenerator's 0 to 100 scale; the generator is released in onDestroyView.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 70);

        final View.OnClickListener digitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence digit = ((TextView) v).getText();
                // Inserts the button's label at the cursor; the label must be a single digit
                // because it is parsed as an integer below.
                dialerInput.getText().insert(dialerInput.getSelectionStart(), digit);

                // Both settings default to 1 when unset, so tones play by default, and haptic
                // feedback is only tried when tones are turned off.
                if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0) {
                    // The digit is used directly as the tone constant: the label "7" gives 7,
                    // which is ToneGenerator.TONE_DTMF_7, played for 200 ms.
                    int dtmfDigit = Integer.parseInt(digit.toString());
                    toneGenerator.startTone(dtmfDigit, 200);
                } else if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        };
        root.findViewById(R.id.dialer_1).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_2).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_3).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_4).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_5).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_6).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_7).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_8).setOnClickListener(digitClickListener);
        root.findViewById(R.id.dialer_9).setOnClickListener(digitClickListener);

        final View zeroButton = root.findViewById(R.id.dialer_0);
        // Taps anywhere on the zero container are passed on to the zero button, so its label "0"
        // is read and handled like any other digit.
        View zeroContainer = root.findViewById(R.id.dialer_0_container);
        zeroContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                digitClickListener.onClick(zeroButton);
            }
        });
        // Long press on zero inserts the international prefix
        zeroContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dialerInput.getText().insert(dialerInput.getSelectionStart(), "+");

                // The long press still plays the zero tone for the "+" it inserts.
                if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0) {
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 200);
                } else if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                return true;
            }
        });

        View deleteButton = root.findViewById(R.id.dialer_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic DEL key-down removes the character before the cursor, or the
                // selected text, as a keyboard backspace does.
                dialerInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

                if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0) {
                    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        });
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on delete clears the whole number.
                dialerInput.setText(null);

                if(Settings.System.getInt(getActivity().getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }

                return true;
            }
        });

        root.findViewById(R.id.dialer_add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ContactManageActivity.class);
                // The current field text, which may be empty, prefills the new contact's number.
                intent.putExtra("new_phone_number", dialerInput.getText().toString());
                startActivity(intent);
            }
        });

        root.findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the core is ready; the field text is passed to the core
                // as typed.
                if(CoreManager.isReady()) {
                    CoreManager.getInstance().newOutgoingCall(dialerInput.getText().toString(), true);
                }
            }
        });

        TextView creditView = (TextView) root.findViewById(R.id.dialer_credit_amount);
        // The cast requires the host activity to be MainActivity.
        JSONObject planStatus = ((MainActivity) getActivity()).getPlanStatus();
        // optString gives an empty string when VoiceMinutes is absent, and a null plan status
        // leaves the view blank.
        creditView.setText(planStatus == null ? null : planStatus.optString("VoiceMinutes"));

        final TextView statusView = (TextView) root.findViewById(R.id.dialer_status);
        if(!CoreManager.isReady()) {
            // Poll until the core is ready before observing registration
            statusView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(CoreManager.isReady()) {
                        observeRegistration(statusView);
                    } else {
                        // The first check runs after 200 ms, then the check re-posts itself every
                        // 300 ms and stops only once the core is ready.
                        statusView.postDelayed(this, 300);
                    }
                }
            }, 200);
        } else {
            observeRegistration(statusView);
        }

        return root;
    }

    private void observeRegistration(final TextView statusView) {
        // Only called after CoreManager.isReady() has returned true, so getCore is used without a
        // null check.
        Core core = CoreManager.getCore();

        if(core.getDefaultProxyConfig() != null) {
            // The current state is shown at once because the listener only reports later changes;
            // with no default proxy config the status keeps its layout text until a change
            // arrives.
            showRegistrationState(statusView, core.getDefaultProxyConfig().getState());
        }

        // Storing the listener lets onPause and onResume remove and re-add it; before the first
        // resume, onResume adds it.
        coreListener = new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String message) {
                // getContext is null once the fragment is detached, so updates that arrive after
                // that are skipped.
                if(getContext() != null) {
                    showRegistrationState(statusView, state);
                }
            }
        };
        // If the fragment is already resumed, onResume has already run and will not add the
        // listener, so it is added here.
        if(isResumed()) {
            core.addListener(coreListener);
        }
    }

    private void showRegistrationState(TextView statusView, RegistrationState state) {
        // Ok shows the online text in the online colour; Progress clears the text but keeps the
        // last colour; any other state shows the offline text in the offline colour.
        if(RegistrationState.Ok.equals(state)) {
            statusView.setText(R.string.dialer_status_online);
            statusView.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.dialer_online));
        } else if(RegistrationState.Progress.equals(state)) {
            statusView.setText(null);
        } else {
            statusView.setText(R.string.dialer_status_offline);
            statusView.setTextColor(ContextCompat.getColor(App.getInstance(), R.color.dialer_offline));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        // onPause has already removed the listener by now; clearing it stops a later onResume from
        // re-adding a listener tied to the old status view until the new view builds a fresh one.
        coreListener = null;
    }
}
