/*
 * Keeps values in a map and keys in a linked list in first-insert order, so key(index) can address
 * them by position. The public length is set to the list size after each change. Nothing here is
 * synchronized.
 */
package kd.sdk.kingscript.engine.storage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public final class LocalStorage {
    /**
     * Returns the number of key/value pairs currently present in the list associated with the object.
     */
    public int length;

    private Map<String, Object> store = new HashMap<>();
    private LinkedList<String> keys = new LinkedList<>();

    public void clear() {
        store.clear();
        keys.clear();
        length = 0;
    }

    public Object getItem(String key) {
        return store.get(key);
    }

    public String key(int index) {
        // An index outside 0..length-1 throws IndexOutOfBoundsException from the list.
        return keys.get(index);
    }

    public void removeItem(String key) {
        // Removing an absent key leaves the store and length unchanged.
        if (keys.remove(key)) {
            store.remove(key);
            length = keys.size();
        }
    }

    public void setItem(String key, Object value) {
        store.put(key, value);
        // Setting an existing key replaces its value but keeps its position; the contains check
        // walks the whole list.
        if (!keys.contains(key)) {
            keys.add(key);
            length = keys.size();
        }
    }
}
