/*
 * List-backed map that keeps insertion order; lookups scan every entry in turn and match keys with
 * equals.
 */
package com.app.base;

import java.util.ArrayList;

public class KeyValueStore {

    public class Entry {
        private String key;
        private Object value;

        public Entry setValue(Object value) {
            this.value = value;
            return this;
        }

        public Entry setKey(String key) {
            this.key = key;
            return this;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }

    ArrayList<Entry> entries;

    public KeyValueStore() {
        entries = new ArrayList<Entry>();
    }

    private int indexOfKey(String key) {

        for (int i=0; i<entries.size(); i++) {
            if (entries.get(i).getKey().equals(key)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns null when no entry has the key.
     */
    public Entry getEntry(String key) {

        int index = indexOfKey(key);

        if (index > -1) {
            return entries.get(index);
        }

        return null;
    }

    /**
     * Always appends, so putting a key twice adds a second entry and getEntry keeps returning the
     * first one.
     */
    public void put(String key, Object value) {
        entries.add(new Entry().setKey(key).setValue(value));
    }
}
