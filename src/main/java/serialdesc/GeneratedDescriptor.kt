package serialdesc

import descriptors.Descriptor
import descriptors.DescriptorKinds

// A class descriptor generated for a serializable class.
class GeneratedDescriptor(serialName: String, names: Array<String>, elements: List<Descriptor>, annotations: List<List<Annotation>> = emptyList()) :
    Descriptor(serialName, DescriptorKinds.CLASS, names, annotations, elements)
