package com.linecorp.toss.core.clustering;

import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;

/**
 * Groups items that lie within a zoom-dependent distance of each other, as the map library's
 * non-hierarchical distance-based algorithm does: at zoom z (whole levels) an item gathers every
 * item inside a square of 100 / 2^z / 256 of the world's width around it, and an item claimed by
 * two clusters stays with the nearer centre. That square is about 1 km wide at zoom 14, 15 km at
 * 10, 120 km at 7 and 980 km at 4, close to the distances TossScale pairs with those zoom levels.
 *
 * An item with no other item within reach is returned as a cluster of its own, at its position.
 */
public class TossDistanceBasedAlgorithm<T extends ClusterItem> extends NonHierarchicalDistanceBasedAlgorithm<T> {
}
