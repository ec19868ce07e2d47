/*
 * Tracks whether a wired headset or a Bluetooth SCO headset is connected and sends call audio to
 * it. initialize() fills both flags from AudioManager, start() registers one receiver that keeps
 * them up to date from broadcasts, and routeAudioToHeadset() acts on the Bluetooth flag. All three
 * need ContextHolder to hold a context first, and without one they return without doing anything.
 */
package com.brinerex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.brinerex.compat.CompatSelector;
import com.brinerex.sip.ContextHolder;

/**
 * Follows the wired headset and the Bluetooth SCO audio link, and routes call audio to a headset
 * when one is there. It works on the context ContextHolder keeps; without one it does nothing.
 */
public class CallStateManager {
    private static CallStateManager instance;

    private boolean wiredHeadset;
    private boolean bluetoothHeadset;
    private BroadcastReceiver receiver;

    /**
     * Synchronized, so two first calls still build a single instance.
     */
    public static synchronized CallStateManager getInstance() {
        if (instance == null) {
            instance = new CallStateManager();
        }
        return instance;
    }

    /**
     * Listens for a wired headset being plugged in or out and for the Bluetooth SCO audio state.
     * Only the first call registers.
     */
    public void start() {
        Context context = ContextHolder.getInstance().getContext();
        // A non-null receiver marks the manager as started; when there is no context yet the
        // method returns, and a later start() can try again.
        if (receiver != null || context == null) {
            return;
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every other intent that reaches this receiver is the SCO state action added to
                // the filter below.
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    // The plug broadcast's state extra is 1 when plugged in and 0 when unplugged;
                    // a missing extra counts as unplugged.
                    wiredHeadset = intent.getIntExtra("state", 0) == 1;
                } else {
                    // A missing extra reads as DISCONNECTED, and CONNECTING or any other state
                    // also counts as no headset.
                    bluetoothHeadset = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                            AudioManager.SCO_AUDIO_STATE_DISCONNECTED) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // The SCO action name comes from CompatSelector, so the filter matches whatever action
        // this platform level sends.
        filter.addAction(CompatSelector.getScoAudioStateAction());
        context.registerReceiver(receiver, filter);
    }

    public boolean isHeadsetAvailable() {
        return wiredHeadset || bluetoothHeadset;
    }

    /**
     * Reads from the AudioManager which headsets are connected now.
     */
    public void initialize() {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            // Overwrites both flags with the current reading, whether or not start() has run.
            wiredHeadset = audioManager.isWiredHeadsetOn();
            bluetoothHeadset = audioManager.isBluetoothScoOn();
        }
    }

    /**
     * Turns the speaker off, which leaves a wired headset the call audio, and opens the Bluetooth
     * SCO link when a Bluetooth headset is there.
     */
    public void routeAudioToHeadset() {
        AudioManager audioManager = getAudioManager();
        if (audioManager == null) {
            return;
        }
        audioManager.setSpeakerphoneOn(false);
        // Depends on the flag set by start() or initialize(); if neither has run it stays false
        // and only the speaker is turned off.
        if (bluetoothHeadset) {
            // startBluetoothSco() opens the SCO link, and setBluetoothScoOn(true) sends call audio
            // over it.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    private AudioManager getAudioManager() {
        Context context = ContextHolder.getInstance().getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
