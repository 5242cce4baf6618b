// Stand-in for o3, a measurement call carrying a value for a client.
package com.google.android.gms.internal.measurement

class o3(val client: Any, val value: Long)
