// Stand-in for Play Services' availability check (not served by Maven Central): it always answers
// SUCCESS, so there is no error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class c_2 {
    private static final c_2 instance = new c_2();

    public static c_2 a() {
        return instance;
    }

    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
