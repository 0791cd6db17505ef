/*
 * Looks keys up through a HashMap from key to node instead of a list scan, and drops the key from
 * that index after unlinking.
 */
package util.linkedmap;

import java.util.HashMap;

public final class IndexedLinkedMap extends LinkedIterableMap {

    public final HashMap index = new HashMap();

    @Override
    public final LinkedEntry findNode(Object key) {
        return (LinkedEntry) index.get(key);
    }

    @Override
    public final Object remove(Object key) {
        Object result = super.remove(key);
        index.remove(key);
        return result;
    }
}
