/* Stand-in for the Flutter engine's received method call (see embedding.PluginActivityBase). */
package channel;

import codec.CodecHolder;

import java.util.Map;

public final class ChannelHolder {
    /**
     * Flutter's MethodCall keeps no channel reference; this stub keeps one.
     */
    public final CodecHolder codecHolder;
    public final String method;
    public final Object arguments;

    public ChannelHolder(CodecHolder codecHolder, String method, Object arguments) {
        this.codecHolder = codecHolder;
        this.method = method;
        this.arguments = arguments;
    }

    /** One value of a map argument; null without arguments, ClassCastException for any other kind. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
