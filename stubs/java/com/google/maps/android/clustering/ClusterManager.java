// Stand-in for the Maps utility library's ClusterManager (not served by Maven Central). It does the
// real work: on each camera change it groups the items that lie within 100 px of each other at the
// camera's zoom, through the project's quadtree com.google.maps.android.quadtree.PointQuadTree, has
// the renderer put the markers, and hands marker taps to the cluster and item listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final MarkerManager markerManager;
    private final MarkerManager.Collection itemMarkers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        markerManager = new MarkerManager(map);
        itemMarkers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    // the markers of single items
    public MarkerManager.Collection getMarkerCollection() {
        return itemMarkers;
    }

    // the markers of clusters
    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    public synchronized void addItem(T item) {
        items.add(item);
    }

    // cluster for the new zoom and render
    public synchronized void onCameraChange(CameraPosition position) {
        // Reclusters on every camera change, on the caller's thread and before returning; the
        // library clusters in a background task.
        renderer.render(cluster(position.zoom));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        T item = renderer.getClusterItem(marker);
        if (cluster != null && clusterInfoWindowClickListener != null) {
            clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        } else if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    private Set<Cluster<T>> cluster(float zoom) {
        PointQuadTree<Point> tree = new PointQuadTree<>(0, 1, 0, 1);
        List<Point> points = new ArrayList<>();
        for (T item : items) {
            Point point = new Point(item);
            points.add(point);
            tree.add(point);
        }
        // 100 px on a world 256 px wide at zoom 0, so 2^zoom times narrower in world units
        double span = 100.0 / Math.pow(2, zoom) / 256.0;
        Set<Point> visited = new HashSet<>();
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (Point point : points) {
            if (visited.contains(point)) {
                continue;
            }
            com.google.maps.android.geometry.Point p = point.getPoint();
            Collection<Point> near = tree.search(new Bounds(p.x - span / 2, p.x + span / 2, p.y - span / 2, p.y + span / 2));
            Cluster<T> cluster = new Cluster<>(point.item.getPosition());
            for (Point other : near) {
                // An item already taken stays in the first cluster that found it; the library
                // moves it to the nearer cluster.
                if (visited.add(other)) {
                    cluster.items.add(other.item);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    // an item at its spherical Mercator place in a world of [0, 1] x [0, 1]
    private class Point implements PointQuadTree.Item {
        final T item;
        private final com.google.maps.android.geometry.Point point;

        Point(T item) {
            this.item = item;
            LatLng position = item.getPosition();
            double sinLat = Math.sin(Math.toRadians(position.latitude));
            double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
            this.point = new com.google.maps.android.geometry.Point(position.longitude / 360 + 0.5, y);
        }

        @Override
        public com.google.maps.android.geometry.Point getPoint() {
            return point;
        }
    }
}
