// Stand-in for the Fabric SDK, which no reachable registry serves: a kit that Fabric.with accepts.
package io.fabric.sdk.android;

public abstract class Kit {
}
