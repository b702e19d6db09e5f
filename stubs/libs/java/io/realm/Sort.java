// Stand-in for Realm for running under Robolectric (in-memory), not the real library.
package io.realm;

/**
 * Sort order for queries and results.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
