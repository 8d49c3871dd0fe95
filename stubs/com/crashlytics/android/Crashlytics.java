// Stand-in for Crashlytics (Fabric), which the host app brings and no registry here serves:
// it only logs the throwable.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
