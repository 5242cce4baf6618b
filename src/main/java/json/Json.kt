package json

// Other names an element is also read under.
annotation class AlternativeNames(vararg val names: String)

// JSON format settings.
class JsonFormat(@JvmField val useAlternativeNames: Boolean = true)
