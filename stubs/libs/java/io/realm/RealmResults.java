// Stand-in for Realm for running under Robolectric (in-memory), not the real library.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Live results: the query is re-run on access whenever the store changed since the last run
 * (every add, delete and commit counts as a change), so a list held by an adapter follows the
 * data as Realm's results do.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private List<E> rows;
    private int version;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    List<E> rows() {
        synchronized (query.store) {
            if (rows == null || version != query.store.version) {
                rows = query.run();
                version = query.store.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * Same results in another order.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(new RealmQuery<>(query).sort(fieldName, sortOrder));
    }

    /**
     * The first object, or defaultValue when the results are empty.
     */
    public E first(E defaultValue) {
        List<E> current = rows();
        return current.isEmpty() ? defaultValue : current.get(0);
    }

    /**
     * A query over these results.
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(query.store, query.clazz, this);
    }
}
