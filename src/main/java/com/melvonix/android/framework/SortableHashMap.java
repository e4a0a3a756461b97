/*
 * Groups values into lists under comparable keys and exposes them as one flattened sequence in
 * which each key is followed by its items. Storage is a LinkedHashMap from key to list. keys()
 * returns the keys sorted descending by natural order, or by the comparator from overrideKeySort,
 * or in insertion order after setSortable(false). size, getKey, getItem and take all walk keys(),
 * so every position they use depends on the current sort setting.
 */
package com.melvonix.android.framework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SortableHashMap<K extends Comparable<K>, T> {

    private final LinkedHashMap<K, List<T>> mStorage = new LinkedHashMap<>();

    /**
     * Set by put from the last key stored; the map constructor sets it from the last non-null key
     * of sourceMap.
     */
    private Class mKeyClass;

    private Comparator<K> mCustomKeySort;

    private boolean isSortable;

    public SortableHashMap(){
        isSortable = true;
    }

    /**
     * putAll copies only the entry references, so the lists are shared with sourceMap, not copied.
     */
    public SortableHashMap(Map<K, List<T>> sourceMap){
        mStorage.putAll(sourceMap);
        for (K key : sourceMap.keySet()) {
            if (key != null) {
                mKeyClass = key.getClass();
            }
        }
        isSortable = true;
    }

    public void overrideKeySort(Comparator<K> mComparator) {
        this.mCustomKeySort = mComparator;
    }

    public boolean isSortable() {
        return isSortable;
    }

    public void setSortable(boolean sortable) {
        isSortable = sortable;
    }

    public void put(K key, List<T> values) {
        mKeyClass = key.getClass();
        mStorage.put(key, values);
    }

    public void put(@NonNull K key, @NonNull T value) {

        // A missing key gets a new list. An existing list is appended to in place, so anyone
        // holding that list sees the new value.
        List<T> managedCopy = mStorage.get(key);

        if (managedCopy == null) {
            managedCopy = new ArrayList<>();
        }

        managedCopy.add(value);

        put(key, managedCopy);
    }

    public void set(@NonNull K key, @NonNull T value) {
        put(key, value);
    }

    public void remove(K key) {
        mStorage.remove(key);
    }

    public void clear() {
        mStorage.clear();
    }

    /**
     * Copies the items at flattened item positions from start (inclusive) to limit (exclusive)
     * into a new map under their keys. Only items are counted, not keys, and count holds the items
     * seen before the current key. Example with keys A (3 items) then B (4 items), take(2, 5): for
     * A, count 0 <= start, so subList(2, 3) gives one item and count becomes 3. For B, 3 + 4 >= 5,
     * so subList(0, 2) gives two more, three in all.
     */
    public SortableHashMap<K, T> take(int start, int limit) {

        SortableHashMap<K, T> nestedMap = new SortableHashMap<>();

        int count = 0;
        for (K key : keys()) {

            List<T> entries = getItems(key);

            if (entries == null) {
                continue;
            }

            int currentSize = entries.size();

            List<T> extractedEntries = new ArrayList<>();

            // Enters only when this key's item range [count, count + currentSize) overlaps [start,
            // limit).
            if (count + currentSize > start && count < limit) {
                if (count <= start) {
                    if (count + currentSize < limit) {
                        extractedEntries.addAll(entries.subList(start - count, currentSize));
                    } else {
                        extractedEntries.addAll(entries.subList(start - count, limit - count));
                    }
                } else {
                    if (count + currentSize >= limit) {
                        extractedEntries.addAll(entries.subList(0, limit - count));
                    } else {
                        extractedEntries.addAll(entries);
                    }
                }

                nestedMap.put(key, extractedEntries);
            } else if (count > limit) {
                // Stops once count is past limit. When count equals limit the loop continues but
                // adds nothing.
                break;
            }

            count += currentSize;
        }

        return nestedMap;
    }

    /**
     * For a key already present, the incoming items are appended to the existing list in place.
     * For a new key, the incoming list object itself is stored, so both maps then share it.
     */
    public void addAll(SortableHashMap<K, T> newValues) {
        if (newValues == null) { return; }

        for (K key : newValues.keys()) {
            List<T> newEntries;

            List<T> existingEntries = getItems(key);

            if (existingEntries != null) {
                existingEntries.addAll(newValues.getItems(key));
                newEntries = existingEntries;
            } else {
                newEntries = newValues.getItems(key);
            }

            put(key, newEntries);
        }
    }

    public List<K> keys() {

        List<K> keys = new ArrayList<>();
        for (K key : mStorage.keySet()) {
            keys.add(key);
        }

        if (isSortable) {
            if (mCustomKeySort != null) {
                Collections.sort(keys, mCustomKeySort);
            } else {
                // Without a custom sort the order is descending by natural order
                Collections.sort(keys, Collections.reverseOrder());
            }
        }

        return keys;
    }

    /**
     * Counts one slot per key plus all items, matching the flattened key-then-items layout that
     * getKey and getItem index into. For example, A with 2 items and B with 1 gives 5.
     */
    public int size() {
        int size = 0;

        size += keys().size();

        for (K key : mStorage.keySet()) {
            size += getItemCount(key);
        }

        return size;
    }

    public int sizeWithoutKey() {
        int size = 0;

        for (K key : mStorage.keySet()) {
            size += getItemCount(key);
        }

        return size;
    }

    /**
     * Returns 0 both for an absent key and for a key mapped to a null list, because that list's
     * size() throws and the exception is caught.
     */
    public int getItemCount(K key){

        try {
            if (mStorage.keySet().contains(key)) {
                List<T> entries = getItems(key);
                return entries.size();
            }
        } catch (Exception e) {
            return 0;
        }

        return 0;
    }

    @Nullable
    public List<T> getItems(K key) {
        return mStorage.get(key);
    }

    /**
     * Builds the flattened list in keys() order, for example [A, a1, a2, B, b1]. It returns the
     * element at targetPosition only when that element's class is mKeyClass or a supertype of it,
     * so positions holding items of another class give null.
     */
    @Nullable
    public K getKey(int targetPosition) {

        List<Object> keys = new ArrayList<>();
        for (K key : keys()) {
            try {
                keys.add(key);

                // A null list makes addAll throw after the key has already been added, so the key
                // keeps its slot but has no items.
                List<T> entries = getItems(key);
                keys.addAll(entries);
            } catch (Exception e) {
                continue;
            }
        }

        try {
            K key = (K) keys.get(targetPosition);

            if (key.getClass().isAssignableFrom(mKeyClass)) {
                return key;
            } else {
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Uses the same flattened layout as getKey and records each key's index in keyPositions. In
     * [A, a1, a2, B, b1], position 3 returns null and position 4 returns b1.
     */
    @Nullable
    public T getItem(int targetPosition) {

        List<Object> keys = new ArrayList<>();
        List<Integer> keyPositions = new ArrayList<>();
        for (K key : keys()) {
            try {
                keyPositions.add(keys.size());
                keys.add(key);

                List<T> entries = getItems(key);
                keys.addAll(entries);
            } catch (Exception e) {
                continue;
            }
        }

        try {
            if (keyPositions.contains(targetPosition)) {
                return null;
            }
            return (T) keys.get(targetPosition);
        } catch (ClassCastException e) {
            return null;
        }
    }
}
