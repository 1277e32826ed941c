package com.ralrorel.mobile.domain.exception

import app.backup.model3.ItemId

/**
 * RestoreException holding the affected ItemId list. The secondary constructor wraps a single id
 * into a one-element list.
 */
class ItemRestoreException(
    private val ids: List<ItemId>,
    message: String? = null,
    cause: Throwable? = null
) : RestoreException(message, cause) {

    constructor(id: ItemId, message: String? = null, cause: Throwable? = null)
            : this(listOf(id), message, cause)

}
