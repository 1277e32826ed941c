package com.ralrorel.mobile.domain.exception

import app.backup.model3.ItemId

/**
 * Message names the resource id and the absent link key; both values stay private.
 */
class MissingRemoteEntityLinkException(
    private val resourceId: ItemId,
    private val linkKey: String
) : InvalidServerDataException(message = "Resource $resourceId doesn't contain a link '$linkKey'")
