/*
 * Point quadtree that stores items by the coordinates their getPoint returns. add checks the root
 * bounds and hands off to the private insert, which routes down through children until it reaches
 * a leaf. A leaf that grows past 50 items calls split, which builds four children and feeds its
 * items back through insert. search walks only the nodes whose bounds intersect the query and
 * collects matches into one shared result list. The class has no removal, so nodes only grow.
 */
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Quadtree node. A node either keeps items in items or has four children in children, never both:
 * splitting fills children and then sets items to null. Depth starts at 0 at the root and grows by
 * one per level.
 */
public class PointQuadTree<T extends PointQuadTree.Item> {
    /**
     * null until this node splits; after that it holds exactly four children, indexed 0 low x low
     * y, 1 high x low y, 2 low x high y and 3 high x high y.
     */
    private List<PointQuadTree<T>> children;
    private final Bounds bounds;
    private final int depth;
    /**
     * null on a fresh leaf until its first insert, and null again after a split.
     */
    private List<T> items;

    public interface Item {
        Point getPoint();
    }

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY));
    }

    private PointQuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this(new Bounds(minX, maxX, minY, maxY), depth);
    }

    public PointQuadTree(Bounds bounds) {
        this(bounds, 0);
    }

    private PointQuadTree(Bounds bounds, int depth) {
        this.children = null;
        this.bounds = bounds;
        this.depth = depth;
    }

    // Splits this node into four quadrants and moves its items into them.
    private void split() {
        // The order of the children fixes indexes 0 to 3, and the routing in the insert method
        // below depends on that order.
        this.children = new ArrayList<>(4);
        this.children.add(new PointQuadTree<>(this.bounds.minX, this.bounds.midX, this.bounds.minY, this.bounds.midY, this.depth + 1));
        this.children.add(new PointQuadTree<>(this.bounds.midX, this.bounds.maxX, this.bounds.minY, this.bounds.midY, this.depth + 1));
        this.children.add(new PointQuadTree<>(this.bounds.minX, this.bounds.midX, this.bounds.midY, this.bounds.maxY, this.depth + 1));
        this.children.add(new PointQuadTree<>(this.bounds.midX, this.bounds.maxX, this.bounds.midY, this.bounds.maxY, this.depth + 1));
        // children is already set, so re-inserting these items sends them to the children instead
        // of back into this node.
        List<T> items = this.items;
        this.items = null;
        for (T item : items) {
            // If every item shares one point, each re-insert lands in the same child, which splits
            // again on its own 51st item, so the chain runs down to depth 40, where that leaf
            // keeps all of them.
            insert(item.getPoint().x, item.getPoint().y, item);
        }
    }

    /**
     * Internal insert. It has no bounds check, because callers have already placed the point
     * inside this node.
     */
    private void insert(double x, double y, T item) {
        if (this.children != null) {
            int i;
            // A point with y equal to midY or x equal to midX goes to the later child, so each
            // point lands in exactly one quadrant.
            if (y < this.bounds.midY) {
                // Worked example with bounds 0..100 on both axes: (50, 20) has y below midY 50 but
                // x not below midX 50, so it goes to child 1.
                if (x < this.bounds.midX) {
                    i = 0;
                } else {
                    i = 1;
                }
            } else if (x < this.bounds.midX) {
                i = 2;
            } else {
                i = 3;
            }
            this.children.get(i).insert(x, y, item);
            return;
        }
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.add(item);
        // A leaf is split once it holds more than 50 items, up to depth 40.
        if (this.items.size() > 50 && this.depth < 40) {
            split();
        }
    }

    /**
     * Private recursive half of search; results is the caller's list and is only appended to.
     */
    private void search(Bounds searchBounds, Collection<T> results) {
        // If this bounds check fails, the node adds nothing and none of its children are visited.
        if (!this.bounds.intersects(searchBounds)) {
            return;
        }
        // Inner nodes pass the same list to all four children; a leaf whose items is still null,
        // because it never received an item, adds nothing.
        if (this.children != null) {
            for (PointQuadTree<T> child : this.children) {
                child.search(searchBounds, results);
            }
        } else if (this.items != null) {
            // When this check passes, every item in the leaf is added without being tested one by
            // one.
            if (searchBounds.contains(this.bounds)) {
                results.addAll(this.items);
                return;
            }
            for (T item : this.items) {
                if (searchBounds.contains(item.getPoint())) {
                    results.add(item);
                }
            }
        }
    }

    /**
     * Returns a new list on every call. The list is empty when nothing matches.
     */
    public Collection<T> search(Bounds searchBounds) {
        // The private overload fills the list in child order 0 to 3, and in insertion order within
        // each leaf.
        ArrayList<T> results = new ArrayList<>();
        search(searchBounds, results);
        return results;
    }

    public void add(T item) {
        // Only the root's bounds are checked here; insert relies on this from here down.
        Point point = item.getPoint();
        // An item whose point fails this check is dropped silently and never stored.
        if (this.bounds.contains(point.x, point.y)) {
            insert(point.x, point.y, item);
        }
    }
}
