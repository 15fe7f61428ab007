// Stand-in for the Maps SDK's CameraPosition (Play Services, not served by Maven Central): a is
// the target, b the zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {
    public final LatLng a;
    public final float b;

    public CameraPosition(LatLng target, float zoom) {
        this.a = target;
        this.b = zoom;
    }

    // fromLatLngZoom
    public static CameraPosition a(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
