// Stand-in for Play Services' API client (not served by Maven Central). Connecting succeeds at once
// and calls back a(Bundle) on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class f {
    // connection callbacks
    public interface b {
        void a(android.os.Bundle connectionHint);

        void a(int cause);
    }

    // connection failed
    public interface c {
        void a(ConnectionResult result);
    }

    // builder
    public static class a {
        private final Context context;
        private final List<b> callbacks = new ArrayList<>();

        public a(Context context) {
            this.context = context;
        }

        public a a(com.google.android.gms.common.api.a api) {
            return this;
        }

        public a a(b callback) {
            callbacks.add(callback);
            return this;
        }

        public a a(c listener) {
            return this;
        }

        public f b() {
            return new f(context, callbacks);
        }
    }

    public final Context context;
    private final List<b> callbacks;
    private boolean connected;

    private f(Context context, List<b> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    // connect
    public void b() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (b callback : callbacks) {
                    callback.a((android.os.Bundle) null);
                }
            }
        });
    }

    // disconnect
    public void c() {
        connected = false;
    }

    // isConnected
    public boolean d() {
        return connected;
    }
}
