/* Stand-in for the Flutter engine's binary reply (see embedding.PluginActivityBase). */
package reply;

import java.nio.ByteBuffer;

public interface ResultCallback {
    /** The encoded answer, or null for a method that is not implemented. */
    void reply(ByteBuffer reply);
}
