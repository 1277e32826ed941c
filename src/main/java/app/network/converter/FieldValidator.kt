package app.network.converter

import java.lang.reflect.Field

/**
 * Applies [block] to every field of [item] that is annotated with [RequiredField] or [SentinelField],
 * then does the same for the non-null elements of the item's collection fields.
 */
fun validateFields(
    item: Any,
    block: (Any, Field, Annotation) -> Unit
) {
    // Includes private and superclass fields.
    val fields = collectFields(item.javaClass)
    // When a field has both annotations, RequiredField is the one passed to block.
    fields.mapNotNull { field ->
        (field.getAnnotation(RequiredField::class.java)
            ?: field.getAnnotation(SentinelField::class.java))?.let { field to it }
    }.forEach { (field, anno) ->
        if (field.isAccessible) {
            // Accessibility is only changed when needed and is restored in finally, even if block
            // throws.
            block(item, field, anno)
        } else {
            field.isAccessible = true
            try {
                block(item, field, anno)
            } finally {
                field.isAccessible = false
            }
        }
    }
    // Only fields whose declared type is a Collection are descended into; arrays and maps are not.
    // Elements are checked through validateFields, so nested collections go deeper.
    fields.asSequence().filter { Collection::class.java.isAssignableFrom(it.type) }
        .toList().forEach { field ->
            when {
                field.isAccessible -> {
                    validateCollectionField(item, field, block)
                }
                else -> {
                    field.isAccessible = true
                    try {
                        validateCollectionField(item, field, block)
                    } finally {
                        field.isAccessible = false
                    }
                }
            }
        }
}

/**
 * Validate all members of a collection member and apply a given block.
 *
 * @param item the object that holds the collection
 * @param field when this field holds a Collection<X>, the fields of every non-null X are validated
 * @param block the function to apply to validated fields
 */
private fun validateCollectionField(
    item: Any,
    field: Field,
    block: (Any, Field, Annotation) -> Unit
) {
    // A null or non-collection value is skipped.
    val collection = field[item] as? Collection<*>
    collection?.forEach {
        when(it) {
            null -> {} // skip
            else -> validateFields(it, block)
        }
    }
}

/**
 * Traverses up type hierarchy and collects field from all available types.
 *
 * @param clazz to extract fields
 */
private fun collectFields(clazz: Class<*>): List<Field> {
    // Subclass fields come first, then each superclass in turn.
    val fields = clazz.declaredFields.toList()
    val superClass = clazz.superclass
    // Recursion stops at a class with no superclass, such as Object.
    val parentFields = if (superClass == null) emptyList() else collectFields(superClass)
    return fields + parentFields
}
