/*
 * Checks that each JVM field, method or constructor backing a Kotlin callable has its accessible
 * flag set. It resolves them through the javaGetterOf, javaFieldOf, javaSetterOf, javaMethodOf and
 * javaConstructorOf extensions. Each branch returns false at the first such member that is not
 * accessible. Members that resolve to null are skipped, so a callable with no backing members
 * yields true.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflection

import java.lang.reflect.AccessibleObject
import kotlin.reflect.KCallable
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.internal.asKCallableImpl

/**
 * Returns false if any Java field, method or constructor backing [callable] is not accessible.
 */
fun isAccessibleCallable(callable: KCallable<*>): Boolean {
    // Branch order matters: KMutableProperty must come before KProperty, or its setter would go
    // unchecked.
    when (callable) {
        is KMutableProperty<*> -> {
            val getter = callable.javaGetterOf
            if (getter != null && !getter.isAccessible) return false

            val field = callable.javaFieldOf
            if (field != null && !field.isAccessible) return false

            val setter = callable.javaSetterOf
            if (setter != null && !setter.isAccessible) return false
        }
        is KProperty<*> -> {
            val getter = callable.javaGetterOf
            if (getter != null && !getter.isAccessible) return false

            val field = callable.javaFieldOf
            if (field != null && !field.isAccessible) return false
        }
        is KProperty.Getter<*> -> {
            val field = callable.property.javaFieldOf
            if (field != null && !field.isAccessible) return false

            val method = callable.javaMethodOf
            if (method != null && !method.isAccessible) return false
        }
        is KMutableProperty.Setter<*> -> {
            val field = callable.property.javaFieldOf
            if (field != null && !field.isAccessible) return false

            val method = callable.javaMethodOf
            if (method != null && !method.isAccessible) return false
        }
        is KFunction<*> -> {
            val method = callable.javaMethodOf
            if (method != null && !method.isAccessible) return false

            // This is the member behind the caller used when default arguments are filled in,
            // which can differ from the main method.
            val member = callable.asKCallableImpl()?.defaultCaller?.member
            if (member is AccessibleObject && !member.isAccessible) return false

            val constructor = callable.javaConstructorOf
            if (constructor != null && !constructor.isAccessible) return false
        }
        else -> throw UnsupportedOperationException("Unknown callable: $callable (${callable::class.java})")
    }
    // Reached when no backing member was found to be inaccessible.
    return true
}
