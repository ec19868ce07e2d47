// Stand-in for Firebase instance ids (stubs/): a push token made once per install, or the newest one handed to the messaging
// service, kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * For the application of this process, as Firebase's own start-up provider would give it.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    /** A new token handed to the messaging service is this install's token from then on. */
    public void keepToken(String token) {
        synchronized (FirebaseInstanceId.class) {
            preferences().edit().putString("token", token).commit();
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    /**
     * Answers at once from local storage and makes a random 32-hex-digit token on first use, while
     * the real call gets the token from Firebase's servers and completes later.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences preferences = preferences();
            String stored = preferences.getString("token", null);
            if (stored == null) {
                stored = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("token", stored).commit();
            }
            token = stored;
        }
        return Tasks.forResult((InstanceIdResult) new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
