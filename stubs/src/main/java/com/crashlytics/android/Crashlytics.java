// Stand-in for Crashlytics, which no reachable registry serves: a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Unlike the real class, it has no static log or logException methods.
 */
public class Crashlytics extends Kit {
}
