// Stand-in for Play Services' availability utility (not served by Maven Central): always SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class g {
    public static int a(Context context) {
        return c_2.a().a(context);
    }
}
