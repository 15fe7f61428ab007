// Stand-in for the Maps utility library's DefaultClusterRenderer (not served by Maven Central): it
// puts one marker per cluster that shouldRenderAsCluster says to draw as a cluster, else one per
// item, through the hooks onBeforeClusterItemRendered and onClusterItemRendered.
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

    /**
     * The context and map arguments are ignored here; the library's renderer uses them to build
     * marker icons and to draw on the map.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager) {
        this.manager = manager;
    }

    // before an item's marker is added
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    // after an item's marker is added
    protected void onClusterItemRendered(T item, Marker marker) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= 4;
    }

    /**
     * Clears and re-adds every marker at once on the calling thread, with no animation, unlike the
     * library's renderer, which updates markers in the background and animates changes.
     */
    public void render(Set<Cluster<T>> newClusters) {
        manager.getMarkerCollection().clear();
        manager.getClusterMarkerCollection().clear();
        clusters.clear();
        items.clear();
        for (Cluster<T> cluster : newClusters) {
            if (shouldRenderAsCluster(cluster)) {
                Marker marker = manager.getClusterMarkerCollection().addMarker(new MarkerOptions().position(cluster.getPosition()).title(Integer.toString(cluster.getSize())));
                clusters.put(marker, cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                Marker marker = manager.getMarkerCollection().addMarker(options);
                items.put(marker, item);
                onClusterItemRendered(item, marker);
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
