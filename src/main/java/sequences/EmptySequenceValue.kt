package sequences

object EmptySequenceValue {
    // The shared empty sequence.
    @JvmField val INSTANCE: Sequence<Nothing> = emptySequence()
}
