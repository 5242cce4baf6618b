/*
 * Checks serialization helpers chosen by case number: building a map from alternative names to
 * element indexes and rejecting a name used by two properties, a descriptor element's "name: type"
 * text, and a collection that contains itself. It also covers byte array indexing, a value
 * provider, reading fields by reflection into a sequence, and passing an ObjectRef's element to a
 * push callback. Results are compared by value or, for shared empty instances, by identity.
 */
package serialization

import app.analytics.MappingFunction
import app.analytics.SwitchingFunction
import app.analytics.SwitchingSupplier
import collections.BaseCollection
import collections.EmptyMapping
import descriptors.Descriptor
import descriptors.DescriptorKinds.CLASS
import descriptors.DescriptorKinds.PRIMITIVE
import functions.PushCallback
import json.AlternativeNames
import json.JsonFormat
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import providers.ValueProvider
import sequences.EmptySequenceValue
import serialdesc.GeneratedDescriptor

class SerializationHelpersTest {
    private val names = arrayOf("userId", "accountId")

    /**
     * Builds a class descriptor "User" with the two element names and one annotation list per
     * element, then runs case 9 with a JsonFormat to get the map from alternative name to element
     * index.
     */
    private fun aliases(vararg perElement: List<Annotation>) = SwitchingSupplier(9, Descriptor("User", CLASS, names, perElement.toList()), JsonFormat()).invoke()

    @Test
    fun alternativeNamesMap() {
        // Both names given on element 0 map to index 0.
        assertEquals(mapOf("uid" to 0, "user_id" to 0), aliases(listOf(AlternativeNames("uid", "user_id"))))
        // none, or two annotations on one element, count as no aliases
        assertSame(EmptyMapping.INSTANCE, aliases(emptyList(), listOf(AlternativeNames("a"), AlternativeNames("b"))))
        // Using "uid" on both elements fails with a SerializationFailure whose message names both
        // properties and the descriptor as User(userId, accountId).
        val e = assertThrows(SerializationFailure::class.java) {
            aliases(listOf(AlternativeNames("uid")), listOf(AlternativeNames("uid")))
        }
        assertEquals("The suggested name 'uid' for property accountId is already one of the names for property userId in User(userId, accountId)", e.message)
    }

    /**
     * Two declared fields, a and b, for the reflection case below.
     */
    class Holder(val a: Int, val b: String)

    @Test
    fun descriptorAndCollectionText() {
        /**
         * Case 10 with index 0 joins the element name and its descriptor's serial name, giving
         * "id: kotlin.String".
         */
        val descriptor = GeneratedDescriptor("User", arrayOf("id"), listOf(Descriptor("kotlin.String", PRIMITIVE)))
        assertEquals("id: kotlin.String", SwitchingFunction(descriptor, 10).invoke(0))
        /**
         * A collection that holds itself prints that element as "(this Collection)" instead of
         * recursing.
         */
        val self = object : BaseCollection<Any?>() {
            override val size = 2
            override fun iterator() = listOf("a", this).iterator()
        }
        assertEquals("[a, (this Collection)]", self.toString())
        /**
         * Case 1 indexes the byte array: index 1 gives 9.
         */
        assertEquals(9.toByte(), SwitchingFunction(byteArrayOf(7, 9), 1).invoke(1))
        assertEquals("v", SwitchingFunction(ValueProvider { "v" }, 6).invoke(null))
        assertSame(Holder::class.java, SwitchingFunction(MappingFunction(4), 7).invoke(Holder::class.java))
        /**
         * Case 4 gives Holder's fields a and b as a sequence; for Object it gives the shared
         * EmptySequenceValue instance.
         */
        val fields = MappingFunction(4).invoke(Holder::class.java) as Sequence<*>
        assertEquals(setOf("a", "b"), fields.map { (it as java.lang.reflect.Field).name }.toSet())
        assertSame(EmptySequenceValue.INSTANCE, MappingFunction(4).invoke(Any::class.java))
        val got = ArrayList<Any?>()
        val callback = object : PushCallback { override fun invoke(p1: Any?): Any? = got.add(p1) }
        /**
         * Case 5 passes the ref's element, "x", to the callback.
         */
        SwitchingSupplier(5, callback, Ref.ObjectRef<String>().apply { element = "x" }).invoke()
        assertEquals(listOf("x"), got)
    }
}
