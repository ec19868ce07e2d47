// Stand-in for the SIP engine library (stubs/): what a core tells its listeners.
package org.linphone.core;

public interface CoreListener {
    void onCallStateChanged(Core core, Call call, Call.State state, String message);

    void onRegistrationStateChanged(Core core, ProxyConfig proxy, RegistrationState state, String message);

    void onCallEncryptionChanged(Core core, Call call, boolean encrypted, String authenticationToken);
}
