// Stand-in for the SIP engine library (stubs/): the SIP core, keeping accounts, calls and call logs in memory with no network or media.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners are told of every change at once, on the thread that made it; RemoteParty plays the
 * network's side.
 */
public class Core {
    private final List<CoreListener> listeners = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<CallLog> callLogs = new ArrayList<>();
    private boolean networkReachable = true;
    private boolean micEnabled = true;
    private boolean keepAliveEnabled = true;
    private int missedCallsCount;

    Core() {
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers every proxy config.
     */
    public void start() {
        refreshRegisters();
    }

    /**
     * Ends every call.
     */
    public void stop() {
        // The core stays usable afterwards, unlike the real stop, which shuts the core down until
        // start is called again.
        terminateAllCalls();
    }

    /**
     * Changes are delivered as they happen, so nothing is left to process here.
     */
    public void iterate() {
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig();
    }

    /**
     * The first proxy config added is the default one.
     */
    public void addProxyConfig(ProxyConfig proxy) {
        proxyConfigs.add(proxy);
    }

    public ProxyConfig getDefaultProxyConfig() {
        return proxyConfigs.isEmpty() ? null : proxyConfigs.get(0);
    }

    public void clearProxyConfig() {
        proxyConfigs.clear();
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    /**
     * Each proxy config goes to Progress, then to Ok when it has an identity, a server and a
     * password for that identity and the network is reachable, else to Failed.
     */
    public void refreshRegisters() {
        for (ProxyConfig proxy : new ArrayList<>(proxyConfigs)) {
            setRegistrationState(proxy, RegistrationState.Progress, "Registration in progress");
            // Only checks that the identity's user has a non-empty password; the real core has the
            // server verify it.
            boolean ok = networkReachable && proxy.identity != null && proxy.serverAddr != null
                    && hasPassword(proxy.identity.getUsername());
            // Both states are reported before this returns, while the real core reports them
            // later, from iterate, once the server answers.
            setRegistrationState(proxy, ok ? RegistrationState.Ok : RegistrationState.Failed,
                    ok ? "Registration successful" : "Registration failed");
        }
    }

    private boolean hasPassword(String username) {
        for (AuthInfo info : authInfos) {
            if (info.username != null && info.username.equals(username)
                    && info.password != null && !info.password.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void setRegistrationState(ProxyConfig proxy, RegistrationState state, String message) {
        proxy.state = state;
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onRegistrationStateChanged(this, proxy, state, message);
        }
    }

    /**
     * Registers again, whichever way the network went.
     */
    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
        refreshRegisters();
    }

    public void enableKeepAlive(boolean enabled) {
        // Only stored; with no network here nothing is sent, unlike the keep-alive packets of the
        // real core.
        keepAliveEnabled = enabled;
    }

    public boolean keepAliveEnabled() {
        return keepAliveEnabled;
    }

    /**
     * With no network or media to throttle, background and foreground mode change nothing.
     */
    public void enterBackground() {
    }

    public void enterForeground() {
    }

    public boolean micEnabled() {
        return micEnabled;
    }

    public void enableMic(boolean enabled) {
        micEnabled = enabled;
    }

    /**
     * Calls "sip:user@domain" from the default identity: OutgoingInit, then OutgoingProgress until
     * the remote party answers or hangs up. An address that does not read gives null and no call.
     */
    public Call invite(String url) {
        Address to = Address.parse(url);
        if (to == null) {
            return null;
        }
        ProxyConfig proxy = getDefaultProxyConfig();
        // With no default proxy config the call's from address is null, where the real core falls
        // back to its primary contact.
        Call call = new Call(this, Call.Dir.Outgoing, proxy == null ? null : proxy.identity, to);
        calls.add(call);
        setCallState(call, Call.State.OutgoingInit);
        setCallState(call, Call.State.OutgoingProgress);
        return call;
    }

    Call receive(String username) {
        ProxyConfig proxy = getDefaultProxyConfig();
        if (proxy == null || proxy.state != RegistrationState.Ok) {
            return null;
        }
        Call call = new Call(this, Call.Dir.Incoming, new Address(username, proxy.identity.getDomain()), proxy.identity);
        calls.add(call);
        setCallState(call, Call.State.IncomingReceived);
        return call;
    }

    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    /**
     * Answers a ringing incoming call: 0, then Connected and StreamsRunning; -1 for any other call.
     */
    public int acceptCallWithParams(Call call, CallParams params) {
        if (!calls.contains(call) || call.state != Call.State.IncomingReceived) {
            return -1;
        }
        // params is ignored here, so its low-bandwidth flag changes nothing.
        connect(call);
        return 0;
    }

    void connect(Call call) {
        call.answered = true;
        call.connectedAt = System.currentTimeMillis();
        setCallState(call, Call.State.Connected);
        setCallState(call, Call.State.StreamsRunning);
    }

    /**
     * Hangs up: an answered call ends as Success, an incoming one not answered as Declined, an
     * outgoing one not answered as Aborted. A call that is no longer there is ignored.
     */
    public void terminateCall(Call call) {
        end(call, false);
    }

    public void terminateAllCalls() {
        for (Call call : new ArrayList<>(calls)) {
            end(call, false);
        }
    }

    /**
     * The call leaves the core and leaves a call log (newest first) before its End and Released
     * states are reported. An incoming call the remote party ends unanswered is counted as missed.
     */
    void end(Call call, boolean byRemote) {
        if (!calls.contains(call)) {
            return;
        }
        Call.Status status;
        if (call.answered) {
            status = Call.Status.Success;
        } else if (call.dir == Call.Dir.Incoming) {
            status = byRemote ? Call.Status.Missed : Call.Status.Declined;
        } else {
            status = byRemote ? Call.Status.Declined : Call.Status.Aborted;
        }
        if (status == Call.Status.Missed) {
            missedCallsCount++;
        }
        call.endedAt = System.currentTimeMillis();
        calls.remove(call);
        synchronized (callLogs) {
            callLogs.add(0, new CallLog(call, status));
        }
        setCallState(call, Call.State.End);
        setCallState(call, Call.State.Released);
    }

    /**
     * Answered calls go to Paused.
     */
    public void pauseAllCalls() {
        for (Call call : new ArrayList<>(calls)) {
            if (call.state == Call.State.Connected || call.state == Call.State.StreamsRunning) {
                // Straight to Paused, while the real core passes through Pausing and reports
                // Paused once the remote side agrees.
                setCallState(call, Call.State.Paused);
            }
        }
    }

    private void setCallState(Call call, Call.State state) {
        call.state = state;
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onCallStateChanged(this, call, state, state.name());
        }
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /**
     * The newest call that is not paused, or null.
     */
    public Call getCurrentCall() {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).state != Call.State.Paused) {
                return calls.get(i);
            }
        }
        return null;
    }

    public CallLog[] getCallLogs() {
        synchronized (callLogs) {
            return callLogs.toArray(new CallLog[0]);
        }
    }

    public void removeCallLog(CallLog log) {
        synchronized (callLogs) {
            callLogs.remove(log);
        }
    }

    public void clearCallLogs() {
        synchronized (callLogs) {
            callLogs.clear();
        }
    }

    public int getMissedCallsCount() {
        return missedCallsCount;
    }

    public void resetMissedCallsCount() {
        missedCallsCount = 0;
    }
}
