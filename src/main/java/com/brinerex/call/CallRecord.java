/*
 * Holds one call-history entry for display. Each call-log getter reads the wrapped Linphone log
 * again on every call rather than caching the value, and the display fields stay null until a
 * caller sets them.
 */
package com.brinerex.call;

import android.net.Uri;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;

/**
 * Wraps an optional CallLog; name, number, photo uri and contact uri are set separately and never
 * read from it. With no CallLog, the getters return null, and getStartDate returns 0.
 */
public class CallRecord {
    private String name;
    private String number;
    private String photoUri;
    private Uri uri;

    /**
     * Null when built with the no-argument constructor. It has no setter, so a record keeps
     * whichever log it was constructed with.
     */
    private CallLog callLog;

    public CallRecord() {}
    
    public CallRecord(CallLog _callLog) {
        callLog = _callLog;
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public Address getFromAddress() {
        return callLog == null ? null : callLog.getFromAddress();
    }

    public Address getToAddress() {
        return callLog == null ? null : callLog.getToAddress();
    }

    public Call.Dir getDirection() {
        return callLog == null ? null : callLog.getDir();
    }

    /**
     * Unlike the other call-log getters, any exception thrown while reading the status is
     * swallowed and becomes null. Callers therefore get null both for a record without a log and
     * for a status that could not be read.
     */
    public Call.Status getStatus() {
        try {
            return callLog == null ? null : callLog.getStatus();
        } catch (Exception e) {
        }
        return null;
    }

    public long getStartDate() {
        return callLog == null ? 0 : callLog.getStartDate();
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
