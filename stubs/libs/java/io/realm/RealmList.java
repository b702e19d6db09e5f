// Stand-in for Realm for running under Robolectric (in-memory), not the real library.
package io.realm;

import java.util.ArrayList;

/**
 * A plain list; objects inside a stored entity's list are kept in that entity, not in a table.
 */
public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
