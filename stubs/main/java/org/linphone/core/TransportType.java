// Stand-in for the SIP engine library (stubs/): the transports a SIP server is reached over.
package org.linphone.core;

/**
 * Only Tcp and Tls here; the real enum also has Udp and Dtls.
 */
public enum TransportType {
    Tcp,
    Tls
}
