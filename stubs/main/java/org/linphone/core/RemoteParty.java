// Stand-in for the SIP engine library (stubs/): the network's side of a core, a remote party that calls in, answers or hangs up (for tests and the start).
package org.linphone.core;

public final class RemoteParty {

    private RemoteParty() {
    }

    /**
     * The user "username" at the core's own SIP domain calls the core. It reaches only a core whose
     * default proxy config is registered; otherwise nothing happens and null is returned. The call
     * then rings (IncomingReceived).
     */
    public static Call callIn(Core core, String username) {
        return core.receive(username);
    }

    /**
     * The called party answers a ringing outgoing call: Connected, then StreamsRunning.
     */
    public static void answer(Call call) {
        if (call.dir == Call.Dir.Outgoing && call.state == Call.State.OutgoingProgress) {
            call.core.connect(call);
        }
    }

    /**
     * The remote party ends the call: an answered call ends as Success, an incoming one nobody
     * answered as Missed, an outgoing one not yet answered as Declined.
     */
    public static void hangUp(Call call) {
        call.core.end(call, true);
    }
}
