package descriptors

// The kinds a descriptor can have.
enum class DescriptorKinds { CLASS, ENUM, PRIMITIVE }

// Describes a serializable type: its serial name, kind and named elements with their annotations.
open class Descriptor(
    private val serialName: String,
    private val kind: DescriptorKinds,
    @JvmField val names: Array<String> = emptyArray(),
    private val annotations: List<List<Annotation>> = emptyList(),
    private val elements: List<Descriptor> = emptyList(),
) {
    fun serialName() = serialName
    fun kind() = kind
    fun elementsCount() = names.size
    fun elementName(index: Int) = names[index]
    fun elementAnnotations(index: Int): List<Annotation> = annotations.getOrElse(index) { emptyList() }
    fun elementDescriptor(index: Int) = elements[index]
    override fun toString() = serialName + names.joinToString(", ", "(", ")")
}
