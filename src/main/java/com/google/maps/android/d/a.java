package com.google.maps.android.d;

import com.google.maps.android.b.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Quadtree node. A node either keeps items in c or has four children in d, never both: splitting
 * fills d and then sets c to null. Depth b starts at 0 at the root and grows by one per level.
 */
public class a<T extends a.a_2> {
    private List<a<T>> d;
    private final com.google.maps.android.b.a a;
    private final int b;
    private List<T> c;

    public interface a_2 {
        b d();
    }

    public a(double minX, double maxX, double minY, double maxY) {
        this(new com.google.maps.android.b.a(minX, maxX, minY, maxY));
    }

    private a(double minX, double maxX, double minY, double maxY, int depth) {
        this(new com.google.maps.android.b.a(minX, maxX, minY, maxY), depth);
    }

    public a(com.google.maps.android.b.a bounds) {
        this(bounds, 0);
    }

    private a(com.google.maps.android.b.a bounds, int depth) {
        this.d = null;
        this.a = bounds;
        this.b = depth;
    }

    // Splits this node into four quadrants and moves its items into them.
    private void a() {
        // The order of the children fixes indexes 0 to 3, and the routing in the insert method
        // below depends on that order.
        this.d = new ArrayList(4);
        this.d.add(new a<>(this.a.a, this.a.e, this.a.b, this.a.f, this.b + 1));
        this.d.add(new a<>(this.a.e, this.a.c, this.a.b, this.a.f, this.b + 1));
        this.d.add(new a<>(this.a.a, this.a.e, this.a.f, this.a.d, this.b + 1));
        this.d.add(new a<>(this.a.e, this.a.c, this.a.f, this.a.d, this.b + 1));
        // d is already set, so re-inserting these items sends them to the children instead of back
        // into this node.
        List<T> items = this.c;
        this.c = null;
        for (T item : items) {
            a(item.d().a, item.d().b, item);
        }
    }

    /**
     * Internal insert. It has no bounds check, because callers have already placed the point
     * inside this node.
     */
    private void a(double x, double y, T item) {
        if (this.d != null) {
            List<a<T>> list;
            int i;
            // A point with y equal to this.a.f or x equal to this.a.e goes to the later child, so
            // each point lands in exactly one quadrant.
            if (y < this.a.f) {
                if (x < this.a.e) {
                    list = this.d;
                    i = 0;
                } else {
                    list = this.d;
                    i = 1;
                }
            } else if (x < this.a.e) {
                list = this.d;
                i = 2;
            } else {
                list = this.d;
                i = 3;
            }
            list.get(i).a(x, y, item);
            return;
        }
        if (this.c == null) {
            this.c = new ArrayList();
        }
        this.c.add(item);
        // A leaf is split once it holds more than 50 items, up to depth 40.
        if (this.c.size() > 50 && this.b < 40) {
            a();
        }
    }

    private void a(com.google.maps.android.b.a searchBounds, Collection<T> results) {
        // If this bounds check fails, the node adds nothing and none of its children are visited.
        if (!this.a.a(searchBounds)) {
            return;
        }
        if (this.d != null) {
            for (a<T> child : this.d) {
                child.a(searchBounds, results);
            }
        } else if (this.c != null) {
            // When this check passes, every item in the leaf is added without being tested one by
            // one.
            if (searchBounds.b(this.a)) {
                results.addAll(this.c);
                return;
            }
            for (T item : this.c) {
                if (searchBounds.a(item.d())) {
                    results.add(item);
                }
            }
        }
    }

    /**
     * Returns a new list on every call. The list is empty when nothing matches.
     */
    public Collection<T> a(com.google.maps.android.b.a searchBounds) {
        ArrayList<T> results = new ArrayList<>();
        a(searchBounds, results);
        return results;
    }

    public void a(T item) {
        b point = item.d();
        // An item whose point fails this check is dropped silently and never stored.
        if (this.a.a(point.a, point.b)) {
            a(point.a, point.b, item);
        }
    }
}
