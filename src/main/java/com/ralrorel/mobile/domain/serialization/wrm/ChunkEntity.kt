package com.ralrorel.mobile.domain.serialization.wrm

import androidx.annotation.Keep

/**
 * Entity describing location of a chunk in backup
 */
@Keep
class ChunkEntity(
        val offset: Long,
        val size: Int)
