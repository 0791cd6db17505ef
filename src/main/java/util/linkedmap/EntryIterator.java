/*
 * Iterates a linked map's nodes between a start node and an end node while entries may be removed.
 * next holds the node to return next and end holds the last node to visit. onNodeRemoved moves
 * both past a node before it is unlinked, and following stops the walk once end is returned or
 * cleared.
 */
package util.linkedmap;

import java.util.Iterator;

/**
 * Walks from start to end, head to tail. As a NodeRemovalListener it steps past a node removed
 * under it, so removing entries while iterating never breaks the walk.
 */
public final class EntryIterator implements Iterator, NodeRemovalListener {
    public final int kind;
    /**
     * A null next means the walk has ended.
     */
    public LinkedEntry next;
    /**
     * A null end means the walk has no last node left to reach.
     */
    public LinkedEntry end;

    public EntryIterator(LinkedEntry start, LinkedEntry end, int kind) {
        this.next = start;
        this.end = end;
        this.kind = kind;
    }

    @Override
    public final boolean hasNext() {
        return next != null;
    }

    @Override
    public final Object next() {
        LinkedEntry result = next;
        // The successor is taken before the node is returned, so removing the returned node later
        // does not affect the walk.
        next = following(result);
        return result;
    }

    @Override
    public final void onNodeRemoved(LinkedEntry node) {
        // For nodes x, y, after next() has returned x both next and end point at y; removing y
        // clears both and hasNext becomes false.
        if (node == end && node == next) {
            next = null;
            end = null;
            return;
        }
        // The removed node is still linked here, so its neighbours can be read.
        if (node == end) {
            // Moving end back keeps the walk from stopping on a node that is gone.
            end = node.previous;
        }
        if (node == next) {
            // This steps past the removed node while its next link is still intact.
            next = following(node);
        }
    }

    private LinkedEntry following(LinkedEntry node) {
        // Returns null at end, which ends the walk even if nodes follow end in the map.
        return node == end || end == null ? null : node.next;
    }
}
