// Stand-in for Realm for running under Robolectric (in-memory), not the real library.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Query over one class's stored objects, or over a RealmResults. Conditions and and()/or()/groups
 * are kept as tokens and evaluated per object: AND binds tighter than OR, and two conditions with
 * nothing between them are ANDed. Field names are entity field names; "a.b" goes through the
 * linked object or list in a, and matches when any element does.
 */
public class RealmQuery<E extends RealmObject> {

    private static final Object AND = new Object();
    private static final Object OR = new Object();
    private static final Object BEGIN_GROUP = new Object();
    private static final Object END_GROUP = new Object();

    /**
     * A test applied to one value found at a field path.
     */
    private interface Test {
        boolean matches(Object value);
    }

    private static class Condition {
        final String path;
        final Test test;

        Condition(String path, Test test) {
            this.path = path;
            this.test = test;
        }
    }

    final Realm.Store store;
    final Class<E> clazz;
    private final RealmResults<E> source;
    private final List<Object> tokens;
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;

    RealmQuery(Realm.Store store, Class<E> clazz, RealmResults<E> source) {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
        this.tokens = new ArrayList<>();
    }

    /**
     * Copy kept by results, so later changes to this query do not reach them.
     */
    RealmQuery(RealmQuery<E> query) {
        this.store = query.store;
        this.clazz = query.clazz;
        this.source = query.source;
        this.tokens = new ArrayList<>(query.tokens);
        this.sortField = query.sortField;
        this.sortOrder = query.sortOrder;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return addCondition(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return addCondition(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return value == null ? fieldValue == null : value.equals(fieldValue);
            }
        });
    }

    /**
     * Case-sensitive substring match; a null field never matches.
     */
    public RealmQuery<E> contains(String fieldName, final String value) {
        return addCondition(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue != null && ((String) fieldValue).contains(value);
            }
        });
    }

    /**
     * A null date never matches.
     */
    public RealmQuery<E> lessThan(String fieldName, final Date value) {
        return addCondition(fieldName, new Test() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue != null && ((Date) fieldValue).before(value);
            }
        });
    }

    public RealmQuery<E> and() {
        tokens.add(AND);
        return this;
    }

    public RealmQuery<E> or() {
        tokens.add(OR);
        return this;
    }

    public RealmQuery<E> beginGroup() {
        tokens.add(BEGIN_GROUP);
        return this;
    }

    public RealmQuery<E> endGroup() {
        tokens.add(END_GROUP);
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(new RealmQuery<>(this));
    }

    /**
     * Returns the first match, or null when nothing matches.
     */
    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return run().size();
    }

    private RealmQuery<E> addCondition(String path, Test test) {
        tokens.add(new Condition(path, test));
        return this;
    }

    /**
     * Runs the query now over the current store contents.
     */
    List<E> run() {
        synchronized (store) {
            List<? extends RealmObject> candidates = source != null ? source.rows() : store.table(clazz);
            List<E> rows = new ArrayList<>();
            for (RealmObject object : candidates) {
                if (tokens.isEmpty() || evaluateOr(object, new int[] {0}))
                    rows.add(clazz.cast(object));
            }

            if (sortField != null) {
                final Field field = Realm.field(clazz, sortField);
                Collections.sort(rows, new Comparator<E>() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public int compare(E a, E b) {
                        Comparable<Object> x = (Comparable<Object>) Realm.readField(a, field);
                        Object y = Realm.readField(b, field);
                        // Nulls come first in ascending order.
                        int result = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                        return sortOrder == Sort.DESCENDING ? -result : result;
                    }
                });
            }
            return rows;
        }
    }

    // Recursive descent over tokens from position[0]: or := and (OR and)*; and := term (AND? term)*;
    // term := condition | BEGIN_GROUP or END_GROUP.

    private boolean evaluateOr(RealmObject object, int[] position) {
        boolean result = evaluateAnd(object, position);
        while (position[0] < tokens.size() && tokens.get(position[0]) == OR) {
            position[0]++;
            boolean right = evaluateAnd(object, position);
            result = result || right;
        }
        return result;
    }

    private boolean evaluateAnd(RealmObject object, int[] position) {
        boolean result = evaluateTerm(object, position);
        while (position[0] < tokens.size() && tokens.get(position[0]) != OR && tokens.get(position[0]) != END_GROUP) {
            if (tokens.get(position[0]) == AND)
                position[0]++;
            boolean right = evaluateTerm(object, position);
            result = result && right;
        }
        return result;
    }

    private boolean evaluateTerm(RealmObject object, int[] position) {
        Object token = tokens.get(position[0]++);
        if (token == BEGIN_GROUP) {
            boolean result = evaluateOr(object, position);
            position[0]++;
            return result;
        }

        Condition condition = (Condition) token;
        for (Object value : pathValues(object, condition.path)) {
            if (condition.test.matches(value))
                return true;
        }
        return false;
    }

    /**
     * Values at a dotted field path; list fields on the way are expanded to their elements.
     */
    private static List<Object> pathValues(Object object, String path) {
        List<Object> values = new ArrayList<>();
        values.add(object);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object item : values) {
                if (item == null)
                    continue;
                Object value = Realm.readField(item, Realm.field(item.getClass(), name));
                if (value instanceof RealmList)
                    next.addAll((RealmList<?>) value);
                else
                    next.add(value);
            }
            values = next;
        }
        return values;
    }
}
