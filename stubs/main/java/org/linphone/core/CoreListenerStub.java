// Stand-in for the SIP engine library (stubs/): a core listener that ignores everything it is not overridden for.
package org.linphone.core;

public class CoreListenerStub implements CoreListener {
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    @Override
    public void onRegistrationStateChanged(Core core, ProxyConfig proxy, RegistrationState state, String message) {
    }

    /**
     * The core here never reports encryption changes, so this is never called, unlike with the
     * real core.
     */
    @Override
    public void onCallEncryptionChanged(Core core, Call call, boolean encrypted, String authenticationToken) {
    }
}
