// Stand-in for the SIP engine library (stubs/): the levels of its log messages.
package org.linphone.core;

public enum LogLevel {
    Debug,
    Message,
    Warning,
    Error
}
