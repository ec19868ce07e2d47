// Stand-in for the SIP engine library (stubs/): hands the library's log messages to one listener.
package org.linphone.core;

public class LoggingService {
    private LoggingServiceListener listener;
    String domain;

    LoggingService() {
    }

    public void setListener(LoggingServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Used by the library's own Log. Messages written before a listener is set are dropped.
     */
    public void write(LogLevel level, String message) {
        if (listener != null) {
            listener.onLogMessageWritten(this, domain, level, message);
        }
    }
}
