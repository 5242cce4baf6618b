// Stand-in for kotlin.jvm.internal.q, a holder of one value.
package kotlin.jvm.internal

class q(@JvmField var a: Any?)
