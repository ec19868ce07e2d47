// Stand-in for the SIP engine library (stubs/): how its log collection is enabled.
package org.linphone.core;

public enum LogCollectionState {
    EnabledWithoutPreviousLogHandler
}
