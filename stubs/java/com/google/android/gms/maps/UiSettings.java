// Stand-in for the Maps SDK's UiSettings (Play Services, not served by Maven Central): it keeps the
// flags, which a map without drawing has no use for.
package com.google.android.gms.maps;

public class UiSettings {
    final boolean[] flags = new boolean[7];

    public void a(boolean on) { flags[0] = on; }
    public void b(boolean on) { flags[1] = on; }
    public void c(boolean on) { flags[2] = on; }
    public void d(boolean on) { flags[3] = on; }
    public void e(boolean on) { flags[4] = on; }
    public void f(boolean on) { flags[5] = on; }
    public void g(boolean on) { flags[6] = on; }
}
