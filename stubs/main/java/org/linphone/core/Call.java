// Stand-in for the SIP engine library (stubs/): one call of a core, in memory, with no media.
package org.linphone.core;

public class Call {
    public enum State {
        OutgoingInit,
        OutgoingProgress,
        IncomingReceived,
        Connected,
        StreamsRunning,
        Paused,
        End,
        Released
    }

    public enum Dir {
        Outgoing,
        Incoming
    }

    public enum Status {
        Success(0),
        Aborted(1),
        Missed(2),
        Declined(3);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    final Core core;
    final Dir dir;
    final Address from;
    final Address to;
    /** Seconds since the epoch. */
    final long startDate = System.currentTimeMillis() / 1000;
    State state;
    boolean answered;
    long connectedAt;
    long endedAt;

    Call(Core core, Dir dir, Address from, Address to) {
        this.core = core;
        this.dir = dir;
        this.from = from;
        this.to = to;
    }

    public Address getRemoteAddress() {
        return dir == Dir.Incoming ? from : to;
    }

    public State getState() {
        return state;
    }

    /**
     * Whole seconds since the call was answered, up to its end; 0 for a call never answered.
     */
    public int getDuration() {
        if (!answered) {
            return 0;
        }
        long until = endedAt != 0 ? endedAt : System.currentTimeMillis();
        return (int) ((until - connectedAt) / 1000);
    }
}
