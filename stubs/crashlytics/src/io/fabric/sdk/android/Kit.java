/* Stand-in for Fabric's Kit (see Fabric in this folder): a part that Fabric would start. */
package io.fabric.sdk.android;

public abstract class Kit {
}
