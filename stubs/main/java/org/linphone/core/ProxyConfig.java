// Stand-in for the SIP engine library (stubs/): one account on a SIP server and its registration state.
package org.linphone.core;

public class ProxyConfig {
    Address identity;
    String serverAddr;
    RegistrationState state = RegistrationState.None;

    ProxyConfig() {
    }

    public void setIdentityAddress(Address identity) {
        this.identity = identity;
    }

    /**
     * The server as a SIP URI, e.g. "sip:host:port;transport=tls".
     */
    public void setServerAddr(String serverAddr) {
        // Stored without parsing, so any non-null string counts as a server; the real setter
        // rejects an address it cannot read.
        this.serverAddr = serverAddr;
    }

    public RegistrationState getState() {
        return state;
    }
}
