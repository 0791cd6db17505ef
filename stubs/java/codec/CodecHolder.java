/* Stand-in for the Flutter engine's method channel (see embedding.PluginActivityBase). */
package codec;

import channel.ChannelHolder;
import channel.ResultCodec;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

import reply.ResultCallback;

public final class CodecHolder {
    public final ResultCodec codec = new ResultCodec();
    public final BiConsumer<ChannelHolder, ResultCallback> handler;

    public CodecHolder(BiConsumer<ChannelHolder, ResultCallback> handler) {
        this.handler = handler;
    }

    /** Delivers one encoded call from the Dart side; the handler answers it through reply. */
    public void send(ByteBuffer message, ResultCallback reply) {
        // Handler exceptions propagate; Flutter's channel answers them with an error envelope.
        handler.accept(codec.decodeMethodCall(this, message), reply);
    }
}
