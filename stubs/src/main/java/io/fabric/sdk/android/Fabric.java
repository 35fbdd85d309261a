// Stand-in for the Fabric SDK, which no reachable registry serves: accepts the kits and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
