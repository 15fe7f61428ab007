// Stand-in for the Maps utility library's DefaultClusterRenderer (not served by Maven Central): it
// puts one marker per cluster that b(cluster) says to draw as a cluster, else one per item, through
// the hooks a(item, MarkerOptions) and a(item, Marker).
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final ClusterManager<T> manager;
    private final Map<Marker, Cluster<T>> clusters = new HashMap<>();
    private final Map<Marker, T> items = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager) {
        this.manager = manager;
    }

    // before an item's marker is added
    protected void a(T item, MarkerOptions markerOptions) {
    }

    // after an item's marker is added
    protected void a(T item, Marker marker) {
    }

    // shouldRenderAsCluster
    protected boolean b(Cluster<T> cluster) {
        return cluster.c() >= 4;
    }

    public void render(Set<Cluster<T>> newClusters) {
        manager.a().clear();
        manager.b().clear();
        clusters.clear();
        items.clear();
        for (Cluster<T> cluster : newClusters) {
            if (b(cluster)) {
                Marker marker = manager.b().addMarker(new MarkerOptions().a(cluster.a()).a(Integer.toString(cluster.c())));
                clusters.put(marker, cluster);
                continue;
            }
            for (T item : cluster.b()) {
                MarkerOptions options = new MarkerOptions().a(item.getPosition());
                a(item, options);
                Marker marker = manager.a().addMarker(options);
                items.put(marker, item);
                a(item, marker);
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusters.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return items.get(marker);
    }
}
