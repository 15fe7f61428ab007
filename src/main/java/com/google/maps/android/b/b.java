package com.google.maps.android.b;

/**
 * A point of the quadtree com.google.maps.android.d.a: a is x, b is y.
 */
public class b {
    public final double a;
    public final double b;

    public b(double x, double y) {
        this.a = x;
        this.b = y;
    }
}
