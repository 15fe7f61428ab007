// Stand-in for the Maps SDK's MarkerOptions (Play Services, not served by Maven Central).
package com.google.android.gms.maps.model;

public class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean draggable;

    // position
    public MarkerOptions a(LatLng position) {
        this.position = position;
        return this;
    }

    // title
    public MarkerOptions a(String title) {
        this.title = title;
        return this;
    }

    // icon
    public MarkerOptions a(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    // draggable
    public MarkerOptions a(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
