// Stand-in for the SIP engine library (stubs/): the registration states of a proxy config.
package org.linphone.core;

public enum RegistrationState {
    None,
    Progress,
    Ok,
    Failed
}
