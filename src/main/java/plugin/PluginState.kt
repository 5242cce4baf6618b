package plugin

import channels.Channel
import engine.EngineHolder
import java.util.concurrent.atomic.AtomicBoolean

// The background messaging plugin: its engine, its channel and whether it has started.
class PluginState {
    val started = AtomicBoolean()
    var engine: EngineHolder? = null
    var channel: Channel? = null
}
