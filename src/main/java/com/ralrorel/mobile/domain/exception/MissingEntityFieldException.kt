package com.ralrorel.mobile.domain.exception

import kotlin.reflect.KClass as ClassRef

/**
 * Message names the field and the KClass: field id gives "Mandatory field id was missing or blank
 * for class …".
 */
class MissingEntityFieldException(
    val field: String,
    entityClass: ClassRef<out Any>
) : InvalidServerDataException("Mandatory field $field was missing or blank for $entityClass")
