// Stand-in for android.support.v4.media.session.a_2, a byte reader.
package android.support.v4.media.session

object a_2 {
    // The byte at index.
    @JvmStatic
    fun u(bytes: ByteArray, index: Int?): Byte = bytes[index!!]
}
