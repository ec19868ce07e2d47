/*
 * Supplies the SCO audio state broadcast action that CompatSelector returns below API 14.
 */
package com.brinerex.compat;

import android.annotation.TargetApi;
import android.media.AudioManager;

@TargetApi(8)
public class ScoStateChangedAction {
    public static String getScoStateChangedAction() {
        return AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
    }
}
