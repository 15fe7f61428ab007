// Stand-in for the Maps SDK's BitmapDescriptorFactory (Play Services, not served by Maven Central).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    // fromResource
    public static BitmapDescriptor a(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
