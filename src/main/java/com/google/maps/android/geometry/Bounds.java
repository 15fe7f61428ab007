/*
 * Immutable axis-aligned rectangle with a precomputed centre, which PointQuadTree uses to route
 * points and to prune searches. Both containment checks include the edges, while the intersection
 * check does not.
 */
package com.google.maps.android.geometry;

/**
 * Axis-aligned bounds of the quadtree com.google.maps.android.quadtree.PointQuadTree, with midX and
 * midY the middle.
 */
public class Bounds {
    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;
    public final double midX;
    public final double midY;

    /**
     * Arguments run minX, maxX, minY, maxY, not the two minimums then the two maximums; for
     * example 0, 10, 0, 4 gives midX 5 and midY 2.
     */
    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.midX = (minX + maxX) / 2;
        this.midY = (minY + maxY) / 2;
    }

    // contains the point (x, y), edges included
    public boolean contains(double x, double y) {
        return this.minX <= x && x <= this.maxX && this.minY <= y && y <= this.maxY;
    }

    public boolean contains(Point point) {
        return contains(point.x, point.y);
    }

    // intersects the other bounds
    public boolean intersects(Bounds bounds) {
        // Strict comparisons: two bounds that only share an edge, such as a maxX of 5 against a
        // minX of 5, do not intersect.
        return bounds.minX < this.maxX && this.minX < bounds.maxX && bounds.minY < this.maxY && this.minY < bounds.maxY;
    }

    // holds the other bounds whole
    public boolean contains(Bounds bounds) {
        return bounds.minX >= this.minX && bounds.maxX <= this.maxX && bounds.minY >= this.minY && bounds.maxY <= this.maxY;
    }
}
