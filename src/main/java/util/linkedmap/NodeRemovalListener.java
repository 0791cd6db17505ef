/*
 * Callback for a node about to be removed.
 */
package util.linkedmap;

/** Told of a node while it is being removed, before it is unlinked. */
public interface NodeRemovalListener {
    void onNodeRemoved(LinkedEntry node);
}
