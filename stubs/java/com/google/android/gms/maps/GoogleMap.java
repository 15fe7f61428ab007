// Stand-in for the Maps SDK's GoogleMap (Play Services, not served by Maven Central). It draws
// nothing: it holds the markers, the camera and the listeners, and performMarkerClick plays a
// user's tap on a marker.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void a(CameraPosition position);
    }

    // marker click
    public interface e {
        boolean a(Marker marker);
    }

    // info window click
    public interface d {
        void b(Marker marker);
    }

    public interface InfoWindowAdapter {
        // the whole window, or null for the default frame around b(marker)
        View a(Marker marker);

        // the window's contents
        View b(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;
    private e markerClickListener;
    private d infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    // camera position
    public CameraPosition a() {
        return camera;
    }

    // max zoom level
    public float b() {
        return 21f;
    }

    // clear
    public void c() {
        for (Marker marker : markers) {
            marker.a();
        }
        markers.clear();
    }

    public UiSettings d() {
        return uiSettings;
    }

    public void a(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void a(e listener) {
        markerClickListener = listener;
    }

    public void a(d listener) {
        infoWindowClickListener = listener;
    }

    public void a(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // addMarker
    public Marker a(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    // moveCamera
    public void a(CameraUpdate update) {
        camera = update.position;
        if (cameraListener != null) {
            cameraListener.a(camera);
        }
    }

    // animateCamera: with nothing drawn, the animation ends at once
    public void a(CameraUpdate update, int durationMs, CancelableCallback callback) {
        a(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public List<Marker> getMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker marker : markers) {
            if (!marker.isRemoved()) {
                shown.add(marker);
            }
        }
        return shown;
    }

    /**
     * A tap on the marker: the click listener runs, and unless it consumed the tap the info window
     * opens. Returns the info window's view, or null when none opened.
     */
    public View performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.a(marker)) {
            return null;
        }
        if (infoWindowAdapter == null) {
            return null;
        }
        View window = infoWindowAdapter.a(marker);
        return window != null ? window : infoWindowAdapter.b(marker);
    }
}
