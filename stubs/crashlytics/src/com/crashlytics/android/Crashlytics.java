/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.sdk.android), which no registry
 * reachable here serves and whose service is gone: a Fabric kit that reports nothing. Only the
 * members that the app calls are here.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
