package host

// Hosts components; HostDispatcher dispatches for one host.
open class ComponentHost

class HostDispatcher(val host: ComponentHost)
