/*
 * Selects reflected fields, keeping instance fields and skipping static ones.
 */
package replay

import java.lang.reflect.Field
import java.lang.reflect.Modifier

object FieldFilters {
    // Instance fields only.
    fun matches(field: Field): Boolean = !Modifier.isStatic(field.modifiers)
}
