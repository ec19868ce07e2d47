// Stand-in for the SIP engine library (stubs/): writes messages through the library's logging service.
package org.linphone.mediastream;

import org.linphone.core.Factory;
import org.linphone.core.LogLevel;

public final class Log {

    private Log() {
    }

    public static void i(String message) {
        Factory.instance().getLoggingService().write(LogLevel.Message, message);
    }
}
