/*
 * Immutable x, y pair that quadtree items report from getPoint.
 */
package com.google.maps.android.geometry;

/**
 * A point of the quadtree com.google.maps.android.quadtree.PointQuadTree.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
