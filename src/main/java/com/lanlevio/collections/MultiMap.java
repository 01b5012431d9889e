/*
 * Map that keeps every put as its own key and value pair in an ArrayList, so one key can hold
 * several values in insertion order. Lookups scan the list linearly and compare keys with equals
 * called on the stored key. get returns the first match, while remove drops every match. entrySet
 * returns a view whose iterator and size read the same live list.
 */
package com.lanlevio.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> implements Map<K, V> {

    /**
     * Mutable pair used for each stored mapping; setValue changes it in place and returns the
     * value just set.
     */
    private static class Entry<K, V> implements Map.Entry<K, V> {

        private V value;

        private final K key;

        public Entry(final K key, final V value) {
            super();
            this.key = key;
            this.value = value;
        }

        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V setValue(final V newValue) {
            this.value = newValue;
            return newValue;
        }
    }

    /**
     * Backing store: one element per put, kept in insertion order, with repeated keys not merged.
     */
    private final List<Map.Entry<K, V>> content = new ArrayList<Map.Entry<K, V>>();

    public void clear() {
        content.clear();
    }

    /**
     * Linear scan that calls equals on each stored key and stops at the first match.
     */
    public boolean containsKey(final Object key) {

        for (final Map.Entry<K, V> entry : content) {
            if (entry.getKey().equals(key)) {
                return true;
            }
        }

        return false;
    }

    public boolean containsValue(final Object value) {

        for (final Map.Entry<K, V> entry : content) {
            if (entry.getValue().equals(value)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a new view on each call; its iterator and size read content directly, so removing
     * through that iterator changes this map.
     */
    public Set<Map.Entry<K, V>> entrySet() {

        return new Set<Map.Entry<K, V>>() {

            public boolean add(final Map.Entry<K, V> element) {
                throw new IllegalAccessError("not implemented");
            }

            public boolean addAll(final Collection<? extends Map.Entry<K, V>> elements) {
                throw new IllegalAccessError("not implemented");
            }

            public void clear() {
                throw new IllegalAccessError("not implemented");
            }

            public boolean contains(final Object element) {
                throw new IllegalAccessError("not implemented");
            }

            public boolean containsAll(final Collection<?> elements) {
                throw new IllegalAccessError("not implemented");
            }

            public boolean isEmpty() {
                throw new IllegalAccessError("not implemented");
            }

            public Iterator<Map.Entry<K, V>> iterator() {
                return content.iterator();
            }

            public boolean remove(final Object element) {
                throw new IllegalAccessError("not implemented");
            }

            public boolean removeAll(final Collection<?> elements) {
                throw new IllegalAccessError("not implemented");
            }

            public boolean retainAll(final Collection<?> elements) {
                throw new IllegalAccessError("not implemented");
            }

            public int size() {
                return content.size();
            }

            public Object[] toArray() {
                throw new IllegalAccessError("not implemented");
            }

            public <T> T[] toArray(final T[] keys) {
                throw new IllegalAccessError("not implemented");
            }

        };
    }

    /**
     * Returns the value of the first pair added under an equal key, or null if there is none.
     * Example: after put("a", 1) and put("a", 2), get("a") is 1 and size() is 2.
     */
    public V get(final Object key) {

        for (final Map.Entry<K, V> entry : content) {
            if (entry.getKey().equals(key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    public boolean isEmpty() {
        return content.isEmpty();
    }

    public Set<K> keySet() {
        throw new IllegalAccessError("not yet implemented");
    }

    /**
     * Always appends, even for a key already present, and returns the value passed in rather than
     * any earlier one.
     */
    public V put(final K key, final V value) {
        this.content.add(new Entry<K, V>(key, value));
        return value;
    }

    /**
     * Copies pairs in the order the source's entry set iterates them; keys already present stay
     * alongside the new ones.
     */
    public void putAll(final Map<? extends K, ? extends V> values) {

        for (final Map.Entry<? extends K, ? extends V> entry : values.entrySet()) {
            content.add(new Entry<K, V>(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Removes every pair with an equal key through the iterator, so the list can shrink during the
     * loop; the result is null whether or not anything was removed. Continuing the example,
     * remove("a") leaves size() at 0.
     */
    public V remove(final Object key) {

        for (final Iterator<Map.Entry<K, V>> it = content.iterator(); it.hasNext();) {

            final Map.Entry<K, V> entry = it.next();
            if (entry.getKey().equals(key)) {
                it.remove();
            }
        }

        return null;
    }

    /**
     * Counts pairs, so a key added twice counts twice.
     */
    public int size() {
        return content.size();
    }

    public Collection<V> values() {
        throw new IllegalAccessError("not yet implemented");
    }
}
