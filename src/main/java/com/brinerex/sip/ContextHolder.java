/*
 * Holds one application context for the whole process; the holder is created eagerly, and each
 * init() call replaces the context.
 */
package com.brinerex.sip;

import android.content.Context;

/**
 * Keeps the application context for classes whose getInstance() takes none. SipService sets it
 * first thing; until then getContext() is null.
 */
public class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();

    private Context context;

    public static ContextHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so no activity or service is held after it ends.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
