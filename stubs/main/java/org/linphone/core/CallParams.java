// Stand-in for the SIP engine library (stubs/): the parameters a call is accepted with.
package org.linphone.core;

public class CallParams {
    private boolean lowBandwidth;

    CallParams() {
    }

    public void enableLowBandwidth(boolean enabled) {
        // Only stored and never read, while the real library lowers the call's bitrate when it is
        // set.
        lowBandwidth = enabled;
    }
}
