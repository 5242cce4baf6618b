package embedding

import engine.EngineHandle

// Holds the engine that the plugin is attached to.
class EngineRef(val engine: EngineHandle)
