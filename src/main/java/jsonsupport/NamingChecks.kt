package jsonsupport

import descriptors.Descriptor
import json.JsonFormat
import serialization.SerializationFailure

object NamingChecks {
    // Alternative names are only collected for a format that uses them.
    @JvmStatic
    fun verify(descriptor: Descriptor, format: JsonFormat) {
        if (!format.useAlternativeNames) throw SerializationFailure("Alternative names are off in the format for $descriptor")
    }
}
