package registry

// The push services the SDK can register with.
enum class PushRegistry { FCM }
