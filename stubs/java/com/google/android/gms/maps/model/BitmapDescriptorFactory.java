// Stand-in for the Maps SDK's BitmapDescriptorFactory (Play Services, not served by Maven Central).
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
