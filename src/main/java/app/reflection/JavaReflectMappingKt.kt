@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflection

import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Type
import kotlin.reflect.KFunction
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KType
import kotlin.reflect.javaType
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.asKCallableImpl
import kotlin.reflect.jvm.internal.asKPropertyImpl

/**
 * Returns the Java [Constructor] behind this function, or `null` if there is none.
 */
@Suppress("UNCHECKED_CAST")
public val <T> KFunction<T>.javaConstructorOf: Constructor<T>?
    get() = this.asKCallableImpl()?.caller?.member as? Constructor<T>


/**
 * Returns the Java [Field] backing this property, or `null` if there is none.
 */
public val KProperty<*>.javaFieldOf: Field?
    get() = this.asKPropertyImpl()?.javaField


/**
 * Returns the Java [Method] behind the getter of this property, or `null` if there is none.
 */
public val KProperty<*>.javaGetterOf: Method?
    get() = getter.javaMethodOf


/**
 * Returns the Java [Method] behind the setter of this property, or `null` if there is none.
 */
public val KMutableProperty<*>.javaSetterOf: Method?
    get() = setter.javaMethodOf


/**
 * Returns the Java [Method] behind this function, or `null` if there is none.
 */
public val KFunction<*>.javaMethodOf: Method?
    get() = this.asKCallableImpl()?.caller?.member as? Method

/**
 * Returns a Java [Type] instance that corresponds to this type.
 */
@OptIn(ExperimentalStdlibApi::class)
public val KType.javaTypeOf: Type
    get() {
        // The cast throws ClassCastException for a KType that is not a KTypeImpl, so the fallback
        // runs only when KTypeImpl yields null.
        val type = (this as KTypeImpl).javaType
        // Falls back to the stdlib javaType extension, which derives the Java type from the Kotlin
        // type itself.
        return type ?: (this as KType).javaType
    }
