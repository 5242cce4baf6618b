package embedding

// Holds the engine that the plugin is attached to.
class EngineRef(val engine: Any)
