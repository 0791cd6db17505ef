/*
 * A map node that stores a key, a value and links to its neighbours. It follows the Map.Entry hash
 * formula, and it rejects setValue because its value is final.
 */
package util.linkedmap;

import java.util.Map;

/** One node of a LinkedIterableMap: its key, its value and its neighbours. */
public final class LinkedEntry implements Map.Entry {
    public final Object key;
    public final Object value;
    /**
     * Set by the map when linking; null at the tail.
     */
    public LinkedEntry next;
    /**
     * Null at the head; EntryIterator reads it to move its end back.
     */
    public LinkedEntry previous;

    public LinkedEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final Object setValue(Object value) {
        // Always throws: the value field is final.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedEntry)) {
            return false;
        }
        LinkedEntry entry = (LinkedEntry) obj;
        // Key and value must be non-null, or this throws NullPointerException.
        return key.equals(entry.key) && value.equals(entry.value);
    }

    @Override
    public final int hashCode() {
        // key.hashCode() ^ value.hashCode(), so entries that are equal hash alike.
        return key.hashCode() ^ value.hashCode();
    }

    @Override
    public final String toString() {
        return key + "=" + value;
    }
}
