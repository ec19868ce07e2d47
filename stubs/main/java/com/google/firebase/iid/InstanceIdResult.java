// Stand-in for Firebase instance ids (stubs/): the push token of this install.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
