// Stand-in for the SIP engine library (stubs/): a SIP address, user and domain of "sip:user@domain".
package org.linphone.core;

public class Address {
    private final String username;
    private final String domain;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    /**
     * Reads "sip:user@domain", ignoring any ";parameters". Anything else gives null.
     */
    static Address parse(String uri) {
        if (uri == null || !uri.startsWith("sip:")) {
            return null;
        }
        String rest = uri.substring(4);
        int semicolon = rest.indexOf(';');
        if (semicolon >= 0) {
            rest = rest.substring(0, semicolon);
        }
        int at = rest.indexOf('@');
        if (at <= 0) {
            return null;
        }
        // A port stays in the domain here: "sip:bob@host:5060" gives the domain "host:5060", while
        // the real Address keeps the port apart.
        return new Address(rest.substring(0, at), rest.substring(at + 1));
    }

    public String getUsername() {
        return username;
    }

    String getDomain() {
        return domain;
    }

    /**
     * The addresses made here carry no display name.
     */
    public String getDisplayName() {
        return null;
    }
}
