package com.ralrorel.mobile.domain.wrm.entity

import androidx.annotation.Keep

/**
 * Passes null positionally as the fourth base argument and always sets deleted to false.
 */
@Keep
class DeviceEntity(id: String = "", displayName: String? = null, modificationTag: String? = null,
                   val model: String? = null, val osType: Int? = null, val osVersion: String? = null,
                   val platform: String? = null, var possibleResources: Int? = null, var type: Int? = null
): RemoteResourceEntity(id = id, displayName = displayName, modificationTag = modificationTag, null, deleted = false) {

}
