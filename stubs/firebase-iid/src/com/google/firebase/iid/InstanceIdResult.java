/* Stand-in for firebase-iid's InstanceIdResult (see FirebaseInstanceId in this folder). */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
