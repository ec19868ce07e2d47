// Stand-in for the SIP engine library (stubs/): the record an ended call leaves in its core.
package org.linphone.core;

public class CallLog {
    private final Call.Dir dir;
    private final Address from;
    private final Address to;
    private final Call.Status status;
    private final long startDate;
    private final int duration;

    CallLog(Call call, Call.Status status) {
        this.dir = call.dir;
        this.from = call.from;
        this.to = call.to;
        this.status = status;
        this.startDate = call.startDate;
        this.duration = call.getDuration();
    }

    public Call.Dir getDir() {
        return dir;
    }

    public Address getFromAddress() {
        return from;
    }

    public Address getToAddress() {
        return to;
    }

    public Call.Status getStatus() {
        return status;
    }

    /**
     * Seconds since the epoch.
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * Seconds the call was connected.
     */
    public int getDuration() {
        return duration;
    }
}
