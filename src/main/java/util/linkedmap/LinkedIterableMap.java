/*
 * Keeps entries in a doubly linked list from head to tail with a size count, and iterates them in
 * that order. Each iterator is registered in a weak map so that remove can notify every live
 * iterator of a node before unlinking it; iterators dropped elsewhere leave the map. Equality goes
 * entry by entry in order, while the hash is an order-free sum.
 */
package util.linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class LinkedIterableMap implements Iterable {

    public LinkedEntry head;
    public LinkedEntry tail;
    public final WeakHashMap listeners = new WeakHashMap();
    public int size = 0;

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LinkedIterableMap)) {
            return false;
        }
        LinkedIterableMap map = (LinkedIterableMap) obj;
        // Different sizes fail at once; equal sizes still walk both lists pairwise, so the same
        // entries in another order are unequal.
        if (size != map.size) {
            return false;
        }
        Iterator iterator1 = iterator();
        Iterator iterator = map.iterator();
        for (; iterator1.hasNext() && iterator.hasNext();) {
            Map.Entry next = (Map.Entry) iterator1.next();
            Object next2 = iterator.next();
            if (next == null ? next2 != null : !next.equals(next2)) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator.hasNext();
    }

    @Override
    public final int hashCode() {
        int hash = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            // Summing ignores order, e.g. two maps with the same entries reversed hash alike
            // though equals says no.
            hash += ((Map.Entry) iterator.next()).hashCode();
        }
        return hash;
    }

    public LinkedEntry findNode(Object key) {
        for (LinkedEntry currentNode = head; currentNode != null; currentNode = currentNode.next) {
            // A null node key throws NullPointerException here; a null argument matches nothing.
            if (currentNode.key.equals(key)) {
                return currentNode;
            }
        }
        return null;
    }

    @Override
    public final Iterator iterator() {
        EntryIterator iterator = new EntryIterator(head, tail, 0);
        listeners.put(iterator, Boolean.FALSE);
        return iterator;
    }

    public Object remove(Object key) {
        LinkedEntry removeNode = findNode(key);
        if (removeNode == null) {
            return null;
        }
        size--;
        // Listeners are told while the node's links are still intact, before they are rewired and
        // cleared below.
        if (!listeners.isEmpty()) {
            for (NodeRemovalListener nodeRemovalListener : (Set<NodeRemovalListener>) listeners.keySet()) {
                nodeRemovalListener.onNodeRemoved(removeNode);
            }
        }
        LinkedEntry prevNode = removeNode.previous;
        if (prevNode != null) {
            prevNode.next = removeNode.next;
        } else {
            // Removing the head moves head forward and removing the tail moves tail back, so a
            // one-node map ends with both null.
            head = removeNode.next;
        }
        LinkedEntry nextNode = removeNode.next;
        if (nextNode != null) {
            nextNode.previous = prevNode;
        } else {
            tail = prevNode;
        }
        removeNode.next = null;
        removeNode.previous = null;
        return removeNode.value;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            sb.append(((Map.Entry) iterator.next()).toString());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
