@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflection

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind

/**
Returns the runtime class of this [KClassifier] object.
 */
fun erasureOfClassifier(classifier: KClassifier): KClass<*> = when (classifier) {
    is KClass<*> -> classifier
    is KTypeParameter -> {
        // prefers the first upper bound that is a class, not an interface or annotation
        val firstUpperBound = classifier.upperBounds.firstOrNull { upperBound ->
            val klass = (upperBound as KTypeImpl).type.constructor.declarationDescriptor as? ClassDescriptor
            // Interfaces and annotation classes are skipped, so for `T : Comparable<T>, Number`
            // the erasure is Number.
            klass != null && klass.kind != ClassKind.INTERFACE && klass.kind != ClassKind.ANNOTATION_CLASS
        }

        // With no class bound, the first bound of any kind is used, or Any when the bound list is
        // empty.
        if (firstUpperBound != null) erasureOfType(firstUpperBound)
        else classifier.upperBounds.firstOrNull()?.let { erasureOfType(it) } ?: Any::class
    }
    else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $classifier")
}

 /**
Returns the runtime class representing this [KType] object.
 */
fun erasureOfType(type: KType): KClass<*> =
    type.classifier?.let { erasureOfClassifier(it) }
        ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $type")
