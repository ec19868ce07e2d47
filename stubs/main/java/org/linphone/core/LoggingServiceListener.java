// Stand-in for the SIP engine library (stubs/): receives every log message the library writes.
package org.linphone.core;

public interface LoggingServiceListener {
    void onLogMessageWritten(LoggingService logService, String domain, LogLevel lev, String message);
}
