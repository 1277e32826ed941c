package com.ralrorel.mobile.domain.exception

/**
 * Message includes the id when one is given, otherwise reads "Storage not found".
 */
class StorageNotFoundException(id: Int?) : Exception(
        id?.let { "Storage with id $id not found" } ?: "Storage not found"
)
