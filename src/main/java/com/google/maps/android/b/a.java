package com.google.maps.android.b;

/**
 * Axis-aligned bounds of the quadtree com.google.maps.android.d.a: a minX, b minY, c maxX, d maxY,
 * e and f the middle.
 */
public class a {
    public final double a;
    public final double b;
    public final double c;
    public final double d;
    public final double e;
    public final double f;

    public a(double minX, double maxX, double minY, double maxY) {
        this.a = minX;
        this.b = minY;
        this.c = maxX;
        this.d = maxY;
        this.e = (minX + maxX) / 2;
        this.f = (minY + maxY) / 2;
    }

    // contains the point (x, y), edges included
    public boolean a(double x, double y) {
        return this.a <= x && x <= this.c && this.b <= y && y <= this.d;
    }

    public boolean a(b point) {
        return a(point.a, point.b);
    }

    // intersects the other bounds
    public boolean a(a bounds) {
        return bounds.a < this.c && this.a < bounds.c && bounds.b < this.d && this.b < bounds.d;
    }

    // holds the other bounds whole
    public boolean b(a bounds) {
        return bounds.a >= this.a && bounds.c <= this.c && bounds.b >= this.b && bounds.d <= this.d;
    }
}
