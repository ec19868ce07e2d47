// Stand-in for Firebase Cloud Messaging (stubs/): a push message with the data map its sender gave it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /**
     * Each string value of the bundle is a data entry of the message.
     */
    public RemoteMessage(Bundle bundle) {
        // Every string extra becomes data here, while the real message leaves out reserved keys
        // such as "from" and those starting with "google.".
        for (String key : bundle.keySet()) {
            String value = bundle.getString(key);
            if (value != null) {
                data.put(key, value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
