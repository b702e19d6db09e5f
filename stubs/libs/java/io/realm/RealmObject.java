// Stand-in for Realm for running under Robolectric (in-memory), not the real library.
package io.realm;

/**
 * Base class of entities. An object is managed while it sits in a store; then its setters change
 * the stored data directly.
 */
public abstract class RealmObject {

    /**
     * The store holding this object, or null for an unmanaged (new or copied) object.
     */
    transient Realm.Store realmStore;

    /**
     * Removes this object from its store; an unmanaged object throws, as in Realm.
     */
    public final void deleteFromRealm() {
        if (realmStore == null)
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");

        realmStore.remove(this);
    }
}
