/*
 * Rebuilds a KFunction for a lambda from the Kotlin Metadata annotation on its class, using
 * kotlin-reflect internals that the file-level suppression makes reachable. data1 holds the
 * serialized function proto and data2 its string table. These are decoded and turned into a
 * function descriptor against the lambda's class. The descriptor is then wrapped in a
 * KFunctionImpl that has no owning container.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.reflection

import kotlin.Metadata
import kotlin.reflect.KFunction
import kotlin.reflect.jvm.internal.EmptyContainerForLocal
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.deserializeToDescriptor
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.TypeTable
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmMetadataVersion
import kotlin.reflect.jvm.internal.impl.metadata.jvm.deserialization.JvmProtoBufUtil
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.MemberDeserializer

/**
 * Builds a [KFunction] for a lambda from the function metadata stored on its class.
 */
@Suppress("UNCHECKED_CAST")
fun <R> functionFromLambda(lambda: Function<R>): KFunction<R>? {
    // Returns null for a class that carries no Metadata.
    val annotation = lambda.javaClass.getAnnotation(Metadata::class.java) ?: return null
    // An empty data1 means there is no function proto to read, so null is returned.
    val (nameResolver, proto) = JvmProtoBufUtil.readFunctionDataFrom(annotation.data1.takeIf { it.isNotEmpty() } ?: return null, annotation.data2)
    // The extraInt bit with value 8 is passed as the version's strict-semantics flag.
    return KFunctionImpl(EmptyContainerForLocal, deserializeToDescriptor(
        lambda.javaClass,
        proto,
        nameResolver,
        TypeTable(proto.typeTable),
        JvmMetadataVersion(annotation.metadataVersion, annotation.extraInt and 8 != 0),
        MemberDeserializer::loadFunction
    )) as KFunction<R>
}
