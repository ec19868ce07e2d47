// Stand-in for the SIP engine library (stubs/): the password the core signs in with for one user.
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String password;

    AuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
