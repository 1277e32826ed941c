/*
 * Mutable data holder pairing a resource type with a Long count.
 */
package com.ralrorel.mobile.domain.storage.entity

import androidx.annotation.Keep
import analysis.ResourceType

@Keep
data class AnalyzedResourcesCounter(var type: ResourceType, var count: Long) {
}
