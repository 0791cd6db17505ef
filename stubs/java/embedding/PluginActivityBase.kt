// Stand-in for the Flutter engine's activity, which no registry here serves: it reads the Dart
// entrypoint arguments on create, as the engine does when it starts Dart, and keeps the method
// channels that the activity registers so that the host (the launcher) can send calls on them.
package embedding

import android.app.Activity
import android.os.Bundle
import android.util.Log
import channel.ChannelHolder
import codec.CodecHolder
import java.util.function.BiConsumer
import reply.ResultCallback

open class PluginActivityBase : Activity() {
    /** The registered method channels by name. */
    val channels = HashMap<String, CodecHolder>()

    /** The arguments Dart was started with. */
    var startArgs: List<String> = emptyList()
        private set

    /**
     * Flutter's activity reads these from its launch intent; this stub gives an empty list unless
     * a subclass overrides it.
     */
    open val dartEntrypointArgs: List<String>
        get() = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startArgs = dartEntrypointArgs
        Log.i("PluginActivityBase", "dart entrypoint args: $startArgs")
        configureChannels()
    }

    /** Where the activity registers its channels, once the engine is up. */
    open fun configureChannels() {
    }

    fun registerChannel(name: String, handler: BiConsumer<ChannelHolder, ResultCallback>) {
        channels[name] = CodecHolder(handler)
    }
}
