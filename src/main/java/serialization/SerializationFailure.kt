package serialization

// Raised when a type cannot be serialized as described.
class SerializationFailure(message: String) : IllegalArgumentException(message)
