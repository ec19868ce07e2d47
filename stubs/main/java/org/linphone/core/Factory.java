// Stand-in for the SIP engine library (stubs/): makes cores, addresses and auth info, and holds the logging service.
package org.linphone.core;

public class Factory {
    private static final Factory instance = new Factory();
    private final LoggingService loggingService = new LoggingService();

    public static Factory instance() {
        return instance;
    }

    public Core createCore() {
        return new Core();
    }

    /**
     * Reads "sip:user@domain"; anything else gives null.
     */
    public Address createAddress(String uri) {
        return Address.parse(uri);
    }

    public AuthInfo createAuthInfo(String username, String password) {
        return new AuthInfo(username, password);
    }

    public LoggingService getLoggingService() {
        return loggingService;
    }

    /**
     * The tag becomes the domain of every log message. The stand-in writes no debug messages, so
     * the flag changes nothing.
     */
    public void setDebugMode(boolean enabled, String tag) {
        loggingService.domain = tag;
    }

    /**
     * The stand-in keeps no log files: collection and its path are accepted and ignored.
     */
    public void enableLogCollection(LogCollectionState state) {
    }

    public void setLogCollectionPath(String path) {
    }
}
